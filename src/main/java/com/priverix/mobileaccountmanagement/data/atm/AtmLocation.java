package com.priverix.mobileaccountmanagement.data.atm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Maps the "Location" object. Point gives the coordinates for Atm.getPosition and LocationType
 * gives the value for Atm.getAtmType, so each must be present for those calls.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AtmLocation {

  @JsonProperty("Name")
  private String name;
  @JsonProperty("Address")
  private AtmAddress address;
  @JsonProperty("Point")
  private AtmPoint atmLatLong;
  @JsonProperty("LocationType")
  private AtmType atmType;

  /**
   * @return The name of this atm.
   */
  public String getName() {
    return name;
  }

  /**
   * @return The address of this atm.
   */
  public AtmAddress getAddress() {
    return address;
  }

  /**
   * @return The lat/long location of this atm.
   */
  public AtmPoint getAtmLatLong() {
    return atmLatLong;
  }

  /**
   * @return The type of this atm.
   */
  public AtmType getAtmType() {
    return atmType;
  }
}
