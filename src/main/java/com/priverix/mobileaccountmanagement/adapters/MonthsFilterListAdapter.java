/*
 * Fills a spinner with a summary entry followed by the current month and the five before it,
 * newest first, and maps a selected position back to a month number. The months are computed once
 * in the constructor from today's date; each entry pairs a localised month name with a 1-based
 * month number, while the summary entry has 0.
 */
package com.priverix.mobileaccountmanagement.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.priverix.mobileaccountmanagement.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MonthsFilterListAdapter extends ArrayAdapter<String> {
  private ArrayList<Month> mList = new ArrayList<>();
  private int sixMonthsEarlier;
  private int todaysMonth;

  private class Month {
    private String name;
    private int index;

    Month(String name, int index) {
      this.name = name;
      this.index = index;
    }

    @Override
    public String toString() {
      return this.name;
    }

    public int ordinal() {
      return this.index;
    }
  }

  public MonthsFilterListAdapter(Context context) {
    super(context, R.layout.spinner_item_layout);
    this.setDropDownViewResource(R.layout.spinner_dropdown_item_layout);
    getMonthBounds();

    this.mList.add(new Month(context.getString(R.string.last_six_months), 0));
    // i is a 1-based month number counting down from this month to January; the size check stops
    // at seven entries, the summary plus six months.
    for (int i = todaysMonth + 1; i > 0; --i) {
      if (this.isWithinSixMonths(i)) {
        this.mList.add(
            new Month(this.getMonthName(i - 1), i));
      }
      if (this.mList.size() > 6) {
        break;
      }
    }
    // Early in the year the six months reach into the previous year, so counting continues down
    // from December. For example, in March (todaysMonth 2) the first loop adds March, February,
    // January and this loop adds December, November, October.
    if (todaysMonth < 6 && this.mList.size() < 7) {
      for (int i = 12; i > todaysMonth + 1; --i) {

        if (this.isWithinSixMonths(i)) {
          this.mList.add(
              new Month(this.getMonthName(i - 1), i));

        }
        if (this.mList.size() > 6) {
          break;
        }
      }
    }
  }

  @Override
  public int getCount() {
    return this.mList.size();
  }

  @Override
  public String getItem(int position) {
    return this.mList.get(position).toString();
  }

  /**
   * Calendar.MONTH is 0-based, which is why callers pass i - 1. The day is set to the 1st first,
   * so that the 31st does not roll a shorter month over into the next.
   */
  private String getMonthName(int month) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.MONTH, month);
    return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
  }

  private void getMonthBounds() {
    todaysMonth = Calendar.getInstance().get(Calendar.MONTH);
    sixMonthsEarlier = todaysMonth - 6;
  }

  private boolean isWithinSixMonths(int monthIndex) {
    if (monthIndex == 0) {
      return true;
    }

    if (todaysMonth < 6) {
      if (!((monthIndex > sixMonthsEarlier + 1) || (monthIndex <= todaysMonth + 1))) {
        return false;
      }
    } else if (!((monthIndex > sixMonthsEarlier + 1) && (monthIndex <= todaysMonth + 1))) {
      return false;
    }

    return true;
  }

  public int getSelectedMonthOrdinal(int position) {
    // Position 0 stays 0 for the summary entry; any other position yields its 1-based month
    // number, which carries no year.
    return position > 0 ? mList.get(position).ordinal() : position;
  }

}
