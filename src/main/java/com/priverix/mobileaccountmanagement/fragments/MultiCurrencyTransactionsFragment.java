/*
 * Shows paged transaction history in an expandable list, filtered by a currency spinner and a
 * month spinner. onFragmentShow resets to page 1, rebuilds the currency filter from the parent's
 * balance manager and the month filter, then loads. Changing either spinner clears the list and
 * reloads page 1, while the adapter asks for more through getNextPage, which appends the next
 * page. currentPage is shared by these paths: it is raised before a fetch and stepped back when a
 * later page comes back empty. Hiding the fragment cancels the worker and resets the balance
 * manager's selection to "MAIN".
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.model.Balance;
import com.priverix.macman.sdk.model.BalanceCollection;
import com.priverix.macman.sdk.model.TransactionCollection;
import com.priverix.macman.sdk.model.TransactionParameters;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.DateUtilities;
import com.priverix.mobileaccountmanagement.adapters.CurrencyFilterListAdapter;
import com.priverix.mobileaccountmanagement.adapters.MonthsFilterListAdapter;
import com.priverix.mobileaccountmanagement.adapters.TransactionHistoryAdapter;
import com.priverix.mobileaccountmanagement.interfaces.FragmentStateNotifier;
import com.priverix.mobileaccountmanagement.interfaces.TransactionHistoryCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class MultiCurrencyTransactionsFragment extends BaseFragment implements FragmentStateNotifier, TransactionHistoryCallback {

	int currentPage = 1;
	private ExpandableListView transactionListView;
	private TransactionHistoryAdapter transactionAdapter;
	private static final int SEARCH_DEPTH = 2;
    private Spinner currencySpinner, monthSpinner;
    private CurrencyFilterListAdapter filterValues;
    private MonthsFilterListAdapter monthsFilterValues;
    private Map<String, String> currencyMap = new LinkedHashMap<String, String>();
	
	SpinnerAdapter mSpinnerAdapter;

	private View view;

	private TransactionWorker worker;

	public MultiCurrencyTransactionsFragment() {
		super();
        setTabTitleId(R.string.transactionsTab);
		setHasOptionsMenu(true);
		worker = new TransactionWorker();	
		
	}

	/**
	 * Indicator bounds run from 75 pixels inside the list's right edge to 25 beyond it, so a width
	 * of 1080 gives 1005 to 1105.
	 */
	protected void styleTransactionList() {
		transactionListView.setDivider(null);

		// API 17 and below use setIndicatorBounds; later versions call setIndicatorBoundsRelative
		// through reflection, and if that fails the error is only logged and the indicator stays
		// where it was.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			transactionListView.setIndicatorBounds(
					transactionListView.getWidth() - 75,
					transactionListView.getWidth() + 25);
		}
		else {
			try {
				Method setRelativeIndicatorBounds = transactionListView.getClass().getMethod("setIndicatorBoundsRelative", int.class, int.class);
				setRelativeIndicatorBounds.invoke(transactionListView, transactionListView.getWidth() - 75, transactionListView.getWidth() + 25);
			} catch (Exception e) {
				Crashlytics.logException(e);	
			}
		}
	}

	private final class TransactionsSuccessHandler implements
			SuccessHandlers.OnGetTransactionHistory {

		public void onSuccess(TransactionCollection transactionCollection) {

			clearError();
			// A non-empty page is appended to the adapter, which keeps earlier pages.
			if (transactionCollection.getFilteredTransactions().size() > 0) {
				transactionAdapter.addTransactions(transactionCollection);
				
				styleTransactionList();
			} else {
				// check to see if need to decrease page number
				if (currentPage != 1)
					currentPage--;
			}
			// Hidden after both outcomes, matching the showProgressIndicator(true) in
			// getTransactionHistory.
			showProgressIndicator(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.multi_currency_transactions_fragment,
				container, false);

		errorMessage = (TextView) view.findViewById(R.id.errorMessage);

        transactionListView = (ExpandableListView) view.findViewById(R.id.transaction_list_view);
        transactionAdapter = new TransactionHistoryAdapter(getParent(), this);
		transactionListView.setAdapter(transactionAdapter);
        transactionListView.setSelector(new ColorDrawable(getResources().getColor(R.color.list_item_selector_colour)));

        currencySpinner = (Spinner) view.findViewById(R.id.filterList);
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                displayData();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        monthSpinner = (Spinner) view.findViewById(R.id.filterDateList);
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                displayData();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

		return view;
	}

    public void displayData() {
        transactionAdapter.clear();
        currentPage = 1;
        getTransactionHistory();
    }

    /**
     * Rebuilds the currency choices as label to balance code: "All" maps to "MAIN" and comes
     * first, then the "MAIN_" balances in TreeMap order of their currency.
     */
    public void populateFilter() {

        currencyMap.clear();

        final BalanceCollection balanceCollection = getParent().getBalanceManager().getBalances();
        // With no balances yet, the map stays empty and the spinner keeps its old adapter.
        if (balanceCollection == null) {
            return;
        }

        //Hardcode the "All" option
        currencyMap.put(getString(R.string.all), "MAIN");

        final Map<String, String> sortedMap = new TreeMap<String, String>();
        for (Balance balance : balanceCollection.getActiveBalances()) {
            if (balance.getCode() != null && balance.getCode().startsWith("MAIN_")) {
                // Two balances with the same currency leave only the code of the later one.
                sortedMap.put(balance.getCurrency(), balance.getCode());
            }
        }

        currencyMap.putAll(sortedMap);

        filterValues = new CurrencyFilterListAdapter(getParent(), currencyMap);

        currencySpinner.setAdapter(filterValues);

        final ArrayList<String> currencies = new ArrayList<String>(currencyMap.keySet());
        final String selectedCurrency = getParent().getBalanceManager().getSelectedValue();
        // Restores the selection held by the balance manager, matched against the spinner's labels
        // by position.
        currencySpinner.setSelection(currencies.indexOf(selectedCurrency));

    }

    private void populateFilterWithMonths() {

    	monthsFilterValues = new MonthsFilterListAdapter(getParent());

        monthSpinner.setAdapter(monthsFilterValues);
    }

	@Override
	public void onFragmentShow() {
		super.onFragmentShow();
		currentPage = 1;
		populateFilter();
        populateFilterWithMonths();
		refresh();
	}

	/**
	 * Fetch a list of transactions from the API and update the view.
	 * 
	 */
	private void getTransactionHistory() {
        // Ordinal 0 is the current month; other ordinals are passed to DateUtilities reduced by
        // one.
        final int selectedMonthOrdinal = monthsFilterValues.getSelectedMonthOrdinal(monthSpinner.getSelectedItemPosition());

        Date endDate, startDate;
        if (selectedMonthOrdinal == 0) {
            //If on the current month, never exceed today's date
            final Calendar now = Calendar.getInstance();
            // Only hour and minute are moved, so the end is 23:59 today with the current seconds.
            now.set(Calendar.HOUR_OF_DAY, 23);
            now.set(Calendar.MINUTE, 59);
            endDate = now.getTime();
            startDate = DateUtilities.sixMonthsEarlier();
        } else {
            endDate = DateUtilities.getEndDate(selectedMonthOrdinal - 1);
            startDate = DateUtilities.getStartDate(selectedMonthOrdinal - 1);
        }

        // The selected spinner item is looked up as a label in currencyMap, and no match falls
        // back to "MAIN".
        final String selectedValue = currencyMap.get(currencySpinner.getSelectedItem());
        final String selectedCurrency = (selectedValue == null ? "MAIN" : selectedValue);

        // Cancels the worker's previous request before starting this one, whatever path called
        // this method.
        worker.cancel();
		showProgressIndicator(true);
		TransactionParameters params = new TransactionParameters(
                startDate,
                endDate,
                transactionAdapter.numberTransactionsPerPage(), currentPage,
				SEARCH_DEPTH, selectedCurrency);
		worker.fetch(getActivity().getApplication(), params,
				new TransactionsSuccessHandler(), this);
	}

	@Override
	public void onFragmentHide() {
		worker.cancel();
        // Resets the shared selection so the next populateFilter selects the "All" entry.
        getParent().getBalanceManager().setSelectedValue("MAIN");
	}

	@Override
	public void refresh() {
		worker.cancel();
		currentPage = 1;
		getTransactionHistory();
	}

	@Override
	public void getNextPage() {

		// Raised before fetching; TransactionsSuccessHandler lowers it again if that page turns
		// out empty.
		currentPage++;

		getTransactionHistory();

	}

	@Override
	public int currentPage() {
		return currentPage;
	}
}
