/*
 * Mutable card record holding serial, cardPan and status strings. Each setter replaces one field,
 * and the matching getter returns it unchanged.
 */
package com.priverix.macman.sdk.impl.model;

import com.priverix.macman.sdk.model.CardInfo;

public class CardInfoImpl implements CardInfo {
  private String cardSerial;
  private String cardPan;
  private String status;

@Override
public String getCardSerial() {
	return cardSerial;
}

public void setCardSerial(String cardSerial) {
	this.cardSerial = cardSerial;
}

@Override
public String getCardPan() {
	return cardPan;
}

public void setCardPan(String cardPan) {
	this.cardPan = cardPan;
}

@Override
public String getStatus() {
	return status;
}

public void setStatus(String status) {
	this.status = status;
}
    
}
