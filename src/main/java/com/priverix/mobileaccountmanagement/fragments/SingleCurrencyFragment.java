/*
 * Shows the main balance and a paged, six-month transaction history for a single-currency account.
 * A load runs as a chain: refresh resets the page to 1, fetches top-up fees, then the balance
 * through BalanceWorker, then a page of transactions through TransactionWorker. Each success
 * handler starts the next step, and the fragment itself is the error handler for all three. The
 * adapter calls back through getNextPage for more pages, and onFragmentHide cancels every pending
 * step.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.model.BalanceCollection;
import com.priverix.macman.sdk.model.TransactionCollection;
import com.priverix.macman.sdk.model.TransactionParameters;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.DateUtilities;
import com.priverix.mobileaccountmanagement.adapters.TransactionHistoryAdapter;
import com.priverix.mobileaccountmanagement.data.AccountBalance;
import com.priverix.mobileaccountmanagement.data.TopupFees;
import com.priverix.mobileaccountmanagement.interfaces.FeesCallBack;
import com.priverix.mobileaccountmanagement.interfaces.FragmentStateNotifier;
import com.priverix.mobileaccountmanagement.interfaces.TransactionHistoryCallback;

import java.util.Date;

public class SingleCurrencyFragment extends BaseFragment implements TransactionHistoryCallback, FragmentStateNotifier {

    /**
     * Passed unchanged into every TransactionParameters request.
     */
    private static final int SEARCH_DEPTH = 2;

    private ExpandableListView transactionListView;

    private TextView balanceTextView;
    
    private TransactionHistoryAdapter transactionAdapter;
    
    /**
     * One-based page index; refresh sets it to 1 and getNextPage increments it.
     */
    int currentPage = 1;

	private BalanceWorker balanceWorker;
    private TransactionWorker transactionsWorker;

    /**
     * Workers are created once, so onFragmentHide cancels the same objects whose requests fetch
     * started.
     */
    public SingleCurrencyFragment() {
        setTabTitleId(R.string.activityTab_SC);
        setHasOptionsMenu(true);
        balanceWorker = new BalanceWorker();
        transactionsWorker = new TransactionWorker();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.single_currency_fragment, container, false);

        // Binds the errorMessage view inherited from BaseFragment, which showError and clearError
        // use.
        errorMessage = (TextView) view.findViewById(R.id.errorMessage);
        this.balanceTextView = (TextView) view.findViewById(R.id.balance);
        this.transactionListView = (ExpandableListView) view.findViewById(R.id.transaction_list_view);
        transactionAdapter = new TransactionHistoryAdapter(getParent(), this);
        transactionListView.setAdapter(transactionAdapter);
        transactionListView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        // Cached fee data is cleared before the first load below fetches it again.
        TopupFees.instance().clearFees();

        // Starts the first load; onFragmentShow skips it while there is no parent.
        onFragmentShow();
        
        return view;
    }

    private void updateScreen() {
    	clearError();
    	getFees();
    }
    
    /**
     * Raises the progress indicator; in this fragment, only the transaction success handler lowers
     * it again.
     */
    protected void getFees() {
        showProgressIndicator(true);
        TopupFees.instance().getFees(getActivity().getApplication(),new FeesCallBack() {
            @Override
			public void onSuccess() {
				showError("");
			    balanceWorker.fetch(SingleCurrencyFragment.this.getActivity().getApplication(), new BalanceSuccessHandler(), SingleCurrencyFragment.this);
			}
                }, this);
    }

    private void getTransactionHistory() {
        showProgressIndicator(true);
        // we ask the server for the last 6 months of transaction history, one page at a time
        Date fromDate = DateUtilities.sixMonthsEarlier();
        Date toDate = new Date();
        // Scope string passed as is into the request parameters.
        final String logicalScopeDisplay = "MAIN";

        // Page size comes from the adapter, so each request asks for exactly one adapter page at
        // currentPage.
        TransactionParameters parameters = new TransactionParameters(fromDate, toDate, transactionAdapter.numberTransactionsPerPage(), currentPage,
        		SEARCH_DEPTH, logicalScopeDisplay);

        transactionsWorker.fetch(getActivity().getApplication(), parameters, new TransactionsSuccessHandler(), this);
    }

    private final class BalanceSuccessHandler implements SuccessHandlers.OnGetBalance {
        @Override
        public void onSuccess(BalanceCollection balanceCollection) {
			showError("");
            // HomeActivity adds the other tabs once the balances are known, as in multi-currency mode.
            getParent().getBalanceManager().balancesUpdated(balanceCollection);
            AccountBalance.displayMainBalance(getParent().getApplicationContext(), balanceCollection, balanceTextView);
            // Transactions are only requested after the balance has arrived, which keeps the chain
            // in order.
            getTransactionHistory();
        }
    }

    private final class TransactionsSuccessHandler implements SuccessHandlers.OnGetTransactionHistory {
        @Override
        public void onSuccess(TransactionCollection transactions) {
			showError("");
			
			// An empty page leaves the adapter and styling alone, but still hides the progress
			// indicator.
			if (transactions.getFilteredTransactions().size() > 0 ) {
	            transactionAdapter.addTransactions(transactions);
                styleTransactionList();
			}
			showProgressIndicator(false);
        }
    };

	@Override
	public void getNextPage() {
		// Paging pauses while the passcode dialog is visible, so currentPage does not advance with
		// no request sent.
		if (!isPasscodeDialogVisible()) {
			currentPage++;
			getTransactionHistory();
		}
	}

	@Override
	public int currentPage() {
		return currentPage;
	}
    
	@Override
	public void refresh() {
		// Page reset comes before updateScreen so the chain ends by requesting page 1.
		currentPage = 1;
		updateScreen();
	}

    /**
     * Removes dividers and places the group indicator in the rightmost 50 pixels of the list
     * width. On API 17 and lower it uses setIndicatorBounds; above that it calls
     * setIndicatorBoundsRelative by reflection, and any failure is logged to Crashlytics rather
     * than thrown.
     */
    protected void styleTransactionList() {
    	transactionListView.setDivider(null);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// enforcing the position of the indicator
			transactionListView.setIndicatorBounds(transactionListView.getWidth()-50, transactionListView.getWidth());
		}
		else
		{
			//using reflection due to API differences
			try
			{
				transactionListView.getClass().getMethod("setIndicatorBoundsRelative", Integer.TYPE,Integer.TYPE).invoke(transactionListView
				        , transactionListView.getWidth()-50,transactionListView.getWidth() );
			}
			catch (Exception e)
			{
				Crashlytics.logException(e);
			}
		}
	}

	@Override
	public void onFragmentShow() {
		super.onFragmentShow();
		if (getParent() == null) {
			return;
		}
		refresh();
	}

    @Override
    public void onFragmentHide() {
        // Cancels all three chain steps so none of their callbacks arrive while the fragment is
        // hidden.
        TopupFees.instance().cancelOperation();
        balanceWorker.cancel();
        transactionsWorker.cancel();
    }

}
