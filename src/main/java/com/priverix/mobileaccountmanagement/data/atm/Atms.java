/*
 * Wraps the array of ATMs bound from the JSON "Atm" key, ignoring any other keys.
 */
package com.priverix.mobileaccountmanagement.data.atm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Atms {

  @JsonProperty("Atm")
  private Atm[] atms;

  public Atm[] getAtms() {
    return atms;
  }
}
