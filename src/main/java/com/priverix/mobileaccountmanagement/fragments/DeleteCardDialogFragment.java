/*
 * Asks the user to confirm deleting a card, showing its nickname and a masked card number.
 * newInstance packs the nickname, PAN and title into arguments; onCreate turns them into formatted
 * messages, and onCreateView binds them to the yes/no layout. A yes tap reports RESULT_OK with the
 * nickname to the target fragment, and each dismissal notifies the optional dismiss listener.
 */
package com.priverix.mobileaccountmanagement.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.customcontrols.CardNumberInformationField;

public class DeleteCardDialogFragment extends YesNoDialogFragment {

  public interface MessageDialogDismissListener {
    public void dialogClosed();
  }
  private TextView messageView;
  private TextView panMessageView;
  String message;
  private String panMessage;
  private String nickName;
  private String cardPan;

  String dialogTitle;

  /**
   * Set through setDismissListener; it is not saved in the arguments, so it is lost if the
   * fragment is recreated.
   */
  MessageDialogDismissListener listener;

  /**
   * Note - Use newInstance to create one of these dialogs rather than instantiating it normally for proper use.
   */
  public DeleteCardDialogFragment() {
    setStyle(STYLE_NORMAL, R.style.DialogTheme);
  }

  /**
   * Arguments survive fragment recreation, which is why the values go in the bundle rather than in
   * fields.
   */
  public static DeleteCardDialogFragment newInstance(String nickName, String cardPan, String dialogTitle) {
    DeleteCardDialogFragment fragment = new DeleteCardDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putString("nickName", nickName);
    bundle.putString("cardPan", cardPan);
    bundle.putString("dialogTitle", dialogTitle );
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    nickName = getArguments().getString("nickName");
    cardPan = getArguments().getString("cardPan");
    message = String.format(getString(R.string.delete_card_confirmation), nickName);
    // Only the masked form of the PAN is placed in the message text.
    panMessage = String.format(getString(R.string.delete_card_confirmation_pan), CardNumberInformationField.maskCardPan(cardPan));
    dialogTitle = getArguments().getString("dialogTitle");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // attachToRoot is false so the dialog framework adds the view itself.
    View view = inflater.inflate(R.layout.yes_no_popup, container, false);

    messageView = (TextView) view.findViewById(R.id.message);
    messageView.setText(message);


    panMessageView = (TextView) view.findViewById(R.id.extra_message);
    panMessageView.setText(panMessage);
    // An empty PAN hides the extra line instead of showing an empty masked number.
    panMessageView.setVisibility(cardPan.length()==0 ? View.GONE : View.VISIBLE);

    getDialog().setTitle(dialogTitle);

    Button yesButton = (Button)view.findViewById(R.id.yes_button);
    yesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("nickName", nickName);
        // The caller must set a target fragment with setTargetFragment, and it reads the nickname
        // from the intent extras.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
      }
    });

    Button noButton = (Button)view.findViewById(R.id.no_button);
    noButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });

    return view;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // The listener is optional; it runs before the superclass dismissal handling.
    if(listener != null) {
      listener.dialogClosed();
    }
    super.onDismiss(dialog);
  }

  public void setDismissListener(MessageDialogDismissListener dialogDismissListener) {
    this.listener = dialogDismissListener;
  }
}
