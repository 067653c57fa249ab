/*
 * Exposes a cardholder's name as the nested CardholderDetailsImpl.NameImpl type.
 */
package com.priverix.macman.sdk.model;

import com.priverix.macman.sdk.impl.model.CardholderDetailsImpl;

public interface CardholderDetails {

    CardholderDetailsImpl.NameImpl getName();

}
