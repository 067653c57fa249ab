/*
 * Lets the user view and change two account notifications: a top-up alert and a low-balance alert
 * with a threshold amount. onResume locks the screen and fetches the settings from MAMClient. The
 * success handler stores them in _notificationSettings and copies their statuses into the
 * switches. Each switch or amount change recomputes whether the screen differs from those stored
 * server values, and the set button is enabled only then. Saving first writes the switch states
 * into the same stored settings object, then sends it back; success shows a message and closes the
 * screen. The pending SDK call is held in settingsOp and cancelled in onPause.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.model.Money;
import com.priverix.macman.sdk.model.Notification;
import com.priverix.macman.sdk.model.NotificationSettings;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.MoneyUtilities;
import com.priverix.mobileaccountmanagement.customcontrols.TopupAmountField;
import com.priverix.mobileaccountmanagement.fragments.YesNoDialogFragment;

public class NotificationSettingsActivity extends MobileAccountManagementActivity {
    /**
     * Status codes carried by each Notification from the server. checkSwitchStatus maps a checked
     * switch to ACTIVE and an unchecked one to INACTIVE.
     */
    protected static final String ACTIVE = "A";
    protected static final String INACTIVE = "I";

    /**
     * Settings as last fetched. This stays null until the first fetch succeeds, and the null
     * checks in onBackPressed and checkForChangesToSettings rely on that.
     * prepareSettingsReadyToSend overwrites its statuses and threshold in place before sending.
     */
    private NotificationSettings _notificationSettings;
    /**
     * Codes read from the application properties in onCreate. They pick out the low-balance and
     * top-up entries among the fetched notifications.
     */
    private String belowThresholdNotificationCode;
    private String topupNotificationCode;
    private Switch topUpNotificationSwitch;
    private Switch lowBalanceNotificationSwitch;
    private TopupAmountField amountThreshold;
    private TextView lowBalanceText;
    private LinearLayout lowBalanceLayout;
    private Button setButton;
    /**
     * Latest SDK operation. Both the fetch and the save reassign it, so onPause cancels whichever
     * is in flight.
     */
    private AppClientOperation settingsOp;
    private LinearLayout content_layout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        belowThresholdNotificationCode = getApplicationProperties().notifications.below_threshold_notification;
        topupNotificationCode = getApplicationProperties().notifications.topup_notification;
        setContentView(R.layout.notification_settings_activity);
        content_layout = (LinearLayout) findViewById(R.id.content_layout);

        topUpNotificationSwitch = (Switch) findViewById(R.id.top_up_switch);
        lowBalanceNotificationSwitch = (Switch) findViewById(R.id.low_balance_switch);
        lowBalanceLayout = (LinearLayout) findViewById(R.id.low_balance_layout);
        amountThreshold = (TopupAmountField) findViewById(R.id.amount_threshold);
        setButton = (Button) findViewById(R.id.continue_button);
        setButton.setText(R.string.set_button);
        // Starts disabled, and only a detected change enables it. A detected change needs fetched
        // settings, so the button cannot trigger a save before the fetch completes.
        enableSetButton(false);
        lowBalanceText = (TextView) findViewById(R.id.low_balance_text);

        lowBalanceNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The threshold field lives in lowBalanceLayout, so it is shown only while the
                // low-balance alert is on.
                if (isChecked) {
                    lowBalanceLayout.setVisibility(View.VISIBLE);
                }
                else {
                    lowBalanceLayout.setVisibility(View.GONE);
                }
                enableSetButton(checkForChangesToSettings());
            }
        });
        topUpNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                enableSetButton(checkForChangesToSettings());
            }
        });
        amountThreshold.setFieldListener(new TopupAmountField.TopupAmountFieldListener() {
            @Override
            public void enteredAmountHasChanged() {
                enableSetButton(checkForChangesToSettings());
            }
        });
    }

    protected void enableSetButton(boolean enable) {
        setButton.setEnabled(enable);
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Locks the content while the fetch runs; the fetch success handler unlocks it. Every
        // resume fetches again, so the switches are reset to the server values.
        protectScreenAndShowProgressIndicator(content_layout, true);

        getNotificationSettings();

    }

    @Override
    protected void onPause() {
        // Cancelling the pending fetch or save stops its handlers from touching the views after
        // the screen has paused.
        if (settingsOp != null) {
            settingsOp.cancel();
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        //If Settings have not been fetched then exit
        if (_notificationSettings != null && checkForChangesToSettings()) {
            // With unsaved changes, Yes saves and the save success handler closes the screen,
            // while No discards the changes by finishing. Without changes, or before settings
            // arrive, back behaves normally.
            YesNoDialogFragment.UserSelectionListener yesNoDialogListener = new YesNoDialogFragment.UserSelectionListener() {
                @Override
                public void selectedResponse(boolean yesSelected) {
                    if (yesSelected) {
                        setNotificationSettings();
                    }
                    else {
                        finish();
                    }
                }
            };

            showYesNoMessageDialog(getString(R.string.unsaved_notfications_settings), getString(R.string.notification_management_activity_label), yesNoDialogListener);
        }
        else {
            super.onBackPressed();
        }
    }

    //Checks for changes in existing settings where the server settings is the ground truth
    private boolean checkForChangesToSettings() {
        // Walks the fetched notifications and stops at the first difference. The threshold is
        // compared only when the low-balance switch already matches and the field is not empty.
        // Example: the server has low-balance status "A" with threshold amount "1000" and the
        // switch is on. A field of "10" converts to "1000", so there is no change. A field of "20"
        // converts to "2000", so it returns true at once.
        boolean settingsHaveBeenChanged = false;
        // A switch restored before the fetch completes has nothing to be compared with yet.
        if (_notificationSettings == null) {
            return false;
        }
        for ( Notification notif : _notificationSettings.getNotificationSettings()) {
            if (notif.getCode().equals(belowThresholdNotificationCode)) {
                settingsHaveBeenChanged = !switchMatchesServerStatus(notif, lowBalanceNotificationSwitch);
                if (!settingsHaveBeenChanged && !amountThreshold.isEmpty()) {
                    if (!notif.getThresholdValue().getAmount().equals(convertPoundsToPennies(amountThreshold.toString())))
                        return true;
                }
            }
            // The top-up entry is checked only while no difference has been found, so a change
            // already found is not overwritten.
            if (!settingsHaveBeenChanged && notif.getCode().equals(topupNotificationCode)) {
                settingsHaveBeenChanged = !switchMatchesServerStatus(notif, topUpNotificationSwitch);
            }

            if (settingsHaveBeenChanged) {
                break;
            }
        }
        return settingsHaveBeenChanged;
    }

    private boolean switchMatchesServerStatus(Notification notif, Switch switchControl) {
        // Compares the server status text with the "A" or "I" returned by checkSwitchStatus.
        return notif.getStatus().equals(checkSwitchStatus(switchControl));
    }


    private void getNotificationSettings() {

        SuccessHandlers.OnGetNotificationSettings successHandler = new SuccessHandlers.OnGetNotificationSettings() {

            @Override
            public void onSuccess(NotificationSettings notificationSettings) {


                // Stored before the switches are set, because setChecked fires the listeners,
                // which call checkForChangesToSettings. With the settings already present, those
                // calls find everything matching and keep the set button disabled.
                _notificationSettings = notificationSettings;

                for ( Notification notif : notificationSettings.getNotificationSettings()) {

                    if (notif.getCode().equals(belowThresholdNotificationCode)) {


                        // Shows the server's current threshold in the label, formatted with a
                        // currency symbol by MoneyUtilities.
                        String threshold = String.format(
                                getString(R.string.current_low_balance_threshold),
                                MoneyUtilities.floatFormattedWithCurrencySymbol(notif.getThresholdValue(), NotificationSettingsActivity.this)
                        );
                        lowBalanceText.setText(threshold);
                        lowBalanceNotificationSwitch.setChecked(checkNotificationStatus(notif));
                    }

                    if (notif.getCode().equals(topupNotificationCode)) {
                        topUpNotificationSwitch.setChecked(checkNotificationStatus(notif));
                    }
                }

                // Unlocks the screen only after every switch holds its server value.
                protectScreenAndShowProgressIndicator(content_layout, false);
            }

            public boolean checkNotificationStatus (Notification notif) {
                return notif.getStatus().equals(ACTIVE);
            }

        };

        AppClientErrorHandler errorHandler = new AppClientErrorHandler() {
            @Override
            public void onAppClientError(AppClientError error) {

                // Stays empty for any error type other than SYSTEM or SERVER, and showError then
                // hides the error view.
                String errorText = "";
                if (error.getType() == AppClientError.TYPE.SYSTEM) {
                    errorText = getString(R.string.unable_to_complete_server_request);
                }
                if (error.getType() == AppClientError.TYPE.SERVER) {
                    //If there is no Error Message in the server response, construct one
                    errorText = ((ServerError) error).getServerMessage();
                    if (errorText == null){
                        errorText = getString(R.string.failed_to_get_data);
                    }
                }
                showError(errorText);
                // Hides the menu progress indicator that onCreateOptionsMenu switched on.
                showProgressIndicator(false);

                // System errors log their throwable to Crashlytics and server errors log their
                // detail text.
                if(error instanceof SystemError) {
                    Crashlytics.logException(((SystemError)error).getThrowable());
                } else if(error instanceof ServerError){
                    Crashlytics.log(((ServerError)error).getServerErrorDetail());
                }
            }
        };

        settingsOp = MAMClient.instance().getNotificationSettings(
                getApplication(),
                successHandler,
                errorHandler
        );

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu for showProgressIndicator, and starts with the indicator on because the
        // fetch from onResume is already under way.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.progress_with_no_refresh, menu);
        showProgressIndicator(true);
        return true;
    }

    private void showError(String errorMessage) {
        TextView errorMessageTextView = (TextView) findViewById(R.id.errorMessage);
        errorMessageTextView.setText(errorMessage);
        // An empty message hides the view, so showError("") clears an earlier error.
        if (errorMessage.isEmpty()) {
            errorMessageTextView.setVisibility(View.GONE);
        }
        else{
            errorMessageTextView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Button handler. The button is enabled only while checkForChangesToSettings reports a change,
     * so settings have already been fetched.
     */
    public void onClickContinueButton(View v) {
        setNotificationSettings();
    }

    public String checkSwitchStatus( Switch physicalSwitch) {
        //Return the status of the provided switch
        if(physicalSwitch.isChecked()) {
            return ACTIVE;
        }
        else {
            return INACTIVE;
        }
    }

    public void setNotificationSettings() {
        // translate the switches from the user into settings objects and tell the SDK to set them


        prepareSettingsReadyToSend();

        // The switch states were just copied into _notificationSettings, so the object sent below
        // already holds the user's choices. From here on it no longer equals the server values it
        // came from.
        protectScreenAndShowProgressIndicator(content_layout, true);

        SuccessHandlers.OnSetNotificationSettings successHandler = new SuccessHandlers.OnSetNotificationSettings() {

            @Override
            public void onSuccess() {
                protectScreenAndShowProgressIndicator(content_layout, false);
                // The dialog helper finishes the activity, which also completes the Yes path of
                // onBackPressed.
                showMessageDialogAndFinishActivity(getString(R.string.notifications_sucessfully_updated), getString(R.string.notification_management_activity_label));
        }

        };

        AppClientErrorHandler errorHandler = new AppClientErrorHandler() {
            @Override
            public void onAppClientError(AppClientError error) {
                // Unlocks the screen so the user can try again after the error is shown.
                protectScreenAndShowProgressIndicator(content_layout, false);
                String errorText = "";
                if (error.getType() == AppClientError.TYPE.SERVER) {
                    errorText = ((ServerError) error).getServerMessage();
                    if (errorText == null) {
                        errorText = getString(R.string.failed_to_set_data);
                    }

                }
                // For system errors the exception message is shown, falling back to the generic
                // failure text when the exception has none.
                if (error.getType() == AppClientError.TYPE.SYSTEM) {
                    errorText = ((SystemError) error).getThrowable().getMessage();
                    if (errorText == null) {
                        errorText = getString(R.string.failed_to_set_data);
                    }
                }
                showError(errorText);
                if(error instanceof SystemError) {
                    Crashlytics.logException(((SystemError)error).getThrowable());
                } else if(error instanceof ServerError){
                    Crashlytics.log(((ServerError)error).getServerErrorDetail());
                }
            }
        };

        // Sends the same settings object that was fetched and then updated. The returned operation
        // replaces any earlier one in settingsOp.
        settingsOp = MAMClient.instance().setNotificationSettings(
                getApplication(),
                _notificationSettings,
                successHandler ,
                errorHandler
        );
    }

    /**
     * Needs fetched settings, since it iterates _notificationSettings directly.
     */
    private void prepareSettingsReadyToSend() {

        for ( Notification notif : _notificationSettings.getNotificationSettings()) {
            //Check the status of the below balance threshold switch
            if (notif.getCode().equals(belowThresholdNotificationCode)) {
                // The status always comes from the switch. The threshold is updated only when the
                // switch is on and the field holds text; otherwise the server threshold is kept.
                notif.setStatus(checkSwitchStatus(lowBalanceNotificationSwitch));
                if (lowBalanceNotificationSwitch.isChecked() && validLowBalanceValue(amountThreshold.toString())) {
                    String thresholdPennies = convertPoundsToPennies(amountThreshold.toString());
                    // Changes the amount on the notification's existing Money object, leaving its
                    // other fields as they were.
                    Money threshold = notif.getThresholdValue();
                    threshold.setAmount(thresholdPennies);
                    notif.setThresholdValue(threshold);
                }
            }

            //Check the topup status
            if (notif.getCode().equals(topupNotificationCode)) {
                notif.setStatus(checkSwitchStatus(topUpNotificationSwitch));
            }
        }
    }

    /**
     * Turns a whole-pounds text into pennies by appending two zeros, so "15" gives "1500". Null,
     * empty or "0" all give "0".
     */
    private String convertPoundsToPennies (String poundsAmount) {
        if (poundsAmount == null || poundsAmount.equals("0") || poundsAmount.isEmpty()) {
            return "0";
        }
       return poundsAmount + "00";
    }

    /**
     * Only emptiness is checked here.
     */
    private boolean validLowBalanceValue(String lowBalanceValue) {
        return !lowBalanceValue.isEmpty();
    }

    /**
     * Leaves without saving and without the unsaved-changes prompt.
     */
    public void onClickCancelButton(View v) {
        finish();
    }
}
