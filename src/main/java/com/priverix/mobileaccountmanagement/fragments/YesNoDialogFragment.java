/*
 * Shows a yes/no dialog with a title and message, reports the tapped button to a listener and then
 * dismisses itself. A newInstance method stores the title and message as arguments, onCreate reads
 * them back, and onCreateView puts them on the layout and on the dialog.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.R;

public class YesNoDialogFragment extends DialogFragment {

	private TextView messageView;
	String message;
    String dialogTitle;


    /**
     * Uses the normal dialog frame with DialogTheme for every instance, including those made
     * through newInstance.
     */
    public YesNoDialogFragment() {
        // Empty constructor required for DialogFragment
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
    }

	public static YesNoDialogFragment newInstance(String message, String title) {
		YesNoDialogFragment yesNoFrag = new YesNoDialogFragment();

		Bundle args = new Bundle();
		args.putString("dialogTitle", title);
		args.putString("dialogMessage", message);
		yesNoFrag.setArguments(args);

		return yesNoFrag;
	}

    public static YesNoDialogFragment newInstance(String message,String yesNo, String title) {
        YesNoDialogFragment yesNoFrag = new YesNoDialogFragment();

        Bundle args = new Bundle();
        args.putString("dialogTitle", title);
        args.putString("dialogMessage", message);
        yesNoFrag.setArguments(args);

        return yesNoFrag;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is null unless the arguments were set, so the fragment must be built
		// through a newInstance method.
		dialogTitle = getArguments().getString("dialogTitle");
		message = getArguments().getString("dialogMessage");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.yes_no_popup, container, false);
		messageView = (TextView) view.findViewById(R.id.message);
		messageView.setText(message);
        getDialog().setTitle(dialogTitle);
        Button yesButton = (Button) view.findViewById(R.id.yes_button);
		yesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener must be set through setuserSelectionListener before either button
				// is tapped, since both handlers call it without a null check.
				listener.selectedResponse(true);
                dismiss();
            }
		});
        Button noButton = (Button) view.findViewById(R.id.no_button);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.selectedResponse(false);
                dismiss();
            }
		});
		return view;
	}

	UserSelectionListener listener;

	public void setuserSelectionListener(UserSelectionListener listener) {
		this.listener = listener;
	}

	public interface UserSelectionListener {
		public void selectedResponse(boolean isYesSelected);
	}

}
