/*
 * Shows and edits the period settings: start date, period length, cycle length, reminder lead days
 * and a reminder checkbox. onCreateView inflates the layout, builds a PeriodStates from the view's
 * context and calls refresh. refresh binds the widgets, fills each spinner with "Select" followed
 * by a numeric range, wires the save and date buttons, then selects the stored values. The date
 * picker writes the chosen start straight into periodStates. saveSettings copies the spinner
 * values into periodStates, persists it, schedules or cancels the reminder, then leaves and
 * recreates the host activity.
 */
package tz.co.ewallet.hedhi.period_status.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.period_status.PeriodReminder;
import tz.co.ewallet.hedhi.period_status.PeriodStates;

public class PeriodSettingsView extends Fragment {


  /**
   * Minimums are inclusive and maximums exclusive, because NumberAdapter stops before max, so
   * periods offer 3 to 11 days and cycles 18 to 35.
   */
  private static final int LONGEST_PERIOD = 12;
  private static final int SHORTEST_PERIOD = 3;
  private static final int LONGEST_CYCLE = 36;
  private static final int SHORTEST_CYCLE = 18;

  /**
   * Root of the inflated layout; setPeriodStateView rebinds only when this is non-null, that is
   * after onCreateView.
   */
  View view;
  PeriodStates periodStates;
  TextView periodDate;
  Spinner periodLength;
  Spinner cycleLength;
  Spinner notificationDays;
  CheckBox isNotifyPeriodSet;

  @Override
  public void onCreate(Bundle RetainedState) {
    super.onCreate (RetainedState);
  }
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    view = inflater.inflate(R.layout.settings_fragment, container, false);

    periodStates = new PeriodStates(view.getContext());
    refresh(view);

