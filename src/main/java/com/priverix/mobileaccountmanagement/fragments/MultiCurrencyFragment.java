/*
 * Shows the balances screen: a greeting with the card holder's forename, the main balance with an
 * estimate caption, and a list of every balance whose code starts with "MAIN_", each with a flag
 * and a formatted amount. refresh starts three independent fetches (balances, card holder details,
 * accounts), each reporting errors to this fragment, and onFragmentHide cancels all three. Balance
 * results are handed to the BalanceListener from setBalanceFragmentListener before the views are
 * filled. Tapping a list row takes the code between parentheses in its label and passes it to that
 * listener's setSelectedValue.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.impl.model.GetAccountDetailResultV6Impl;
import com.priverix.macman.sdk.impl.model.MoneyImpl;
import com.priverix.macman.sdk.model.Balance;
import com.priverix.macman.sdk.model.BalanceCollection;
import com.priverix.macman.sdk.model.CardHolderPersonalDetails;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.Currencies;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;
import com.priverix.mobileaccountmanagement.activities.SelectAccountActivity;
import com.priverix.mobileaccountmanagement.data.AccountBalance;
import com.priverix.mobileaccountmanagement.data.CurrencySymbolMapping;
import com.priverix.mobileaccountmanagement.interfaces.BalanceListener;
import com.priverix.mobileaccountmanagement.workers.common.FetchAccountsWorker;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiCurrencyFragment extends BaseFragment {

	private Button selectAccountButton;

	View view;

	/**
	 * Holds the running card holder details request so that cancel can stop it when the fragment
	 * is hidden.
	 */
	class CardHolderDetailsWorker {

		private AppClientOperation getCardHoldersDetailsOperation;

		public void fetch(AppClientErrorHandler errorHandler) {
			getCardHoldersDetailsOperation =
					MAMClient.instance().getCardHolderDetails(
                            getActivity().getApplication(), new SuccessHandlers.OnCardHolderDetails() {
										@Override
										public void onSuccess(CardHolderPersonalDetails details) {
											clearError();

											// When the name object is null the greeting string is
											// shown without a forename.
											String welcomeText =
													getString(R.string.balanceWelcome) +
                                                            (details.getName() == null ? "" : details.getName().getForename());
											((TextView) view.findViewById(R.id.welcome)).setText(welcomeText);

										}
									}, errorHandler);
		}

		public void cancel() {
			// The null check makes cancel harmless when nothing is running, and clearing the
			// reference makes repeated calls do nothing.
			if (getCardHoldersDetailsOperation != null) {
				getCardHoldersDetailsOperation.cancel();
                getCardHoldersDetailsOperation = null;
			}
		}
	}

	private BalanceWorker              balanceWorker;
	private CardHolderDetailsWorker	   cardHolderDetailsWorker;
	private FetchAccountsWorker		   fetchAccountsWorker;
    /**
     * Called from BalanceSuccessHandler without a null check, so it must be set before a balance
     * result arrives.
     */
    private BalanceListener            balanceListener;

	public MultiCurrencyFragment() {
        setTabTitleId(R.string.activityTab);
		setHasOptionsMenu(true);
		balanceWorker = new BalanceWorker();
		cardHolderDetailsWorker = new CardHolderDetailsWorker();
		fetchAccountsWorker = new FetchAccountsWorker();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.multi_currency_fragment, container, false);

		// Runs on the freshly inflated layout, so the balance section is hidden before the view is
		// returned.
		hideBalanceIfNecessary(view);

		errorMessage = (TextView) view.findViewById(R.id.errorMessage);
		
		selectAccountButton = (Button) view.findViewById(R.id.selectAccountButton);
		selectAccountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Uses the fragment's root view for the context, because the click parameter named
                // view shadows the field.
                Context context = MultiCurrencyFragment.this.view.getContext();
				Intent intent = new Intent(context, SelectAccountActivity.class);
				context.startActivity(intent);
			}
		});

		// Starts loading as soon as the views exist; onFragmentShow does nothing until a parent is
		// attached.
		onFragmentShow();

		return view;
	}
    
    @Override
    public void onResume() {
        super.onResume();
    }

	private void getBalance() {
		balanceWorker.fetch(getActivity().getApplication(), new BalanceSuccessHandler(), this);
	}


	private void getAccounts() {
        SuccessHandlers.OnFetchAccountsComplete listener = new SuccessHandlers.OnFetchAccountsComplete() {

            @Override
            public void onSuccess(GetAccountDetailResultV6Impl getAccountDetailResult) {
                // The account chooser is only needed when more than one account is returned; with
                // one or none the button is removed from the layout.
                boolean show = getAccountDetailResult.getAccounts().size() > 1;
                selectAccountButton.setVisibility(show ? View.VISIBLE : View.GONE);
                // The progress indicator started in refresh is hidden here, when the accounts
                // fetch succeeds.
                showProgressIndicator(false);
            }
        };

		fetchAccountsWorker.fetch(getActivity().getApplication(), listener, this);
	}

	private void getCardHolderDetails() {
		cardHolderDetailsWorker.fetch(this);
	}

	private void hideBalanceIfNecessary(View view) {

		if (getApplicationProperties().hide_balance) {
			View balanceLayout = view.findViewById(R.id.balance_layout);
			balanceLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void refresh() {
		showProgressIndicator(true);
		clearError();
		getBalance();
		getCardHolderDetails();
        getAccounts();
	}

	@Override
	public void onFragmentShow() {
		super.onFragmentShow();
		// Without a parent there is no application state to load for, so no requests are started.
		if (getParent() == null) {
			return;
		}
		refresh();
	}

	@Override
	public void onFragmentHide() {
		balanceWorker.cancel();
		cardHolderDetailsWorker.cancel();
		fetchAccountsWorker.cancel();
	}

    public void setBalanceFragmentListener(BalanceListener listener) {
        balanceListener = listener;
    }

	/**
	 * Turns a balance collection into the main balance text, the estimate caption and the
	 * per-currency list.
	 */
	private final class BalanceSuccessHandler implements SuccessHandlers.OnGetBalance {

		/**
		 * Builds one list row from a currency code and its amount, using java.util.Currency when
		 * it knows the code and the app's loaded symbol table otherwise.
		 */
		private Map<String, Object> putData(String currencyCode, String balance) {
            String defaultCcyCode = currencyCode;
        	Map<String, CurrencySymbolMapping> loadedSymbols = Currencies.getInstance(getActivity()).getLoadedSymbols();
			Currency ccy = null;
			try {
				// An unknown code throws; the exception is only logged and ccy stays null, which
				// selects the fallback branches below.
				ccy = Currency.getInstance(currencyCode);
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			// Scale is 10 to the power of minus the fraction digits: USD with 2 digits gives 0.01,
			// JPY with 0 gives 1, and an unknown code assumes 2 and gives 0.01.
			double scale = Math.pow(0.1d, ccy == null ? 2d: ccy.getDefaultFractionDigits());
			CurrencySymbolMapping csm = null;
			if (ccy == null) {
				csm = loadedSymbols.get(currencyCode);
				if (csm == null) {
					// With no loaded symbol either, the code itself serves as id, name and symbol.
					csm = new CurrencySymbolMapping(defaultCcyCode, defaultCcyCode, defaultCcyCode, scale);
				}
			} else {
					String ccyName = currencyCode;
					String ccySymbol = defaultCcyCode;
				
				try {
					// getDisplayName is called through reflection; if that or getSymbol throws,
					// the name and symbol keep the currency code set above.
					ccyName = (String) ccy.getClass().getMethod("getDisplayName").invoke(ccy);
					ccySymbol = ccy.getSymbol();
				} catch (Exception e) {
					Crashlytics.logException(e);
				}
				csm = new CurrencySymbolMapping(currencyCode, ccyName, ccySymbol, scale);
			}

			Map<String, Object> item = new HashMap<String, Object>();
			// Produces labels such as " US Dollar (USD)"; the click handler below relies on the
			// code being the last parenthesised part.
			item.put("currencyCode", String.format(" %s (%s)", csm.getCcyName(), currencyCode));
			// The amount string must parse as an int, so a decimal or out-of-range value throws
			// NumberFormatException.
			item.put("balance", MoneyUtilities.floatFormattedWithCurrencySymbol(new MoneyImpl(Integer.parseInt(balance), currencyCode), getActivity()));
			item.put("flag", CurrencySymbolMapping.iconForCurrency(view.getContext(), currencyCode));

			return item;
		}

		@Override
		public void onSuccess(BalanceCollection balanceCollection) {
			clearError();

            // The listener is told about every result, including one with no active balances.
            balanceListener.balancesUpdated(balanceCollection);

			List<Balance> balances = balanceCollection.getActiveBalances();
			// With no active balances the main balance, caption and list keep whatever they showed
			// before.
			if (balances.size() == 0)
				return;
            // displayMainBalance writes into the balance TextView and returns the balance it
            // chose, whose currency fills the estimate caption.
            Balance mainBalance = AccountBalance.displayMainBalance(getActivity(), balanceCollection,
                    (TextView) view.findViewById(R.id.balance));

			String balanceEstimateText = String.format(getString(R.string.balanceEstimate), mainBalance.getAvailableToSpend().getCurrencyCode());
			((TextView) view.findViewById(R.id.balanceEstimate)).setText(balanceEstimateText);

			List<Map<String, ?>> data = new ArrayList<>();
			for (Balance balance : balances) {
                // Only balances whose code starts with "MAIN_" become rows; others are skipped, as
                // are balances with a null code.
                if (balance.getCode() != null && balance.getCode().startsWith("MAIN_")) {
                    data.add(putData(
                            balance.getAvailableToSpend().getCurrencyCode(),
                            balance.getAvailableToSpend().getAmount()));
                }
			}

            // SimpleAdapter binds only the text fields, so getView adds each row's "flag" drawable
            // on the left of the currency label, reading it from the same map by position.
            class ExtendedSimpleAdapter extends SimpleAdapter {
                private List<? extends Map<String, ?>> data;

                public ExtendedSimpleAdapter(Context context,
                                             List<? extends Map<String, ?>> data, int resource,
                                             String[] from, int[] to) {
                    super(context, data, resource, from, to);
                    this.data = data;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(R.id.currencyCode);
                    Map<String, ?> account = data.get(position);
                    tv.setCompoundDrawablesWithIntrinsicBounds((Drawable) account.get("flag"), null, null, null);
                    return view;
                }
            }


            ExtendedSimpleAdapter adapter = new ExtendedSimpleAdapter(getActivity()
                    .getApplicationContext(), data, R.layout.balances,
                    new String[] {"currencyCode", "balance"}, new int[] { R.id.currencyCode, R.id.currencyBalance });

            ((ListView)view.findViewById(R.id.balancesList)).setAdapter(adapter);
            ((ListView)view.findViewById(R.id.balancesList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TextView tv = (TextView) view.findViewById(R.id.currencyCode);
                    // The greedy pattern captures what lies inside the last parentheses: " US
                    // Dollar (USD)" gives "USD"; a label with no parentheses selects nothing.
                    Matcher matcher = Pattern.compile(".*\\((.*)\\)").matcher(tv.getText().toString());

                    if (matcher.find()) {
                        String ccy = matcher.group(1);
                        balanceListener.setSelectedValue(ccy);
                    }
                }
            });

		}
	}

}
