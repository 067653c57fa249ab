/*
 * List of fees read from the fees key, offered by index and by count.
 */
package com.priverix.macman.sdk.impl.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priverix.macman.sdk.impl.util.CustomObjectMapper;
import com.priverix.macman.sdk.model.Fee;
import com.priverix.macman.sdk.model.Fees;

import java.util.List;

public final class FeesImpl implements Fees {

  @JsonProperty("fees")
  private List<FeeImpl> fees;

  /**
   * Both helpers are ignored for JSON, so the output holds only fees and no numberOfFees entry.
   * They delegate to the list, and an out-of-range index throws IndexOutOfBoundsException.
   */
  @Override
  @JsonIgnore(value = true)
  public Fee getFeeAt(int index) {
    return fees.get(index);
  }

  @Override
  @JsonIgnore(value = true)
  public int getNumberOfFees() {
    return fees.size();
  }

  @Override
  @JsonIgnore(value = true)
  public String toString() {
    return CustomObjectMapper.toString(this);
  }
}
