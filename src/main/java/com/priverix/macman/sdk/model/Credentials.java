/*
 * Carries the user's login and registration credentials, checks them before use, and passes them
 * between Android components as a Parcelable. The constructors chain from the four-argument one:
 * the next adds a security question and answer, and the last adds card pan, date of birth and
 * email. isCredentialsValid checks the login fields and matches the memorable date against a
 * template, while isRegistrationCredentialsValid requires all nine string fields. Only those nine
 * strings travel through the parcel; cardholder details, SSN and encrypted MSISDN are not written
 * to it.
 */
package com.priverix.macman.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.model.CardholderDetailsImpl;
import com.priverix.macman.sdk.impl.util.MemorableDateValidator;

public final class Credentials implements Parcelable {

    private String cardPan;
    private String dob;
    private String email;
    private String memorableDate;
    private String newPasscode;
    private String securityAnswer;
    private String securityQuestion;
    private String webPassword;
    private String webUsername;

    private String _ssn;
    private CardholderDetails cardholderDetails;
    private String _encryptedMsisdn;

    public Credentials() {
    }

    public Credentials(String webUser, String webPass, String memorableDate, String newPassCode) {
        setWebUsername(webUser);
        setWebPassword(webPass);
        setMemorableDate(memorableDate);
        setNewPasscode(newPassCode);
    }


    /**
     * dob goes into the memorable-date slot here; only the nine-argument form also stores it with
     * setDob, so there both fields hold the same value.
     */
    public Credentials(String username, String password, String dob, String newPasscode, String securityQuestion, String securityAnswer) {
        this(username, password, dob, newPasscode);
        setSecurityQuestion(securityQuestion);
        setSecurityAnswer(securityAnswer);
    }
    

    public Credentials(String username, String password, String dob, String newPasscode, String pan,  String mobile, String email,  String secretQuestion, String secretAnswer) {
        this(username, password, dob, newPasscode, secretQuestion, secretAnswer);
        setCardPan(pan);
        setDob(dob);
        setEmail(email);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; adding a field means
     * changing both methods in step.
     */
    public Credentials(Parcel in) {
        cardPan = in.readString();
        dob = in.readString();
        email = in.readString();
        memorableDate = in.readString();
        newPasscode = in.readString();
        securityAnswer = in.readString();
        securityQuestion = in.readString();
        webPassword = in.readString();
        webUsername = in.readString();
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDob(final String dob) {
        this.dob = dob;
    }

    public void setCardPan(String pan) {
        this.cardPan = pan;
    }

    public String getEmail() {
        return email;
    }

    public String getDob() {
        return dob;
    }

    public String getCardPan() {
        return cardPan;
    }

    public void setSecurityAnswer(String securityAnswer) {
        this.securityAnswer = securityAnswer;
    }

    public void setSecurityQuestion(String securityQuestion) {
        this.securityQuestion = securityQuestion;
    }

    public String getSecurityQuestion() {
        return securityQuestion;
    }

    public String getSecurityAnswer() {
        return securityAnswer;
    }

    public String getWebUsername() {
        return webUsername;
    }

    public void setWebUsername(String webUsername) {
        this.webUsername = webUsername;
    }

    public String getWebPassword() {
        return webPassword;
    }

    public void setWebPassword(String webPassword) {
        this.webPassword = webPassword;
    }

    public String getMemorableDate() {
        return memorableDate;
    }

    public void setMemorableDate(String date) {
        this.memorableDate = date;
    }

    public String getNewPasscode() {
        return newPasscode;
    }

    public void setNewPasscode(String newPasscode) {
        this.newPasscode = newPasscode;
    }

    public boolean isCredentialsValid(final String memorableDateTemplate) {
        // Needs a non-empty passcode, memorable date, web password and username, with the date
        // matching the template, where ? stands for any digit and * for a literal asterisk. E.g.
        // the template ??*??*???? accepts 12*05*1990 but not 12/05/1990. The null and empty checks
        // come first, so the match never runs on a null date.
        return (newPasscode != null && newPasscode.length() > 0 && memorableDate != null && memorableDate.length() > 0 && MemorableDateValidator.isTemplateValidForMemorableDate(memorableDateTemplate, getMemorableDate()) &&
                webPassword != null && webPassword.length() > 0 && webUsername != null && webUsername.length() > 0);
    }
    
    public void setCardHolderDetails(final String firstName, final String lastName) {
        // Replaces any earlier details; getCardHolderDetails returns null until this is called.
        cardholderDetails = new CardholderDetailsImpl(firstName, lastName);
    }
    
    public CardholderDetails getCardHolderDetails() {
        return cardholderDetails;
    }
    
    public void setMSISD(final String msisdn) {
        // Stored exactly as passed in and read back through getEncryptedMsisdn.
        this._encryptedMsisdn = msisdn;
    }
    
    public String getEncryptedMsisdn() {
        return _encryptedMsisdn;
    }
    
    public void setSSN(final String ssn) {
        this._ssn = ssn;
    }
    
    public String getSSN() {
        return _ssn;
    }

    public static boolean isPassCodeValid(final String password) {
        // Rejects a passcode only when the whole string is one of the listed three-digit runs or
        // repeated triples, with at most one extra character before and after it. E.g. 1234 and
        // 0001 are rejected, 1357 is accepted, and a string of six or more characters never
        // matches. A null password throws.
        return !password.matches("^(.?012.?|.?123.?|.?234.?|.?456.?|.?567.?|.?678.?|.?789.?|.?987.?|.?876.?|.?765.?|.?654.?|.?543.?|.?432.?|.?321.?|.?210.?|.?000.?|.?111.?|.?222.?|.?333.?|.?444.?|.?555.?|.?666.?|.?777.?|.?888.?|.?999.?)$");
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardPan);
        dest.writeString(dob);
        dest.writeString(email);
        dest.writeString(memorableDate);
        dest.writeString(newPasscode);
        dest.writeString(securityAnswer);
        dest.writeString(securityQuestion);
        dest.writeString(webPassword);
        dest.writeString(webUsername);
    }

    @JsonIgnore
    public boolean isRegistrationCredentialsValid() {
        return (cardPan != null && cardPan.length() > 0 && dob != null && dob.length() > 0 && email != null && email.length() > 0
                && memorableDate != null && memorableDate.length() > 0 && newPasscode != null && newPasscode.length() > 0
                && securityAnswer != null && securityAnswer.length() > 0 && securityQuestion != null && securityQuestion.length() > 0
                && webPassword != null && webPassword.length() > 0 && webUsername != null && webUsername.length() > 0);
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild Credentials from a parcel.
     */
    public static final Parcelable.Creator<Credentials> CREATOR = new Parcelable.Creator<Credentials>() {
        public Credentials createFromParcel(Parcel in) {
            return new Credentials(in);
        }

        public Credentials[] newArray(int size) {
            return new Credentials[size];
        }
    };

}
