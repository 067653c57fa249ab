/*
 * Parameters for creating a card: its type and an optional memorable date, which is null when the
 * one-argument constructor is used.
 */
package com.priverix.macman.sdk.model;

public final class CardParameters {

    private CardType type;
    private String memorableDate;

    public enum CardType {
        /**
         * Each constant carries a one-letter code that toString returns.
         */
        VIRTUAL_CARD("V"),
        REFUND_CARD("R");
        private String cardType;
        private CardType(String val) {
            cardType = val;
        }

        /**
         * Gives V or R, not the constant name; name() still returns VIRTUAL_CARD or REFUND_CARD.
         */
        public String toString() {
            return cardType;
        }
    }

    public CardParameters(final CardType type, final String memorableDate) {
        setType(type);
        this.memorableDate = memorableDate;
    }

    public CardParameters(final CardType type) {
        this(type, null);
    }

    public CardType getType() {
        return type;
    }

    public void setType(CardType type) {
        this.type = type;
    }

    public String getMemorableDate() {
        return memorableDate;
    }

    public void setMemorableDate(final String memorableDate) {
        this.memorableDate = memorableDate;
    }
}
