/*
 * Lets the user move money between two currency balances of the same account and fetches a
 * transfer quote for it. When the fragment is shown, both spinners are filled from the account's
 * balances, and their selection listeners set the input filters of the matching amount fields.
 * Typing a value in one amount field empties the other. Tapping continue validates the form, turns
 * the typed amount into sub-units of that field's currency, requests a quote and opens the
 * confirmation screen with it. The screen stays disabled until an error or onResume enables it
 * again, which also clears both amounts.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.impl.model.MoneyImpl;
import com.priverix.macman.sdk.model.Balance;
import com.priverix.macman.sdk.model.BalanceCollection;
import com.priverix.macman.sdk.model.TransferBalanceQuoteRequest;
import com.priverix.macman.sdk.model.TransferBalanceQuoteResponse;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;
import com.priverix.mobileaccountmanagement.activities.TransferConfirmationActivity;
import com.priverix.mobileaccountmanagement.adapters.CurrencyFilterListAdapter;
import com.priverix.mobileaccountmanagement.customcontrols.TopupAmountField;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TransferFragment extends BaseFragment {

    View view;
    /**
     * Currency to balance code for the to spinner, built from all balances; the continue handler
     * reads the destination balance code from it.
     */
    Map<String, String> currencyMap = new LinkedHashMap<String, String>();
    /**
     * Currency to balance code for the from spinner, built from active balances only; the continue
     * handler reads the source balance code from it.
     */
    Map<String, String> filteredCurrencyMap = new LinkedHashMap<String, String>();
    private Spinner fromSpinner;
    private Spinner toSpinner;
    private TopupAmountField amountFieldTo;
    private TopupAmountField amountFieldFrom;
    private Button continueButton;

    /**
     * Asks for options menu callbacks so that onCreateOptionsMenu below runs for this fragment.
     */
    public TransferFragment() {
        super();
        setTabTitleId(R.string.transferTab);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.transfer_fragment, container, false);
        errorMessage = (TextView) view.findViewById(R.id.errorMessage);
        fromSpinner = (Spinner) view.findViewById(R.id.currency_code_from);
        toSpinner = (Spinner) view.findViewById(R.id.currency_code_to);
        amountFieldTo = (TopupAmountField) view.findViewById(R.id.amount_to);
        amountFieldFrom = (TopupAmountField) view.findViewById(R.id.amount_from);
        continueButton = (Button) view.findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // isValid itself shows the error text and shakes the views that failed, so
                  // nothing more is needed here when it returns false.
                  if(isValid()) {
                      // Success does not re-enable the screen; onResume does when the user comes
                      // back from the confirmation screen, and onAppClientError does on failure.
                      enableScreen(false);
                      showProgressIndicator(true);
                      String sourceAccountNumber = getParent().getBalanceManager().getBalances().getAccountNumber();
                      // Each spinner's selection is looked up in the map that filled it, so the
                      // source and destination codes come from different maps.
                      String sourceBalanceCode = filteredCurrencyMap.get(fromSpinner.getSelectedItem());
                      String destBalanceCode = currencyMap.get(toSpinner.getSelectedItem());
                      // isValid passes only when exactly one field is filled, so the to field is
                      // used when it holds a value and the from field otherwise.
                      String enteredAmount = (amountFieldTo.isEmpty() ? amountFieldFrom : amountFieldTo).toString();

                      // The amount is in the currency of the field it was typed in. It is rounded to
                      // the nearest sub-unit, as the quotient of a decimal amount may fall just short.
                      int enteredAmountInSubUnit = (int) Math.round(Double.parseDouble(enteredAmount) / MoneyUtilities.subUnitCurrency(transferAmountCode(), getActivity()));
                      // With a sub-unit of 0.01, an entry of 12.34 gives 1234. The money carries
                      // the currency of the field the amount came from, which is the destination
                      // currency when the to field was used.
                      MoneyImpl moneyToTransfer = new MoneyImpl(enteredAmountInSubUnit, transferAmountCode());
                      // The same account number is passed as source and destination, so the quote
                      // is for a move between two balances of one account.
                      TransferBalanceQuoteRequest request = new TransferBalanceQuoteRequest(sourceAccountNumber, sourceBalanceCode, moneyToTransfer, sourceAccountNumber, destBalanceCode);
                      // TransferFragment.this is passed as the error handler, so failures reach
                      // onAppClientError, which re-enables the screen.
                      MAMClient.instance().getTransferQuote(getActivity().getApplication(), request, new SuccessHandlers.OnGetTransferQuote() {
                          @Override
                          public void onSuccess(TransferBalanceQuoteResponse transferBalanceQuoteResponse) {
                              showProgressIndicator(false);

                              Intent intent = new Intent(getActivity(), TransferConfirmationActivity.class);
                              // The response is passed on in its string form under the key
                              // transferBalanceQuoteResponse.
                              intent.putExtra("transferBalanceQuoteResponse", transferBalanceQuoteResponse.toString());
                              startActivity(intent);
                          }
                      }, TransferFragment.this);
                  }
              }

            // Matches the currency to the amount in use: the to spinner when the to field has a
            // value, the from spinner otherwise.
            private String transferAmountCode() {
                return (((amountFieldTo.isEmpty()) ? fromSpinner : toSpinner).getSelectedItem()).toString();
            }
        });
        setTextViewsToggle();
        return view;
    }

    @Override
    public void onAppClientError(AppClientError appClientError) {
        enableScreen(true);
        super.onAppClientError(appClientError);
    }

    /**
     * Enabling clears both amounts, so a typed value is lost whenever the screen comes back from
     * the disabled state.
     */
    protected void enableScreen(boolean enable) {
        toSpinner.setEnabled(enable);
        amountFieldTo.setEnabled(enable);
        fromSpinner.setEnabled(enable);
        amountFieldFrom.setEnabled(enable);
        continueButton.setEnabled(enable);
        if (enable) {
            amountFieldTo.clear();
            amountFieldFrom.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        enableScreen(true);
    }

    /**
     * Keeps at most one amount field filled by typing, and pads a field with zeros for its
     * spinner's currency once it loses focus.
     */
    private void setTextViewsToggle() {
        amountFieldTo.setFieldListener(new TopupAmountField.TopupAmountFieldListener() {
                                           @Override
                                           public void enteredAmountHasChanged() {
                                               // A non-empty to entry empties the from field, and
                                               // the from listener below does the reverse.
                                               if (!amountFieldTo.toString().equals(""))
                                                   amountFieldFrom.setText("");
                                           }
                                       });
        amountFieldFrom.setFieldListener(new TopupAmountField.TopupAmountFieldListener() {
            @Override
            public void enteredAmountHasChanged() {
                if (!amountFieldFrom.toString().equals(""))
                    amountFieldTo.setText("");
            }
        });
        amountFieldFrom.OnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Padding is applied only on focus loss and only to a non-empty field, using the
                // currency currently chosen in the matching spinner.
                boolean hasNumbersBeforePoint = !amountFieldFrom.isEmpty();
                if (!hasFocus && hasNumbersBeforePoint)
                    amountFieldFrom.addSignificantZeros((String) fromSpinner.getSelectedItem());
            }
        });
        amountFieldTo.OnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean hasNumbersBeforePoint = !amountFieldTo.isEmpty();
                if (!hasFocus && hasNumbersBeforePoint)
                    amountFieldTo.addSignificantZeros((String) toSpinner.getSelectedItem());
            }
        });

    }

    /**
     * Lists only balances whose code starts with MAIN_, keyed by currency and sorted by the
     * TreeMap; a later balance with the same currency replaces the earlier one. The balance coded
     * exactly MAIN is not listed but names the currency to preselect. When method is given, it is
     * invoked with that currency's position, and any failure is only logged.
     */
    public void populateFilter(Spinner spinner, Method method, List<Balance> balances, Map<String, String> filter) {
        filter.clear();
        Map<String, String> balancesMap = new TreeMap<String, String>();
        String mainCurrency = null;
        for (Balance b : balances) {
            if (b.getCode() != null && b.getCode().startsWith("MAIN_")) {
                balancesMap.put(b.getCurrency(), b.getCode());
            } else if (b.getCode() != null && b.getCode().equals("MAIN")) {
                mainCurrency = b.getCurrency();
            }
        }

        filter.putAll(balancesMap);

        spinner.setAdapter(new CurrencyFilterListAdapter(getParent(), filter));
        if (method != null) {
            // For MAIN_USD and MAIN_EUR balances with MAIN in USD, the keys are EUR, USD, so
            // position 1 is passed.
            ArrayList<String> list = new ArrayList<String>(filter.keySet());
            try {
                method.invoke(spinner, list.indexOf(mainCurrency));
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Uses every balance and preselects nothing; returns without change while the balance
     * collection is not loaded.
     */
    public void populateToFilter() {
        BalanceCollection balanceCollection = getParent().getBalanceManager().getBalances();
        if (balanceCollection == null) return;
        List<Balance> balances = balanceCollection.getBalances();

        populateFilter(toSpinner, null, balances, currencyMap);
    }

    /**
     * Uses only active balances and preselects the MAIN currency through setSelection found by
     * reflection; if that lookup fails, the spinner is not filled and the error is logged.
     */
    public void populateFromFilter() {
        BalanceCollection balanceCollection = getParent().getBalanceManager().getBalances();
        if (balanceCollection == null) return;
        List<Balance> activeBalances = balanceCollection.getActiveBalances();
        try {
            Method method = fromSpinner.getClass().getMethod("setSelection", int.class);
            populateFilter(fromSpinner, method, activeBalances, filteredCurrencyMap);
            fromSpinner.requestFocus();
        } catch (NoSuchMethodException e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onFragmentShow() {
        super.onFragmentShow();
        // Both populate methods read balances through the parent, so nothing is filled without
        // one; listeners are added only after the spinners are filled.
        if (getParent() == null) return;
        populateFromFilter();
        populateToFilter();
        addInputListeners();
    }

    /**
     * Each selection sets the matching amount field's input filter to the chosen currency.
     */
    private void addInputListeners() {
        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                amountFieldFrom.setCurrencyInputFilter((String) adapterView.getItemAtPosition(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                amountFieldTo.setCurrencyInputFilter((String) adapterView.getItemAtPosition(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Returns true only when the two currencies differ and exactly one amount field holds a
     * non-zero value. Each failed check shakes its views and adds a line to the message, and
     * showError is always called, with an empty message when every check passes.
     */
    private boolean isValid() {
        boolean dontUseSameCurrency = !((String) toSpinner.getSelectedItem()).equals((String) fromSpinner.getSelectedItem());
        // True when both fields are empty or both are filled, since the XOR is true only when
        // exactly one is empty.
        boolean haveEnteredAll = (!(amountFieldTo.isEmpty() ^ amountFieldFrom.isEmpty()));
        boolean fieldsValid = true;
        StringBuilder validationMessage = new StringBuilder();
        if (!dontUseSameCurrency) {
            fieldsValid = false;
            getParent().shakeView(toSpinner);
            getParent().shakeView(fromSpinner);
            validationMessage.append(getString(R.string.sameKeys));
        }
        if (!haveEnteredAll) {
            fieldsValid = false;
            boolean fromDecimalEmpty = amountFieldFrom.toString().equalsIgnoreCase(".");
            boolean toDecimalEmpty = amountFieldTo.toString().equalsIgnoreCase(".");
            // A field holding only a decimal point fails; otherwise the entry fails only when both
            // fields read zero, as with 0 in from and nothing in to.
            if (!fromDecimalEmpty && (!toDecimalEmpty)) {
                if ((amountFieldFrom.getValue() == 0) && (amountFieldTo.getValue() == 0)) {
                    getParent().shakeView(amountFieldTo.isEmpty() ? amountFieldFrom : amountFieldTo);
                    if (validationMessage.length() != 0) {
                        validationMessage.append("\n");
                    }
                    validationMessage.append(getString(R.string.invalid_topup_value));
                } else
                    fieldsValid = true;
            } else {
                getParent().shakeView(toDecimalEmpty ? amountFieldTo : amountFieldFrom);
                if (validationMessage.length() != 0) {
                    validationMessage.append("\n");
                }
                validationMessage.append(getString(R.string.invalid_topup_value));
            }
        } else {
            // Reached when both fields are empty, which shakes both, or both are filled, which
            // shakes the from field.
            if (amountFieldTo.isEmpty() && (amountFieldFrom.isEmpty())) {
                getParent().shakeView(amountFieldTo);
                getParent().shakeView(amountFieldFrom);
            } else {
                getParent().shakeView(amountFieldTo.isEmpty() ? amountFieldTo : amountFieldFrom);
            }
            if (validationMessage.length() != 0) {
                validationMessage.append("\n");
            }
            validationMessage.append(getString(R.string.value_cannot_be_empty));
            fieldsValid = false;
        }

        showError(validationMessage.toString());

        // fieldsValid can be set back to true after the currency check failed, so
        // dontUseSameCurrency is tested on its own. USD to EUR with 5 in from and nothing in to
        // passes; the same currency on both sides fails.
        return ((dontUseSameCurrency && !haveEnteredAll && fieldsValid));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces the refresh action with the menu that has no refresh; the base class menu
        // method is not called.
        menu.removeItem(R.id.action_refresh);
        inflater.inflate(R.menu.progress_with_no_refresh, menu);
    }
}
