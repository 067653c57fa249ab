/*
 * Reads the capitalised Latitude and Longitude keys into doubles. Unknown keys are skipped, and a
 * missing key leaves its coordinate at 0.0.
 */
package com.priverix.mobileaccountmanagement.data.atm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Maps the "Point" object: an ATM's coordinates.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AtmPoint {

  @JsonProperty("Latitude")
  private double latitude;
  @JsonProperty("Longitude")
  private double longitude;

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }
}
