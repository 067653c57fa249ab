/*
 * Mutable holder for a card's details, payment amount and fee, filled by constructors or setters
 * and printed as pretty JSON. The positional constructors all chain into the nine-argument one and
 * leave the fields they don't take as null. The nickname-only constructor leaves every card field
 * null. A null first name marks the card as existing, which isExisting reports. toString goes
 * through CustomObjectMapper, so null fields are left out of the printed JSON.
 */
package com.priverix.macman.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.model.MoneyImpl;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;

import java.util.Date;

public final class CardDetails {

    private String pan;
    private String cardType;
    private String firstName;
    private String lastName;
    private String issueNumber;
    private String securityCode;
    private Date startDate;
    private Date expiryDate;
    private String nickname;
    /**
     * Set only through setAmount and setFee, each from the int p and a currency.
     */
    private MoneyImpl amount;
    private MoneyImpl fee;

    /**
     * The no-argument constructor lets Jackson create the object when reading JSON.
     */
    public CardDetails() {
    }

    public CardDetails(String cardType, String pan, String firstName, String lastName, String issue, String securityCode, Date startDate, Date expiryDate) {
        // The nickname is left null.
        this(cardType, pan, firstName, lastName, issue, securityCode, startDate, expiryDate, null);
    }

    public CardDetails(String cardType, String pan, String firstName, String lastName, String securityCode, Date expiryDate, String expiryDate2) {
        // Issue number, start date and nickname stay null.
        this(cardType, pan, firstName, lastName, null, securityCode, null, expiryDate, null);
    }

    public CardDetails(String cardType, String pan, String firstName, String lastName, String securityCode, Date expiryDate) {
        // Issue number, start date and nickname stay null.
        this(cardType, pan, firstName, lastName, null, securityCode, null, expiryDate, null);
    }

    public CardDetails(String cardType, String pan, String firstName, String lastName, String issue, String securityCode, Date startDate, Date expiryDate, String nickname) {
        // Goes through the setters, so any logic added to a setter also applies here.
        setCardType(cardType);
        setPan(pan);
        setFirstName(firstName);
        setLastName(lastName);
        setIssueNumber(issue);
        setSecurityCode(securityCode);
        setStartDate(startDate);
        setExpiryDate(expiryDate);
        setNickname(nickname);
    }

    public CardDetails(final String nickname) {
        // All other fields stay null, so isExisting returns true for this object.
        setNickname(nickname);
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setIssueNumber(String issueNumber) {
        this.issueNumber = issueNumber;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setAmount(int p, String currency) {
        // Replaces any earlier amount with a new MoneyImpl.
        this.amount = new MoneyImpl(p, currency);
    }

    public void setFee(int p, String currency) {
        this.fee = new MoneyImpl(p, currency);
    }

    public String getCardType() {
        return cardType;
    }

    public String getPan() {
        return pan;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getIssueNumber() {
        return issueNumber;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getNickname() {
        return nickname;
    }

    public MoneyImpl getAmount() {
        return amount;
    }

    public MoneyImpl getFee() {
        return fee;
    }

    public boolean isExisting() {
        // True whenever no first name is set; e.g. new CardDetails("Work") counts as existing.
        // Jackson treats this is-getter as a boolean property named existing when writing.
        return this.firstName == null;
    }

    @JsonIgnore
    public String toString() {
        // Returns the fixed text "error parsing" if Jackson can't write the object.
        return CustomObjectMapper.toString(this);
    }
}
