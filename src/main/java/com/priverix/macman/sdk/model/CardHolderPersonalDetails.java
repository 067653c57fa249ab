/*
 * A cardholder record with getters only, so only a mapper reading it in sets its fields. One made
 * with new keeps every field null, including the nested Name. toString renders it through
 * CustomObjectMapper.
 */
package com.priverix.macman.sdk.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;

/**
 * The cardholder's reference and name, as the server holds them.
 */
public class CardHolderPersonalDetails {

    private String cardholderRef;
    private Name name;

    public String getCardholderRef() {
        return cardholderRef;
    }

    public Name getName() {
        return name;
    }

    /**
     * Static, so a Name can be created without an enclosing instance.
     */
    public static class Name {
        private String forename;
        private String surname;

        public String getForename() {
            return forename;
        }

        public String getSurname() {
            return surname;
        }
    }

    @Override
    @JsonIgnore(value = true)
    public String toString() {
        return CustomObjectMapper.toString(this);
    }
}
