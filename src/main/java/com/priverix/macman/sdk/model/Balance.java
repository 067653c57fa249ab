/*
 * Read-only balance record: several Money amounts plus currency, status and code strings.
 * CustomObjectMapper reads it as BalanceImpl.
 */
package com.priverix.macman.sdk.model;

public interface Balance {

    Money getAvailableToSpend();

    Money getClearedBalance();

    Money getBalance1();

    Money getBalance2();

    Money getBalance3();

    Money getBalance4();

    Money getBalance5();

    Money getBalance6();

    Money getMaxBalance();

    String getCurrency();

    String getStatus();

    String getCode();

}
