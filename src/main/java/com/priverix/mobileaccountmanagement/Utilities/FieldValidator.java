/*
 * Checks form input in two ways. An instance holds fields in the order they were added; validate
 * asks each one to check itself, gathers their error messages into the caller's buffer and records
 * the first field that failed, which getFirstFailedField then returns. Static helpers apply single
 * rules such as email format, password length, username pattern and passcode length.
 */
package com.priverix.mobileaccountmanagement.Utilities;

import android.util.Patterns;

import com.priverix.mobileaccountmanagement.interfaces.ValidatableField;

import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;

public class FieldValidator {

    /**
     * Fields are checked in the order they were added, which sets which field counts as the first
     * failure.
     */
    private final Vector<ValidatableField> fieldsToValidate = new Vector<>();
    /**
     * An index into fieldsToValidate, or -1 when the last validate found no failure or has not run
     * yet.
     */
    private int firstFailedField = -1;
    private static final String DUMMY_DATA_USERNAME = "test@sample.example";

    public FieldValidator() {
        super();
    }

    public void add(ValidatableField field) {
        fieldsToValidate.addElement(field);
    }

    /**
     * Every failing field adds its message followed by "\r\n". The result is true only if the
     * buffer is still empty at the end, so a buffer that already holds text makes this return
     * false even when every field passes.
     */
    public boolean validate(StringBuffer errorMessage) {
        Enumeration<ValidatableField> elements = fieldsToValidate.elements();
        ValidatableField field;
        int index = 0;
        // Reset so a result from an earlier run is not carried over.
        firstFailedField = -1;

        while (elements.hasMoreElements()) {
            field = elements.nextElement();
            if (!field.validate()) {
                errorMessage.append(field.validationErrorMessage());
                errorMessage.append("\r\n");
                if(firstFailedField == -1){
                    firstFailedField = index;
                }
            }
            index++;
        }
        return errorMessage.toString().isEmpty();
    }

    /**
     * Returns null when validate has not run or nothing failed.
     */
    public ValidatableField getFirstFailedField(){
        if(firstFailedField == -1){
            return null;
        }
        return fieldsToValidate.get(firstFailedField);
    }

    public static boolean validEmailAddress(String email) {
        // The empty and null checks come before the Android email pattern, so they never reach the
        // matcher.
        return (email != null) && (email.length() > 0) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean emailsMatch(String firstEmail, String secondEmail){
        return (firstEmail != null) && (secondEmail != null) &&
                (firstEmail.length() > 0) && (secondEmail.length() > 0) &&
                firstEmail.equals(secondEmail);
    }

    public static boolean validateSecurityQuestion(String secretQuestion, String secretAnswer) {
        return secretQuestion.length() > 0 && secretAnswer.length() > 0;
    }

    public static boolean validateMemorableDate(String memorableDate) {
        return memorableDate.length() > 0;
    }

    public static boolean validatePasswordLength(String password) {
        return password.length() >= 6 && password.length() <= 20;
    }

    public static boolean validatePasswordsMatch(String password, String passwordRepeated){
        return password.equals(passwordRepeated);
    }

    public static boolean validateUsername(String username) {
        // The pattern needs a leading letter and then one or more word characters, so "a1" passes
        // and "1a" or "a" fail; the length check caps it at 30, and the dummy username passes
        // regardless.
        return (username != null && username.length() >= 2 && username.length() <= 30 && Pattern.matches("^[a-zA-Z][\\w]+",username)) || DUMMY_DATA_USERNAME.equals(username);
    }

    public static boolean validatePasscodeLength(String passcode) {
        // Passes only if the length is exactly PasscodeSetupManager.NUMBER_OF_DIGITS.
        return passcode.length() == PasscodeSetupManager.NUMBER_OF_DIGITS;
    }

    public static boolean validatePasscodesMatch(String passcode, String passcodeRepeat) {
        return passcodeRepeat.equals(passcode);
    }

    public static boolean validateDateOfBirth(String dateOfBirth) {
        return dateOfBirth.length() > 0;
    }
}
