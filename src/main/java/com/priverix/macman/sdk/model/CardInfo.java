/*
 * Minimal card record holding its pan, serial and status strings.
 */
package com.priverix.macman.sdk.model;

public interface CardInfo {

    String getCardPan();

    String getCardSerial();

    String getStatus();

    
}
