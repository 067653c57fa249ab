/*
 * Runs a dialog where the user types a top-up amount and sees the fee for the card type given in
 * the IS_DEBIT_CARD argument. With the field empty it shows the fee percentage; once an amount is
 * entered it shows the calculated fee, and the fee label appears only when that value is above
 * zero. Continue sends the whole-number amount and the last calculated fee to the listener, and
 * dismissal calls onFinishedDialog.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.SoftKeyPadUtilities;
import com.priverix.mobileaccountmanagement.customcontrols.TopupAmountField;
import com.priverix.mobileaccountmanagement.data.TopupFees;

import java.text.DecimalFormat;

public class TopupDialogFragment extends DialogFragment {
    private TopupAmountField amountField;
    private Button continueButton;
    protected TopupDialogFragmentListener listener;
    private TextView feeAmount;
    private LinearLayout feeInfo;
    private boolean isDebitCard = false;
    /**
     * Last fee from feeRequired; it stays 0 until an amount has been entered.
     */
    private float fee = 0;

    public TopupDialogFragment() {
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // An arguments bundle must be set; a missing IS_DEBIT_CARD key reads as false, which
        // selects credit-card fees.
        isDebitCard = args.getBoolean("IS_DEBIT_CARD");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.add_money_popup, container);

        getDialog().setTitle(R.string.topup_dialog_title);
        SoftKeyPadUtilities.showDialogKeyPad(getDialog());

        amountField = (TopupAmountField) view.findViewById(R.id.amount);
        amountField.setFieldListener(new TopupAmountField.TopupAmountFieldListener() {

            @Override
            public void enteredAmountHasChanged() {
                // An empty field clears the error and shows the percentage, but the boolean result
                // is ignored, so the fee label keeps its current visibility.
                if( amountField.isEmpty()) {
                    showError("");
                    showFeePercetage();
                } else {
                    showFee(feeRequired());
                }
            }
        });

        feeInfo = (LinearLayout) view.findViewById(R.id.feeInfo);
        feeAmount = (TextView) view.findViewById(R.id.feeAmount);

        continueButton = (Button) view.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                     if (amountField.isValid()) {
                        // intValue drops any fraction, so an entry of 25.75 is sent as 25.
                        int topupAmount = amountField.value().intValue();
                         // The fee passed is the one stored by the last feeRequired call, not one
                         // recalculated here.
                         listener.singleCurrencyConfirmation(topupAmount, fee);
                     }
                    else
                    {
                        showError(getString(R.string.invalid_amount));
                    }
             }
         });

        SoftKeyPadUtilities.showDialogKeyPad(getDialog());

        return view;
    }

    /**
     * Looks the error view up on each call, so it works only after onCreateView has returned the
     * view.
     */
    protected void showError(String errorMessage) {
        TextView errorView = (TextView) getView().findViewById(R.id.errorMessage);
        errorView.setVisibility(errorMessage.length() == 0 ? View.GONE : View.VISIBLE);
        errorView.setText(errorMessage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces any calculated fee text with the percentage and shows the label only if that
        // percentage is above zero.
        showFee(showFeePercetage());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        SoftKeyPadUtilities.hideDialogKeyPad(getDialog());
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        listener.onFinishedDialog();
        super.onDismiss(dialog);
    }

    /**
     * Show/Hide a label saying that a fee will be charged
     */
    private void showFee(boolean show) {
        int visibility = (show) ? View.VISIBLE : View.GONE;
        feeInfo.setVisibility(visibility);
    }

    /**
     * The "#.##" pattern drops trailing zeros, so 2.5 shows as " 2.5", 3 as " 3" and 1.234 as "
     * 1.23", each followed by the percent symbol.
     */
    private boolean showFeePercetage() {
        float percetage = TopupFees.instance().feePercentage(feeType());
        DecimalFormat df = new DecimalFormat("#.##");
        feeAmount.setText(" " + df.format(percetage) + getActivity().getResources().getString(
                R.string.percent_symbol));
        return percetage > 0;
    }

    /**
     * Figure out whether a fee is required
     * @return True if a fee is required, False otherwise
     */
    private boolean feeRequired() {
        // Passes the raw field text to calculateFee; "0.00" always gives two decimals, so 1.5
        // shows as the currency symbol followed by 1.50.
        fee = TopupFees.instance().calculateFee(feeType(), amountField.toString());
        DecimalFormat df = new DecimalFormat("0.00");
        feeAmount.setText(" " + getActivity().getResources().getString(R.string.currencySymbol) +
                df.format(fee));

        return fee > 0;
    }

    private String feeType() {
        return (isDebitCard) ? TopupFees.DEBIT : TopupFees.CREDIT;
    }

    public interface TopupDialogFragmentListener {
        void singleCurrencyConfirmation(int amount, float fee);
        void onFinishedDialog();
    }

    public void setListener(TopupDialogFragmentListener listener) {
        this.listener = listener;
    }
}
