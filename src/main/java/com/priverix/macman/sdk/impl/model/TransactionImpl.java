/*
 * Read-only record of one transaction: type, reason, three dates, status, source, billing and fee
 * amounts, references, card details and a list of GL items. Getters return the stored references
 * directly, and glItems is the only field with a setter. getFees builds a list of fee amounts from
 * the GL items that report themselves as fees.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.GLItem;
import com.priverix.macman.sdk.model.Money;
import com.priverix.macman.sdk.model.Transaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TransactionImpl implements Transaction {

	private String type;
    private String reasonText;
    private Date txnDate;
    private Date clearedDate;
    private Date appliedDate;
    private String status;
    /**
     * Stored as MoneyImpl but returned through the Money interface by the getters.
     */
    private MoneyImpl srcValue;
    private MoneyImpl billingValue;
    private MoneyImpl feeValue;
    private String fxRate;
    private String txnRef;
    private String resultCode;
    private String cardPan;
    private String cardAcceptor;
    private String cleared;
    /**
     * Null until set; getFees treats null as no items.
     */
    private List<GLItem> glItems;

    @Override
    public Date getAppliedDate() {
        return appliedDate;
    }

    @Override
    public Money getBillingValue() {
        return billingValue;
    }

    @Override
    public String getCardPan() {
        return cardPan;
    }

    @Override
    public String getCardAcceptor() {
        return cardAcceptor;
    }

    @Override
    public Date getClearedDate() {
        return clearedDate;
    }

    @Override
    public Money getFeeValue() {
        return feeValue;
    }

    @Override
    public String getFxRate() {
        return fxRate;
    }

    @Override public String getReasonText() {
        return reasonText;
    }

    @Override public String getResultCode() {
        return resultCode;
    }

    @Override
    public String getCleared() {
        return cleared;
    }

    @Override
    public Money getSrcValue() {
        return srcValue;
    }

    @Override
    public String getStatus() {
        return status;
    }


    @Override
    public Date getTxnDate() {
        return txnDate;
    }

    @Override
    public String getTxnRef() {
        return txnRef;
    }

    @Override
    public String getType() {
        return type;
    }


    public List<GLItem> getGlItems(){
        return this.glItems;
    }

    public void setGlItems(final List<GLItem> items){
        this.glItems = items;
    }

    @Override
    @JsonIgnore(true)
    public String toString() {
        return CustomObjectMapper.toString(this);
    }

    /**
     * Returns a new list on every call; a null glItems gives an empty list rather than null.
     */
    @Override
    @JsonIgnore(true)
    public List<Money> getFees() {
        List<Money> fees = new ArrayList<Money>();
        if(glItems == null){
            return fees;
        }

        for(GLItem item: glItems){
            if(item.isAFee()) {
                // Each fee keeps the item's currency code and its amount taken through
                // Integer.valueOf as an int; fees appear in the same order as the GL items.
                fees.add(new MoneyImpl(Integer.valueOf(item.getAmount()).intValue(), item.currencyCode()));
            }
        }

        return fees;
    }
}
