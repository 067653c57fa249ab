/*
 * Immutable pair of pan and serial. toString returns only the pan, so printing a Card shows that
 * value alone.
 */
package com.priverix.macman.sdk.model;

public class Card {
    private String pan;
    private String serial;

    public Card(String pan, String serial) {
        this.pan = pan;
        this.serial = serial;
    }

    public String getPan() {
        return pan;
    }

    public String getSerial() {
        return serial;
    }

    @Override
    public String toString() {
        return pan;
    }
}
