/*
 * Result of an account-detail request, holding one container for each account returned.
 */
package com.priverix.macman.sdk.model.interfaces;

import com.priverix.macman.sdk.impl.model.AccountInfoContainerV6Impl;

import java.util.List;

public interface GetAccountDetailResultV6 {

   List<AccountInfoContainerV6Impl> getAccounts();
}
