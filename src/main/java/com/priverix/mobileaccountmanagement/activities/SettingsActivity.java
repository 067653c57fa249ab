/*
 * Shows the settings options read from an XML resource in a list and launches the matching option
 * when a row is tapped. onCreate parses the options once into a field and gives that same list to
 * SettingsAdapter. launchSettingOption indexes the list by the clicked position, so rows and
 * options line up.
 */
package com.priverix.mobileaccountmanagement.activities;

import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.adapters.SettingsAdapter;
import com.priverix.mobileaccountmanagement.data.SettingsOptions;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class SettingsActivity extends MobileAccountManagementActivity {

  private List<SettingsOptions> options;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_activity);

    ListView settingsList = (ListView) findViewById(R.id.settingsList);
    settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SettingsActivity.this.launchSettingOption(position);
      }
    });

    options = loadOptionList();
    settingsList.setAdapter(new SettingsAdapter(getApplicationContext(), options));
  }

  /*
    ###########################################################################
    Private Methods
    ###########################################################################
     */

  /**
   * Parses the xml resource which contains all the available settings options
   * returning a list of available settings to be used. Notification options
   * are skipped.
   *
   * @return  The list of available options
   */
  private List<SettingsOptions> loadOptionList() {

    List<SettingsOptions> settingsOptions = new ArrayList<>();
    XmlResourceParser optionsXML;
    int eventType;

    optionsXML = getResources().getXml(R.xml.settings_options);

    try {
      // next() walks every parser event. The start and end tag of an option both have the name
      // option, but on an end tag getAttributeCount returns -1, so no attribute is read, key stays
      // null and the tag is skipped.
      eventType = optionsXML.next();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if ((optionsXML.getName() != null) && (optionsXML.getName().equals("option"))) {
          String key = null;
          String option = null;
          int attCount = optionsXML.getAttributeCount();
          for (int i = 0; i < attCount; i++) {
            String attName = optionsXML.getAttributeName(i);
            String attValue = optionsXML.getAttributeValue(i);
            if ((attName != null) && (attName.equals("key"))) {
              key = attValue;
            } else if ((attName != null) && (attName.equals("option"))) {
              option = attValue;
            }
          }
          // Options missing either the key or the option attribute, and notification keys, are
          // left out.
          if ((key != null) && (option != null) && !SettingsOptions.isNotificationKey(key)) {
            settingsOptions.add(new SettingsOptions(key, option));
          }
        }
        eventType = optionsXML.next();
      }
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
    optionsXML.close();
    return settingsOptions;
  }

  /**
   * Handles launching the option associated with the view clicked.
   *
   * @param position  The clicked item position in the list
   */
  private void launchSettingOption(int position) {
    // position is used directly as an index into options, the same list the adapter was given.
    SettingsOptions option = options.get(position);
    option.launchAssociatedActivity(SettingsActivity.this);
  }
}
