/*
 * Read-only view of one account's data from the SDK: the account record, its cards and its
 * per-product balances, each given as a concrete implementation type.
 */
package com.priverix.macman.sdk.model.interfaces;

import com.priverix.macman.sdk.impl.model.AccountInfoExtendedV6Impl;
import com.priverix.macman.sdk.impl.model.BalanceImpl;
import com.priverix.macman.sdk.impl.model.CardInfoExtendedV2Impl;

import java.util.List;

public interface AccountInfoContainerV6 {

    AccountInfoExtendedV6Impl getAccountInfo();
    List<CardInfoExtendedV2Impl> getCardInfo();
    List<BalanceImpl> getProductBalances();
}
