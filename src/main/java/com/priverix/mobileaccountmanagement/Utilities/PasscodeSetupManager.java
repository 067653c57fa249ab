/*
 * Checks four-digit passcodes and manages the row of single-digit EditText fields they are typed
 * into. isValid runs its checks in a fixed order: exactly four digits, then no three equal digits
 * in a row, then no three consecutive ascending or descending digits. It stores the reason for
 * failure in a static field, which getInvalidPasscodeErrorCode reads afterwards, so that field is
 * shared by every caller and only reflects the latest call. The field helpers move focus between
 * fields, mask input, clear the fields and join their text into the passcode.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasscodeSetupManager {

    public static final int PASSCODE_NOT_ALL_NUMBERS = 1;
    private static final int PASSCODE_NO_ERROR = 0;
    public static final int PASSCODE_REPEATED_NUMBERS = 2;
    public static final int PASSCODE_RUN_OF_NUMBERS = 3;
    public static final int NUMBER_OF_DIGITS = 4;

    /**
     * With NUMBER_OF_DIGITS at 4 this is "[0-9]{4}", and Pattern.matches needs the whole string to
     * match, so "12345" and "12a4" both fail.
     */
    private static final String REGEX_DIGITS_ONLY = "[0-9]{" + NUMBER_OF_DIGITS + "}";
    /**
     * Finds any three equal digits in a row: "1112" and "7000" match, but "1122" does not.
     */
    private static final String REGEX_REPEATED_DIGITS = "1{3,6}?|2{3,6}?|3{3,6}?|4{3,6}?|5{3,6}?|6{3,6}?|7{3,6}?|8{3,6}?|9{3,6}?|0{3,6}?";
    /**
     * Each lookahead finds a digit followed by the next two ascending digits, so "9123" matches
     * via 1(?=23), and the descending pattern likewise catches "8765". Neither pattern wraps
     * around, so "8901" passes both.
     */
    private static final String REGEX_ASCENDING_RUN_OF_DIGITS = "0(?=12)|1(?=23)|2(?=34)|3(?=45)|4(?=56)|5(?=67)|6(?=78)|7(?=89)";
    private static final String REGEX_DESCENDING_RUN_OF_DIGITS = "9(?=87)|8(?=76)|7(?=65)|6(?=54)|5(?=43)|4(?=32)|3(?=21)|2(?=10)";

    /**
     * A null passcode leaves this unchanged from the previous call.
     */
    private static int invalidPasscodeErrorCode;

    public static boolean isValid(String passcode) {
        boolean valid = false;
        if (passcode != null) {
            // The failure code is set before the digit test, so wrong length or a non-digit
            // returns false with code 1.
            invalidPasscodeErrorCode = PASSCODE_NOT_ALL_NUMBERS;
            if (Pattern.matches(REGEX_DIGITS_ONLY, passcode)) {
                invalidPasscodeErrorCode = PASSCODE_NO_ERROR;
                Pattern pattern = Pattern.compile(REGEX_REPEATED_DIGITS);
                Matcher matcher = pattern.matcher(passcode);
                boolean found = matcher.find(0);// true if a repeated run of numbers found
                if (found) {
                    invalidPasscodeErrorCode = PASSCODE_REPEATED_NUMBERS;
                } else {
                    pattern = Pattern.compile(REGEX_ASCENDING_RUN_OF_DIGITS);
                    matcher = pattern.matcher(passcode);
                    found = matcher.find(0);// true if a ascending run of numbers found
                    if (!found) {
                        pattern = Pattern.compile(REGEX_DESCENDING_RUN_OF_DIGITS);
                        matcher = pattern.matcher(passcode);
                        found = matcher.find(0);// true if a descending run of numbers found
                    }

                    if (found) {
                        invalidPasscodeErrorCode = PASSCODE_RUN_OF_NUMBERS;
                    } else {
                        valid = true;
                    }
                }
            }
        }
        return valid;
    }
    
    public static int getInvalidPasscodeErrorCode(){
        return invalidPasscodeErrorCode;
    }
    
    public static EditText getNextPasscodeField(int index, EditText[] passcodeDigits) {
        // Wraps from the last field back to the first: with four fields, index 3 returns field 0.
        return passcodeDigits[index < (passcodeDigits.length - 1) ? index + 1 : 0];
    }
    
    public static EditText getPreviousPasscodeField(int index, EditText[] passcodeDigits) {
        // At index 0 this stays on the first field instead of wrapping.
        return passcodeDigits[index > 0 ? index - 1 : index];
    }
    
    public static void setupPasscodeField(EditText passcodeField) {
        passcodeField.setInputType(InputType.TYPE_CLASS_NUMBER);
        passcodeField.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public static EditText[] clearPasscodeDigits(EditText[] passcodeDigits) {
        if (passcodeDigits!=null){
            // A null array or null entries are skipped, and the same array is returned to the
            // caller.
            for (int i = 0; i < passcodeDigits.length; i++) {
                if (passcodeDigits[i]!=null){
                    passcodeDigits[i].setText("");
                    passcodeDigits[i].clearFocus();
                }
            }
        }
        return passcodeDigits;
    }

    public static String getPasscodeString(EditText[] passcodeDigits) {
        String passcode = "";
        // Joins the fields in array order; unlike clearPasscodeDigits, this needs a non-null array
        // and non-null entries.
        for (int i = 0; i < passcodeDigits.length; i++) {
            passcode += passcodeDigits[i].getText().toString();
        }
        return passcode;
    }

}
