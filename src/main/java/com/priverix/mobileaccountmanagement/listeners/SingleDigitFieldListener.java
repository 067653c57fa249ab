package com.priverix.mobileaccountmanagement.listeners;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.priverix.mobileaccountmanagement.Utilities.SoftKeyPadUtilities;

/**
 * Represents a listener for text fields where each EditText is a single digit
 * field, and focus is switched to the next field.
 */
public class SingleDigitFieldListener implements View.OnKeyListener, TextWatcher {
    /** The context which this listener runs in. */
    private final Context context;
    /** The field that is being listened to. */
    private final EditText field;
    /** The previous field to navigate to once the user deletes text. */
    private final View previousField;
    /** The field to navigate to once this field has been filled, or NULL. */
    private View nextField;
    /** If a numeric key press has been detected. */
    private boolean keyDownDetected = false;
    /** Whether the field was empty when the delete key went down. */
    private boolean wasEmptyOnKeyDown = false;

    /**
     * Constructs a new instance of this listener.
     *
     * @param context       The context in which the next field targets.
     * @param field         The field that is currently being listened to.
     * @param nextField     The next field to navigate to when this field is
     *                      completed, or NULL if there is no next field.
     * @param previousField The previous field in the chain.
     */
    public SingleDigitFieldListener(
            Context context,
            EditText field,
            View nextField,
            View previousField) {
        this.context = context;
        this.field = field;
        this.previousField = previousField;
        this.nextField = nextField;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean actionPerformed = false;

        // A numeric key-down means onKey moves focus on key-up, so afterTextChanged must not move
        // it as well.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                isNumericKey(keyCode)) {
            keyDownDetected = true;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_DEL) {
            // Emptiness is read at key-down, because by key-up the deletion may already have
            // emptied the field.
            wasEmptyOnKeyDown = field.getText().toString().length() == 0;
        }

        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if(!wasEmptyOnKeyDown) {
                    // A field that was empty is not cleared again; in both cases focus still moves
                    // back.
                    field.setText("");
                }

                if (previousField != null) {
                    actionPerformed = previousField.requestFocus(View.FOCUS_BACKWARD);
                }
            } else if (isNumericKey(keyCode) &&
                    isFieldFull(field.getEditableText())) {

                if (nextField != null) {
                    actionPerformed = nextField.requestFocus();
                }
            }

            // Reset on every key-up, so later text changes without key events count as
            // soft-keyboard input.
            keyDownDetected = false;
        }

        return actionPerformed;
    }

    /**
     * Returns whether the specified editable is full.
     *
     * @param editable  The editable to check.
     * @return True if it holds exactly one character; false otherwise.
     */
    private boolean isFieldFull(Editable editable) {
        // Longer pasted text is not full and does not advance focus.
        return (editable != null) && editable.length() == 1;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // This path handles input that arrived without a numeric key-down, such as soft-keyboard
        // entry.
        if (isFieldFull(editable) && !keyDownDetected) {
            if (nextField != null) {
                // Without touch-mode focusability, requestFocus fails while the device is in touch
                // mode.
                nextField.setFocusableInTouchMode(true);
                nextField.requestFocus(View.FOCUS_FORWARD);
            } else {

                // The last field clears focus and hides the keyboard. The cast requires the
                // context to be an Activity.
                field.clearFocus();
                ((Activity) context)
                        .getWindow()
                        .setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                SoftKeyPadUtilities.hideKeypad(context, field);
            }
        }
    }


    /**
     * Lets the field chain be wired after construction; null marks the last field.
     */
    public void setNextField(View nextField) {
        this.nextField = nextField;
    }
    /**
     * Returns whether the specified key press is a numeric key press.
     *
     * @param keyCode   The key press code.
     * @return True if numeric; false otherwise.
     */
    private boolean isNumericKey(int keyCode) {
        boolean result;

        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                result = true;
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
        // Do nothing.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing.
    }
}
