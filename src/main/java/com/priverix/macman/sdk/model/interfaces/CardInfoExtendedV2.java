/*
 * Exposes a card's PAN and status, both as plain strings.
 */
package com.priverix.macman.sdk.model.interfaces;

public interface CardInfoExtendedV2 {

    String getCardPan();
    String getStatus();
}