    return view;
  }

  /**
   * Spinner position 0 is "Select", so a value sits at value - min + 1; e.g. 5 period days gives 5
   * - 3 + 1 = 3, the item "05", and 2 reminder days gives 3, the item "02".
   */
  private void showCurrentSettings() {
    periodDate.setText(KONST.getMothAndDay(periodDate.getResources(), periodStates.getStartDate()));
    periodLength.setSelection(periodStates.getPeriodDays() - SHORTEST_PERIOD + 1);
    cycleLength.setSelection(periodStates.getCycleDays() - SHORTEST_CYCLE + 1);
    notificationDays.setSelection(periodStates.getReminderDays() + 1);
    isNotifyPeriodSet.setChecked(periodStates.isPeriodNotificationEnabled());
  }

  private void saveSettings(View view) {
    if(periodStates == null) return;
    // The cast requires the clicked view to live in an Activity, which then serves the database,
    // the reminder and the closing steps.
    Activity context = (Activity) view.getContext();

    // -1 is kept for any spinner whose item is not a number, such as "Select".
    int periodDays = -1,
        cycleDays = -1,
        reminderDays = -1;	
	
    // Items are zero-padded like "07", which the digit check accepts and parseInt reads as 7.
    String periodDaysText = this.periodLength.getSelectedItem().toString().trim();
    if(periodDaysText.matches("[0-9]+")){
      periodDays = Integer.parseInt(periodDaysText);
    }
    String cycleDaysText = this.cycleLength.getSelectedItem().toString().trim();
    if(cycleDaysText.matches("[0-9]+")){
      cycleDays = Integer.parseInt(cycleDaysText);
    }
	String reminderDaysText = notificationDays.getSelectedItem().toString().trim();
	if(reminderDaysText.matches("[0-9]+")){
	  reminderDays = Integer.parseInt(reminderDaysText);
	}
    // Values go to periodStates as they are, -1 included; the start date was already put there by
    // the date picker.
    periodStates.setPeriodDays(periodDays);
    periodStates.setCycleDays(cycleDays);
    periodStates.setEnabledPeriodNotification(isNotifyPeriodSet.isChecked());
    periodStates.setPeriodNotificationDays(reminderDays);
//	save to database
    periodStates.save(DB.getInstance(context));
    // After saving, the reminder is scheduled from periodStates, or any pending one is cancelled
    // when isReminderSet is false.
    if(periodStates.isReminderSet()) {
      periodStates.setPeriodReminder(context);
    } else {
      new PeriodReminder().cancelReminder(context);
    }
    
//    reload settings
    context.onBackPressed();
    // onBackPressed first leaves this screen, then recreate rebuilds the activity with the saved
    // values.
    context.recreate();
  }

  private void openDatePicker(View view) {
    // The calendar starts at now, so the dialog opens on today; only the date fields are
    // overwritten, so the stored start keeps the current time of day.
    final Calendar c = Calendar.getInstance();

    DatePickerDialog datePickerDialog = new DatePickerDialog(
        view.getContext(), (view1, year, month, day) -> {
          c.set(Calendar.YEAR, year);
          c.set(Calendar.MONTH, month);
          c.set(Calendar.DAY_OF_MONTH, day);
          long startDate = c.getTime().getTime();
          // Changes periodStates in memory only; nothing is persisted until saveSettings runs.
          periodStates.setStartDate(startDate);
          periodDate.setText(KONST.getMothAndDay(view.getResources(), startDate));
    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    // Future days can't be picked, so the start date is never later than now.
    datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
    datePickerDialog.show();
  }

  private void refresh(View view) {
    FragmentActivity context = getActivity();
    // Binds nothing while the fragment is detached, e.g. when setPeriodStateView is called before
    // attachment.
    if(context == null) return;

    periodDate = view.findViewById(R.id.period_date);
    periodLength = view.findViewById(R.id.period_days);
    periodLength.setAdapter(NumberAdapter.getInstance(
    		SHORTEST_PERIOD,
    		LONGEST_PERIOD,
    		periodStates.getPeriodDays(),
    		context
    ));

    cycleLength = view.findViewById(R.id.cycle_days);
    cycleLength.setAdapter(NumberAdapter.getInstance(
    		SHORTEST_CYCLE,
    		LONGEST_CYCLE,
    		periodStates.getCycleDays(),
    		context
    ));

    notificationDays = view.findViewById(R.id.period_notification_days);
    // Offers 0 to 4 reminder days; the visible choice is set later by showCurrentSettings from the
    // stored reminder days.
    notificationDays.setAdapter(NumberAdapter.getInstance(
    		0, 5,
    		3, context));
    isNotifyPeriodSet = view.findViewById(R.id.notify_period);

    // Each listener passes the clicked button, whose context saveSettings and openDatePicker use.
    view.findViewById(R.id.save).setOnClickListener(view1 -> saveSettings(view1));
    view.findViewById(R.id.pick_date).setOnClickListener(view1 -> openDatePicker(view1));

    showCurrentSettings();

  }

  /**
   * Holds "Select" followed by zero-padded numbers, so list position k > 0 stands for min + k - 1.
   */
  static class NumberAdapter extends ArrayAdapter<String> {
    int selected;
    NumberAdapter(@NonNull Context context, @LayoutRes int resource,
                         @NonNull List<String> objects) {
      super(context, resource, objects);
    }

    // Builds "Select" followed by zero-padded numbers from min (inclusive) to max (exclusive)
    public static NumberAdapter getInstance(int min, int max, int selected, Context context) {
      List<String> list = new ArrayList<>();
      list.add("Select");
      // An out-of-range value, e.g. 40 for cycles 18 to 36, falls back to min.
      if(selected < min || selected >= max) {
        selected = min;
      }
      for (int i = min; i < max; i++) {
        // Pads single digits, so 3 becomes "03" while 12 stays "12".
        list.add(i > 9 ? String.valueOf(i) : "0" + i);
      }
      NumberAdapter adapter = new NumberAdapter(context, R.layout.number_large_text, list);
      adapter.selected = selected;
      return adapter;
    }
  }

  /**
   * Replaces the PeriodStates built in onCreateView with the one held by the status view, and
   * rebinds once the layout exists.
   */
  protected void setPeriodStateView(PeriodStateView periodStateView) {
    this.periodStates = periodStateView.getPeriodStates();
    if(this.view != null) refresh(view);
  }
}
