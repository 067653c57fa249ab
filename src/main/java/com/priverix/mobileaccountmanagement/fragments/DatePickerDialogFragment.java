package com.priverix.mobileaccountmanagement.fragments;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.priverix.mobileaccountmanagement.R;

import java.util.Calendar;

/**
 * Provide an expiry month/year picker dialog
 */
public class DatePickerDialogFragment extends DialogFragment {

  /**
   * Modes for setTypeAndTitle. HISTORIC caps the picker at now and FUTURISTIC starts it at today.
   * NORMAL, and any unknown value, sets no limit.
   */
  private static final int NORMAL = 0;
  private static final int HISTORIC = 1;
  private static final int FUTURISTIC = 2;

  private View dialogView;
  private DatePicker datePicker;
  private Button buttonSet;
  private Button buttonCancel;
  private DatePickerDialog.OnDateSetListener dateSetListener;
  private int type = NORMAL;
  private String customTitle;
  /**
   * -1 means setDate was not called, so the picker keeps its own default date.
   */
  private int currentYear = -1;
  private int currentMonth = -1;

  public DatePickerDialogFragment() {
    setStyle(DialogFragment.STYLE_NORMAL, R.style.DatePickerTheme);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    dialogView=inflater.inflate(R.layout.date_picker_dialog_fragment,container);
    datePicker = (DatePicker) dialogView.findViewById(R.id.expiryDatePicker);
    if (currentYear != -1) {
      // we know what date to show.
      datePicker.updateDate(currentYear, currentMonth, 1);
    }
    datePicker.setCalendarViewShown(false);
    // Must run after datePicker is found, because initialise uses it and the dialog.
    initialise(type);

    buttonSet= (Button)dialogView.findViewById(R.id.buttonSet);
    buttonSet.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (dateSetListener!=null) {
          // The DatePicker argument is null, so listeners must use only the year, month and day
          // values.
          dateSetListener.onDateSet(null, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        }
        dismiss();
      }
    });

    buttonCancel = (Button) dialogView.findViewById(R.id.buttonCancel);
    buttonCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    return dialogView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, null);
    // Only the Set and Cancel buttons close the dialog. Touching outside it does nothing.
    getDialog().setCanceledOnTouchOutside(false);
  }

  /**
   * Initialised with a type
   *
   * @param type The type Historic, Futuristic, or Normal
   */
  public void initialise(int type) {
    switch (type) {
      case HISTORIC:
        // The maximum is the current moment, so today can be picked but later days cannot.
        datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
        break;
      case FUTURISTIC:
        Calendar today = Calendar.getInstance();
        // Only the hour is reset and minutes and seconds stay, but the minimum still falls on
        // today. At 14:25:10 it becomes 00:25:10 today.
        today.set(Calendar.HOUR_OF_DAY, 0);
        datePicker.setMinDate(today.getTimeInMillis());
        break;
      case NORMAL:
      default: // do nothing
        break;
    }

    // The title is null when setTypeAndTitle was not called.
    getDialog().setTitle(customTitle);
    try {
      // hide the view after the dialog title
      View dateDivider = ((ViewGroup) ((TextView) getDialog().getWindow().getDecorView().findViewById(android.R.id.title)).getParent()).getChildAt(1);
      dateDivider.setVisibility(View.GONE);
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }

  /**
   * Set the picker type and the dialog title.
   * @param type The type Historic, Futuristic, or Normal
   * @param customTitle The dialog title
   */
  public void setTypeAndTitle(int type, String customTitle) {
    // Takes effect only if called before the view is created, because onCreateView applies it.
    this.type = type;
    this.customTitle = customTitle;
  }

  /**
   * Sets the on date selected listener to be called upon setting a date
   * on this dialog.
   * @param dateSetListener The listener to fire
   */
  public void setListener(DatePickerDialog.OnDateSetListener dateSetListener) {
    this.dateSetListener = dateSetListener;
  }

  /**
   * Set the date that we need to initially show for this picker
   *
   * @param currentYear  year i.e 2017
   * @param currentMonth Month as taken by DatePicker.updateDate (zero-based)
   */
  public void setDate(int currentYear, int currentMonth) {
    // Like setTypeAndTitle, this must be called before the view is created.
    this.currentYear = currentYear;
    this.currentMonth = currentMonth;
  }
}
