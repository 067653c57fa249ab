/*
 * Exposes the name and number of one account as strings.
 */
package com.priverix.macman.sdk.model.interfaces;

public interface AccountInfoExtendedV6 {

   String getAccountName();
   String getAccountNumber();
}
