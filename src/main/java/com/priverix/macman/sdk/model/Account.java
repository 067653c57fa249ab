/*
 * Exposes an account's card records as a list of CardInfoImpl objects.
 */
package com.priverix.macman.sdk.model;

import com.priverix.macman.sdk.impl.model.CardInfoImpl;

import java.util.List;

public interface Account {
    List<CardInfoImpl> getCardInfo();
}
