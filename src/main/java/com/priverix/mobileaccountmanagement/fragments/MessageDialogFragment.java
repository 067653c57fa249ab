/*
 * Shows a titled message with one button that closes the dialog, and notifies an optional listener
 * on any dismissal. newInstance puts the message and title in the arguments Bundle, onCreate reads
 * them back into fields, and onCreateView puts them on screen and sets the dialog title.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.R;

/**
 * Simply displays a message.
 */
public class MessageDialogFragment extends DialogFragment {

    // the text message to display
    String message;
    // dialogTitle at top of dialog
    String dialogTitle;
    // the text message display
    private TextView messageView;
    // listens for dialog being dismissed
    MessageDialogDismissListener listener;

    {
        // The style is set in the instance initializer so it is in place before the dialog is
        // created.
        setStyle(STYLE_NORMAL, R.style.DialogTheme);
    }

    public static MessageDialogFragment newInstance(String message, String dialogTitle) {
    	MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("dialogTitle", dialogTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
        dialogTitle = getArguments().getString("dialogTitle");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.message_popup, container, false);

        messageView = (TextView) v.findViewById(R.id.message);
        messageView.setText(message);

        // show the dialog title
        getDialog().setTitle(dialogTitle);

        // The button only dismisses, which runs onDismiss and its listener.
        Button ok = (Button) v.findViewById(R.id.continue_button);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return v;
    }
    
    @Override
    public void onDismiss (DialogInterface dialog) {
        // onDismiss runs for every dismissal, including the button and any other close, so the
        // listener fires in each case if one is set.
        if (listener != null) {
        	listener.dialogClosed();
        }
    	super.onDismiss(dialog);
    }
    
    /**
     * The listener is kept only in a field, not in the arguments, so it must be set on each
     * instance before the dialog is dismissed.
     */
    public void setDismissListener(MessageDialogDismissListener listener) {
    	this.listener = listener;
    }

    /**
     * Listener interface which user can use to be notified when dialog is closed.
     */
    public interface MessageDialogDismissListener {
        void dialogClosed();
    }
}
