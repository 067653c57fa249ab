/*
 * Maps a failed registration's AppClientError to a user-facing string resource. Every error starts
 * with the generic "unable to complete" message. Only SERVER errors whose result code is one of
 * two known codes get a specific message, about an existing username or an existing account.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.content.Context;

import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.mobileaccountmanagement.R;

public class RegistrationErrorMessageFormatter {

    private static final String CWS0210_USERNAME_ALREADY_EXISTS = "CWS0210";
    private static final String CWS0081_CARDHOLDER_HAS_WEB_ACCOUNT = "CWS0081";


    /**
     * Creates a String error message corresponding to a code given
     * in a rejected registration
     *
     * @param error   - An AppClientError, holding the server result code for server errors
     * @param context - The activity context for this provided context
     * @return String - The formatted error message
     */
    public static String getErrorMessage(AppClientError error, Context context) {
        String errorMessage = context.getString(R.string.unable_to_complete_server_request);
        switch (error.getType()) {
            case SERVER:
                // Errors of type SERVER are expected to be ServerError instances; any other class
                // fails this cast with ClassCastException.
                ServerError serverError = (ServerError) error;

                // A null result code keeps the generic message, as does any code not listed in the
                // inner switch.
                if (serverError.getServerResultCode() != null) {
                    // Upper-casing the code means "cws0210" matches as well as "CWS0210".
                    switch (serverError.getServerResultCode().toUpperCase()) {
                        case CWS0210_USERNAME_ALREADY_EXISTS:
                            errorMessage = context.getString(R.string.username_already_exists);
                            break;
                        case CWS0081_CARDHOLDER_HAS_WEB_ACCOUNT:
                            errorMessage = context.getString(R.string.account_already_exists);
                            break;
                    }
                }
                break;
            default:
                break;
        }
        return errorMessage;
    }
}
