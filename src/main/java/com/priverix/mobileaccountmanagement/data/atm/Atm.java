package com.priverix.mobileaccountmanagement.data.atm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Unknown JSON keys are skipped, so extra fields in the feed do not stop this object from being
 * read.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class Atm implements ClusterItem {

  private static final int CHIP_READER_ENABLED = 1;
  private static final String YES = "YES";
  private static final String NO_FEE = "NO_FEE";
  private static final String ALWAYS_AVAILABLE = "ALWAYS_AVAILABLE";

  @JsonProperty("Location")
  private AtmLocation atmLocation;

  @JsonProperty("HandicapAccessible")
  private String wheelchairAccessible;
  @JsonProperty("AccessFees")
  private String accessFees;
  @JsonProperty("Availability")
  private String availability;
  @JsonProperty("SupportEMV")
  private int supportEMV;

  public AtmLocation getAtmLocation() {
    return atmLocation;
  }

  /**
   * Builds a new LatLng on every call from the nested Point. Location and Point must both be
   * present.
   */
  @Override
  public LatLng getPosition() {
    return new LatLng(getAtmLocation().getAtmLatLong().getLatitude(),
        getAtmLocation().getAtmLatLong().getLongitude());
  }

  /**
   * @return true if atm is wheelchair accessible.
   */
  public boolean getIsWheelchairAccessible() {
    // The match ignores case, so "yes" also counts. HandicapAccessible must be present in the
    // JSON.
    return wheelchairAccessible.equalsIgnoreCase(YES);
  }

  /**
   * @return true if atm is free to use.
   */
  public boolean getIsFreeToUse() {
    return accessFees.equalsIgnoreCase(NO_FEE);
  }

  /**
   * @return true if atm is always available.
   */
  public boolean getIs24Hours() {
    return availability.equalsIgnoreCase(ALWAYS_AVAILABLE);
  }

  /**
   * @return true if atm has a chip reader enabled.
   */
  public boolean getIsChipReaderEnabled() {
    // Only the value 1 means enabled. Any other number counts as no chip reader, including 0 when
    // SupportEMV is absent from the JSON.
    return supportEMV == CHIP_READER_ENABLED;
  }

  /**
   * @return The type of atm.
   */
  public String getAtmType() {
    return atmLocation.getAtmType().getType();
  }
}
