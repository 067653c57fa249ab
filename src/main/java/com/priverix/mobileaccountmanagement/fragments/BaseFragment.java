/*
 * Shared base for the home screen fragments: it tracks the attached HomeActivity, routes SDK
 * errors to a text view, and forwards progress, dialog and sign-in requests to that activity.
 * onAttach stores the activity as parent and onDetach clears it, so error callbacks that arrive
 * after detaching stop early. Subclasses must set errorMessage before any error is shown, and
 * override refresh and onFragmentShow as needed.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.AuthenticationError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.SoftKeyPadUtilities;
import com.priverix.mobileaccountmanagement.activities.HomeActivity;
import com.priverix.mobileaccountmanagement.activities.MobileAccountManagementActivity;
import com.priverix.mobileaccountmanagement.application.AccountManager;
import com.priverix.mobileaccountmanagement.data.ApplicationProperties;
import com.priverix.mobileaccountmanagement.interfaces.FragmentStateNotifier;

public class BaseFragment extends Fragment implements AppClientErrorHandler, FragmentStateNotifier {
  /**
   * Status code compared in onAppClientError; an authentication error with 403 opens the passcode
   * dialog as well as showing text.
   */
  protected static final int BAD_PASSCODE = 403;

  protected HomeActivity parent;
  private int tabTitleId;

  public int getTabTitleId() {
    return tabTitleId;
  }

  protected void setTabTitleId(int tabTitleId) {
    this.tabTitleId = tabTitleId;
  }

  protected TextView errorMessage;

  public HomeActivity getParent() {
    return parent;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // turn off screenshots if we need to.
    if(getApplicationProperties().disable_screen_shots) {
      // Setting FLAG_SECURE on the activity window blocks screenshots; the flag is not cleared
      // here, so it outlasts this fragment.
      getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  protected ApplicationProperties getApplicationProperties() {
    // Casts the Application to AccountManager, so the app must use that class as its application.
    return ((AccountManager)getActivity().getApplication()).getApplicationProperties();
  }

  @Override
  public void onAppClientError(AppClientError error) {

    // Logging happens before the parent check, so errors are recorded even for detached fragments.
    if(error instanceof SystemError) {
      Crashlytics.logException(((SystemError)error).getThrowable());
    } else if (error instanceof ServerError) {
      Crashlytics.log(((ServerError) error).getServerErrorDetail());
    }

    // Some fragments can get called back after they have detached from the parent activity.
    // If they are that far gone then do not do anything more with them.
    if (null == parent) { return; }

    showProgressIndicator(false);

    // Default text; an authentication error keeps it, so with a 403 the passcode dialog opens and
    // the generic failure text is still shown.
    String errorText = getString(R.string.failed_to_get_data);

    switch (error.getType()) {
      case AUTHENTICATION:
        if (((AuthenticationError) error).getStatusCode() == BAD_PASSCODE) {
          getParent().showPasscodeDialog();
        }
        break;
      case SYSTEM:
        errorText = getString(R.string.unable_to_complete_server_request);
        break;
      case SERVER:
        //use the server error text.
        errorText = ((ServerError) error).getServerMessage();
        break;
      default:
        errorText = getString(R.string.failed_to_get_data);
        break;
    }

    // A server error may carry no message; in that case fall back to the generic failure text.
    if (errorText == null) {
      errorText = getString(R.string.failed_to_get_data);
    }

    showError(errorText);
  }

  protected void displaySignInActivity() {
    getParent().unregisterPasscodeListenersAndCloseDialog();
    getParent().displaySignInActivityWhenPasscodeIsBlocked();
  }

  protected void showError (String text) {
    // Empty text hides the view entirely, which is how clearError works.
    errorMessage.setVisibility(text.length()==0 ? View.GONE : View.VISIBLE);
    errorMessage.setText(text);
  }

  protected void clearError() {
    showError("");
  }

  protected boolean isPasscodeDialogVisible() {
    return getParent().passcodeDialog != null;
  }

  /**
   * Show or hide the activity's progress indicator.
   * @param show to display the progress indicator
   */
  protected void showProgressIndicator(boolean show) {
    // Only activities of this type have a progress indicator; for any other activity the call does
    // nothing.
    if (getActivity() instanceof MobileAccountManagementActivity) {
      ((MobileAccountManagementActivity) getActivity()).showProgressIndicator(show);
    }
  }

  protected void showMessageDialog(String title, String message) {
    getParent().showMessageDialog(title, message);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    parent = null;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The cast throws ClassCastException if the fragment is attached to any activity other than
    // HomeActivity.
    parent = (HomeActivity)activity;
  }

  /**
   * To be implemented by sub classes to provide meaningful refresh capabilities.
   */
  @Override
  public void refresh() {}

  @Override
  public void onFragmentShow() {}

  @Override
  public void onFragmentHide() {
    // hide keypad
    View view = getParent().getCurrentFocus();
    // Only hide the keypad when some view in the parent has focus.
    if (view != null) {
      SoftKeyPadUtilities.hideKeypad(getParent(), view);
    }
  }
}
