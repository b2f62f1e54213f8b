/*
 * Fills the main status screen for one chosen day: a themed status message, that day's formatted
 * date, and the previous and next period dates. The constructor binds the text views, loads short
 * day and month names, and hooks up a CycleDaysAdapter whose day callback is showDayOfCycle. It
 * then fills the period dates and shows the last chosen day. showDayOfCycle works on a rebased
 * copy of periodStates and records the day in a static field that all instances share.
 * openCalendar lays the calendar screen over the current one.
 */
package tz.co.ewallet.hedhi.period_status.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import kotlin.Unit;

import tz.co.ewallet.hedhi.CalendarFragment;
import tz.co.ewallet.hedhi.Hedhi;
import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.period_status.CycleDaysAdapter;
import tz.co.ewallet.hedhi.period_status.PeriodStates;

public class PeriodStateView {
  private TextView statusMessage;
  private TextView nextPeriodDate;
  private TextView prevPeriodDate;
  private TextView selectedDate;
  private TextView dayOfCycle;
  private TextView periodLength;
  private RecyclerView cycleDaysList;
  private Context context;
  private Resources resources;
  private PeriodStates periodStates;
  /**
   * Static, so the last picked day outlives each instance and a new screen reopens on it; it
   * starts at class-load time.
   */
  private static long date = System.currentTimeMillis();
  private String[] week;
  private String[] month;

  public PeriodStateView(View layout, PeriodStates periodStates) {
    this.periodStates = periodStates;
    context = layout.getContext();
    week = context.getResources().getStringArray(R.array.short_day);
    month = context.getResources().getStringArray(R.array.short_month);
    resources = context.getResources();
    statusMessage = layout.findViewById(R.id.status_message_main);
    selectedDate = layout.findViewById(R.id.status_todays_date);
    cycleDaysList = layout.findViewById(R.id.cycle_days_list);

    // The adapter receives the last shown day and reports each picked day back through
    // showDayOfCycle.
    new CycleDaysAdapter(layout, cycleDay -> showDayOfCycle(cycleDay), date);

    nextPeriodDate = layout.findViewById(R.id.next_period);
    prevPeriodDate = layout.findViewById(R.id.prev_period);
    setNextPrevPeriodDates();

    showDayOfCycle(date);
  }

  private void setNextPrevPeriodDates() {
    Calendar calendar = Calendar.getInstance();
    // cycle length in milliseconds
    long cycleMillis = periodStates.getCycleDays() * KONST.DAY_MILLISECONDS;
    long startDate = periodStates.getStartDate();
    // Both dates are one cycle away from the start; e.g. with 28 days, a start on the 30th of a
    // 31-day month gives a next date on the 27th of the following month, labelled from the month
    // array.
    calendar.setTimeInMillis(startDate - cycleMillis);
    prevPeriodDate.setText(month[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DAY_OF_MONTH));
    calendar.setTimeInMillis(startDate + cycleMillis);
    nextPeriodDate.setText(month[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DAY_OF_MONTH));
  }

  /**
   * Adds CalendarFragment to the full_page_fragment container and to the back stack, so Back
   * removes it and returns here.
   */
  public void openCalendar(View view) {
    AppCompatActivity context = (AppCompatActivity) view.getContext();
    if(context == null) return;
    CalendarFragment fragment = new CalendarFragment();
    context.getSupportFragmentManager()
        .beginTransaction()
        .add(R.id.full_page_fragment, fragment, "message-viewing")
        .addToBackStack("message-viewing")
        .commit();
  }

  /**
   * Returns Unit.INSTANCE so it can serve as the Unit-returning callback handed to
   * CycleDaysAdapter.
   */
  private Unit showDayOfCycle(long date) {
    // Rebasing a copy leaves periodStates as loaded, so later picks and getPeriodStates still see
    // the original start.
    PeriodStates dayStates = periodStates.copy();

    PeriodStateView.date = date;
    dayStates.resetBaseDate(PeriodStateView.date);
    PeriodTheme pt = new PeriodTheme(dayStates.getState(), context);
    int theme = pt.getTheme();
    // A theme of 0 counts as none and leaves the app-wide Hedhi.theme unchanged.
    if(theme != Hedhi.theme && theme != 0) {
      Hedhi.theme = theme;
    }

    dayStates.getCycleDayNumber(PeriodStateView.date);

    statusMessage.setText(pt.getMessage());

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(PeriodStateView.date));
    // DAY_OF_WEEK runs from 1 for Sunday to 7 and MONTH from 0, so the name arrays must begin with
    // Sunday and January; a Tuesday reads week[2].
    String day = week[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    String theMonth = month[calendar.get(Calendar.MONTH)];

    String dateString = day + " " + calendar.get(Calendar.DAY_OF_MONTH) + "-" + theMonth + ", " + calendar.get(Calendar.YEAR);
    selectedDate.setText(dateString);
    return Unit.INSTANCE;
  }

  private void showLateDays(int lateDays) {
    statusMessage.setText("Your Period is late for " + lateDays + " days");
    statusMessage.setTextColor(ContextCompat.getColor(context, R.color.semiPrimary));
  }

  /**
   * Returns the original, un-rebased state, which PeriodSettingsView takes through
   * setPeriodStateView.
   */
  public PeriodStates getPeriodStates() {
    return periodStates;
  }

}
