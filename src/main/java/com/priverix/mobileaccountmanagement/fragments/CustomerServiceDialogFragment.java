/*
 * Shows a dialog with the customer service phone number and email. Both values come from the
 * application properties held by the AccountManager application, so the text follows app
 * configuration rather than the layout.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.application.AccountManager;
import com.priverix.mobileaccountmanagement.data.ApplicationProperties;

/**
 * Dialog that shows the customer service dialog.
 */
public class CustomerServiceDialogFragment extends DialogFragment {

  private View view;

  public CustomerServiceDialogFragment() {
    setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.customer_services_dialog_popup, container);
    getDialog().setTitle(R.string.customer_services_dialog_title);

    // Casting to AccountManager requires the fragment to be attached to an activity of this app;
    // both fields are read from this one properties object.
    ApplicationProperties properties = ((AccountManager) getActivity().getApplication()).getApplicationProperties();

    ((TextView) view.findViewById(R.id.customer_services_phone)).setText(properties.customerServicesNumber);
    ((TextView)view.findViewById(R.id.customer_services_email)).setText(properties.customerServicesEmail);

    return view;
  }

}
