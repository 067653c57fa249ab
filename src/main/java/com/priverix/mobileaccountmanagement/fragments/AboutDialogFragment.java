/*
 * Shows a dialog with the installed app's version name and the SDK client's version string.
 * onCreateView inflates the layout into the view field first, because both helpers look up their
 * text views inside it, so they must run only after inflation.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.mobileaccountmanagement.R;

/**
 * Dialog that shows the about app dialog.
 */
public class AboutDialogFragment extends DialogFragment {

  private View view;

  public AboutDialogFragment() {
    setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.about_dialog_popup, container);
    getDialog().setTitle(R.string.about_dialog_title);

    showAppVersion();
    showSDKVersion();

    return view;
  }

  private void showAppVersion() {
    TextView version = (TextView) view.findViewById(R.id.app_version_text_view);
    try {
      // Flags of 0 ask the package manager for basic package info only, which is enough to read
      // versionName.
      PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
      String appVersion = pInfo.versionName;
      version.setText(appVersion);
    } catch (PackageManager.NameNotFoundException e) {
      // If the package lookup fails, the exception is only logged and the text view keeps whatever
      // the layout set.
      Crashlytics.logException(e);
    }
  }

  private void showSDKVersion() {
    MAMClient client = MAMClient.instance();
    String versionString = client.version();
    TextView version = (TextView) view.findViewById(R.id.sdk_version_text_view);
    version.setText(versionString);
  }
}
