/*
 * Holds the location type read from the JSON "Type" key; Jackson skips any other keys during
 * binding.
 */
package com.priverix.mobileaccountmanagement.data.atm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AtmType {

  @JsonProperty("Type")
  private String type;

  /**
   * @return The atm type.
   */
  public String getType() {
    return type;
  }
}
