/*
 * Cardholder details holding only a name, built from a forename and surname at construction.
 */
package com.priverix.macman.sdk.impl.model;

import com.priverix.macman.sdk.model.CardholderDetails;

public class CardholderDetailsImpl implements CardholderDetails {

  private NameImpl name;

  public CardholderDetailsImpl(String forename, String surname) {
    this.name = new NameImpl(forename, surname);
  }

  @Override
  public NameImpl getName() {
    return name;
  }

  /**
   * A non-static inner class, so each NameImpl keeps a reference to its enclosing
   * CardholderDetailsImpl. Its firstname and lastname fields are read back through getForename and
   * getSurname.
   */
  public class NameImpl {
    private String firstname;
    private String lastname;

    public NameImpl(String firstname, String lastname) {
      this.firstname = firstname;
      this.lastname = lastname;
    }

    public String getForename() {
      return firstname;
    }

    public String getSurname() {
      return lastname;
    }
  }
}
