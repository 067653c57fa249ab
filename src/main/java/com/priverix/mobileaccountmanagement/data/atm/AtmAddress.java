package com.priverix.mobileaccountmanagement.data.atm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Maps the "Address" object. If Line1 or City is absent, that getter returns null.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AtmAddress {

  @JsonProperty("Line1")
  private String line1;
  @JsonProperty("City")
  private String city;

  /**
   * @return The line one of the atm address.
   */
  public String getLine1() {
    return line1;
  }

  /**
   * @return The atm city.
   */
  public String getCity() {
    return city;
  }
}
