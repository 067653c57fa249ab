/*
 * Dialog about the network connection that cannot be closed by touching outside it. "Yes" opens
 * the Wi-Fi settings screen and dismisses; "No" deletes the app cache, dismisses, and when the
 * "clear_backstack" argument is true also stops the idle timer and clears the task stack.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.Utilities.FileUtilities;
import com.priverix.mobileaccountmanagement.Utilities.TaskStackManager;

public class NetworkStatusDialogFragment extends DialogFragment {

	private Button yesButton;
	private Button noButton;
	private boolean clearBackstackOnDismiss;
	private View view;

	public NetworkStatusDialogFragment() {
		setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set before the dialog is created; a missing key reads as false, so the
		// stack is kept.
		clearBackstackOnDismiss = getArguments().getBoolean("clear_backstack");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.network_status_dialog_popup, container);
		getDialog().setTitle(R.string.network_status_dialog_title);

		yesButton = (Button) view.findViewById(R.id.button_ok);
		noButton = (Button) view.findViewById(R.id.button_no);

		yesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchAndroidSettings();
			}
		});

		noButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		getDialog().setCanceledOnTouchOutside(false);

		return view;
	}

	/**
	 * The cache is deleted before dismissing, and the stack is cleared only after the dialog is
	 * gone.
	 */
	public void finish() {
        FileUtilities.deleteCache(getActivity());
		dismiss();
		if (clearBackstackOnDismiss) {
			TaskStackManager.instance().killIdleTimerAndClearStack();
		}
	}

	/**
	 * Dismisses right after starting settings, so the dialog is not shown again on return.
	 */
	public void launchAndroidSettings() {
		Intent settings = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(settings);
		dismiss();
	}

}
