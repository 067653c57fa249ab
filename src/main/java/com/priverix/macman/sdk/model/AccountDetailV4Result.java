/*
 * Result holding a list of accounts; JsonProperty binds the getter to the JSON key accounts.
 */
package com.priverix.macman.sdk.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.impl.model.AccountImpl;

import java.util.List;

public interface AccountDetailV4Result {

    @JsonProperty("accounts")
    List<AccountImpl> getAccounts();

}
