/*
 * Describes one accepted payment card type read from the acceptable_cards resource. It holds a
 * display name, a chopin_value code that lookups match on, flags for debit cards, issue numbers
 * and start dates, and the allowed card number lengths. Instances print and sort by display name,
 * ignoring case.
 */
package com.priverix.mobileaccountmanagement.data;

import java.util.ArrayList;

/**
 * ADT (Abstract data type) implementation for the acceptable_cards JSON resource (Bean)
 * 
 */
public class CardType implements Comparable<CardType> {

    private String card_name;
    private String chopin_value;
    private boolean debit_card;
    private boolean issue_number;
    private boolean start_date;
    private ArrayList<Integer> pan_length_array;

    /**
     * Matched exactly against chopin_value but without regard to case against card_name in
     * isMaestroCard.
     */
    private String MAESTRO = "MAESTRO";


    /**
     * @return the card name
     */
    public String getcard_name() {
        return card_name;
    }

    /**
     * @param card_name
     *            the card name to set
     */
    public void setcard_name(String card_name) {
        this.card_name = card_name;
    }

    /**
     * @return the chopin value
     */
    public String getchopin_value() {
        return chopin_value;
    }

    /**
     * @param chopin_value
     *            the chopin value to set
     */
    public void setchopin_value(String chopin_value) {
        this.chopin_value = chopin_value;
    }

    public boolean getdebit_card() {
        return debit_card;
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive field, so a null argument throws a
     * NullPointerException; the issue number and start date setters behave the same way.
     */
    public void setdebit_card(Boolean debit_card) {
        this.debit_card = debit_card;
    }

    public boolean getissue_number() {
        return issue_number;
    }

    public void setissue_number(Boolean issue_number) {
        this.issue_number = issue_number;
    }

    public boolean getstart_date() {
        return start_date;
    }

    public void setstart_date(Boolean start_date) {
        this.start_date = start_date;
    }

    public ArrayList<Integer> getpan_length_array() {
        return pan_length_array;
    }

    public void setpan_length_array(ArrayList<Integer> pan_length_array) {
        this.pan_length_array = pan_length_array;
    }

    @Override
    public String toString() {
        return getcard_name();
    }

    /**
     * True only when chopin_value is exactly MAESTRO and the name is MAESTRO in any case. For
     * example, name "Maestro" with value "MAESTRO" matches, but value "maestro" does not.
     */
    public boolean isMaestroCard() {
        return getchopin_value().equals(MAESTRO) && getcard_name().equalsIgnoreCase(MAESTRO);
    }

    /**
     * Orders by display name without regard to case, so "visa" and "VISA" compare equal;
     * Collections.sort in CardTypesAllowed.allowedCards relies on this ordering.
     */
    @Override
    public int compareTo(CardType other) {
    	return this.toString().compareToIgnoreCase(other.toString());
    }
    
	public boolean isDebitCard() {
		return getdebit_card();
	}
}
