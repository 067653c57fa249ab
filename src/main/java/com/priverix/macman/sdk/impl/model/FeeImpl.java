/*
 * One fee with a category, an optional fixed money amount and a percentage value.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.Fee;
import com.priverix.macman.sdk.model.Money;

public final class FeeImpl implements Fee {

  /**
   * Both the field and the getter carry feeCategory, so getCategory maps to that key instead of
   * producing a separate category key.
   */
  @JsonProperty("feeCategory")
  private String feeCategory;
  private MoneyImpl fixedFeeValue;
  /**
   * A primitive float, so a missing value reads as 0.0 rather than null.
   */
  private float percentageFeeValue;

  @Override
  @JsonProperty("feeCategory")
  public String getCategory() {
    return feeCategory;
  }

  @Override
  public Money getFixedFeeValue() {
    return fixedFeeValue;
  }

  @Override
  public float getPercentageFeeValue() {
    return percentageFeeValue;
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }

}
