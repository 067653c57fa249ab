/*
 * A GL entry with an amount string and a code: the code's first letter picks a currency, and the
 * remainder can mark the entry as a fee.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.model.GLItem;

import java.util.Arrays;
import java.util.List;

public class GLItemImpl implements GLItem {
  private String amount;
  private String glCode;

  /**
   * The getter and setter both map to the JSON key GLCode rather than glCode.
   */
  @Override
  @JsonProperty(value = "GLCode")
  public String getGlCode() {
    return glCode;
  }

  @JsonProperty(value = "GLCode")
  public void setGlCode(String glCode) {
    this.glCode = glCode;
  }

  @Override
  public String getAmount() {
    return amount;
  }

  public void setAmount(String amount) {
    this.amount = amount;
  }

  /**
   * Looks up the code's first letter in CurrencyCode. For example, glCode GREFC gives G and so
   * GBP. A letter outside the enum makes valueOf throw IllegalArgumentException.
   */
  @Override
  @JsonIgnore(value = true)
  public String currencyCode() {
    return CurrencyCode.valueOf(glCode.substring(0, 1)).toString();
  }

  /**
   * Drops the first letter and checks the rest against the fee code list. For example, GREFC gives
   * REFC and so true, while a null code gives false.
   */
  @Override
  @JsonIgnore(value = true)
  public boolean isAFee() {
    List<String> feeCodes = Arrays.asList("REFC", "FTFC", "WAFC", "WAPC", "FXFC",
        "FXWC", "UKWC", "TPWC", "RDFC", "RFPC", "UKRC", "RDXC", "CNPC", 
        "RCBC", "MCRC", "RFFC", "RFXC", "TPPC", "REAC", "TPFC", "LEBC", 
        "ZEDC", "BARC", "BADC", "RDMM");
    if (glCode != null && feeCodes.contains(glCode.substring(1)))
      return true;
    return false;
  }

  /**
   * List of currency codes 
   */
  private enum CurrencyCode {
    A("AUD"), B("BGN"), C("CAD"), R("CZK"), K("DKK"), Y("EGP"), E("EUR"), G("GBP"), H("HUF"), M("MXN"), N("NOK"), D("NZD"), P("PLN"), W("PTS"), L("RON"), S("SEK"), T("THB"), F("TRY"), U("USD"), Z("ZAR")
    ;

    private String currencycode;

    private CurrencyCode(String currencycode) {
      this.currencycode = currencycode;
    }
    @Override
    public String toString() {
      return currencycode;
    }
  }
}
