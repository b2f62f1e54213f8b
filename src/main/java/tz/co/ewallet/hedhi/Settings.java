/*
 * Lets the user view and edit cycle settings and profile details, then saves them. onCreate reads
 * the new-user flag from the launch intent, loads the user and a PeriodStates, and calls refresh.
 * refresh binds the views, fills the three spinners through NumberAdapter and shows the stored
 * values. Picking a date changes periodStates in memory only. The save button copies spinner and
 * checkbox values into periodStates, stores them, sets or clears the reminder, pushes the profile
 * name online and closes the screen, and a new user with stored settings is sent on to Main after
 * saving and on back.
 */
package tz.co.ewallet.hedhi;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.Unit;

import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.common.UserME;
import tz.co.ewallet.hedhi.period_status.PeriodStates;

public class Settings extends AppCompatActivity {
  /**
   * Spinner bounds: each list runs from the shortest value up to, but not including, the longest,
   * because NumberAdapter stops before its until argument.
   */
  private static final int LONGEST_CYCLE = 36;
  private static final int SHORTEST_CYCLE = 18;
  private static final int SHORTEST_PERIOD = 3;
  private static final int LONGEST_PERIOD = 12;
  private Spinner cycleLength;
  private PeriodStates periodStates;
  private Spinner periodLength;
  private TextView periodDate;
  private CheckBox isNotifyPeriodSet;
  private ImageView profilePicture;
  private Spinner notificationDays;
  /**
   * True only when the launch intent carries the extra "new" with the value "new"; it decides
   * whether leaving this screen opens Main.
   */
  private boolean newUser;
  private TextView profileName;
  private UserME user;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    checkNewUser();
    user = UserME.create(DB.getInstance(this));
    // The layout must be set before refresh, since refresh looks up every view with findViewById.
    setContentView(R.layout.activity_settings);
    if (periodStates != null) refresh();
    else {
      periodStates = new PeriodStates(this);
      refresh();
    }
  }

  private void checkNewUser() {
    Bundle extras = getIntent().getExtras();
    if (extras == null) return;
    String value = extras.getString("new");
    newUser = value != null && value.equals("new");
  }

  private void showCurrentSettings() {

    periodDate.setText(KONST.getMothAndDay(periodDate.getResources(), periodStates.getStartDate()));
    // Index 0 of each spinner is the select prompt, so a value v sits at index v - from + 1; for
    // example, 5 period days gives 5 - 3 + 1 = 3.
    periodLength.setSelection(periodStates.getPeriodDays() -
      SHORTEST_PERIOD + 1);
    cycleLength.setSelection(periodStates.getCycleDays() -
      SHORTEST_CYCLE + 1);
    // The reminder list starts at 0, so a value v sits at index v + 1.
    notificationDays.setSelection(periodStates.getReminderDays() + 1);
    isNotifyPeriodSet.setChecked(periodStates.isPeriodNotificationEnabled());
    profileName.setText(user.name);
    // A picture is loaded only when one has been chosen; otherwise the image from the layout
    // stays.
    if (!user.picture.getPictureURI().equals(Uri.EMPTY))
      profilePicture.setImageBitmap(user.picture.getBitmap(this));
  }

  private void saveSettings() {
    if (periodStates == null) return;

    // Any entry that is not all digits, such as the select prompt, becomes -1, while "05" parses
    // to 5.
    Pattern numberPattern = Pattern.compile("^[0-9]+$");
    String periodDays = periodLength
      .getSelectedItem().toString().trim();
    int len = numberPattern.matcher(periodDays).find() ? Integer.parseInt(periodDays) : -1;
    String cycleDays = cycleLength
      .getSelectedItem().toString().trim();
    int cycleDay = numberPattern.matcher(cycleDays).find() ? Integer.parseInt(cycleDays) : -1;
    String reminderDays = notificationDays
      .getSelectedItem().toString().trim();
    int notificationDay = numberPattern.matcher(reminderDays).find() ? Integer.parseInt(reminderDays) : -1;

    periodStates.setPeriodDays(len);
    periodStates.setCycleDays(cycleDay);
    periodStates.setEnabledPeriodNotification(isNotifyPeriodSet.isChecked());
    periodStates.setPeriodNotificationDays(notificationDay);
    // The setters run before this, so the reminder check below sees the values just chosen.
    periodStates.save(DB.getInstance(this));

    if (periodStates.isReminderSet()) periodStates.setPeriodReminder(this);
    else periodStates.clearReaminder(this);

    user.name = profileName.getText().toString();
    // finish runs as soon as saveOnline returns, and the callback decides on its own whether to
    // open Main.
    user.saveOnline(this, result -> ifNewRestartMainActivity());
    finish();
  }

  private void ifNewRestartMainActivity() {
    // A fresh PeriodStates is read so the check sees what is stored rather than unsaved edits; an
    // existing user simply goes back to the previous screen.
    if (!newUser || new PeriodStates(this).isNotSet()) return;

    startActivity(new Intent(this, Main.class));
    finish();
  }

  private void openDatePicker(View view) {
    final Calendar calendar = Calendar.getInstance();
    // The dialog opens on today's date, and the chosen day keeps the current time of day; the
    // start date reaches storage only when saveSettings runs.
    DatePickerDialog dialog = new DatePickerDialog(view.getContext(), (view1, year, month, dayOfMonth) -> {
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.MONTH, month);
      calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
      long date = calendar.getTime().getTime();
      periodStates.setStartDate(date);
      periodDate.setText(KONST.getMothAndDay(view.getResources(), date));
    }, calendar.get(Calendar.YEAR),
      calendar.get(Calendar.MONTH),
      calendar.get(Calendar.DAY_OF_MONTH));
    dialog.show();

  }

  private void refresh() {

    periodDate = findViewById(R.id.period_date);

    periodLength = findViewById(R.id.period_days);
    periodLength.setAdapter(
      NumberAdapter.getInstance(SHORTEST_PERIOD,
        LONGEST_PERIOD,
        periodStates.getPeriodDays(), this));

    cycleLength = findViewById(R.id.cycle_days);
    cycleLength.setAdapter(NumberAdapter.getInstance(SHORTEST_CYCLE,
      LONGEST_CYCLE, periodStates.getCycleDays(),
      this));

    notificationDays = findViewById(R.id.period_notification_days);
    // Reminder days offer 0 to 4 with 3 as the default, whatever value is stored.
    notificationDays.setAdapter(NumberAdapter.getInstance(0, 5, 3, this));

    isNotifyPeriodSet = findViewById(R.id.notify_period);
    profilePicture = findViewById(R.id.profile_picture);
    profileName = findViewById(R.id.profile_name);

    profilePicture.setOnClickListener(view -> takePicture());
    findViewById(R.id.save).setOnClickListener(view -> saveSettings());

    findViewById(R.id.pick_date).setOnClickListener(this::openDatePicker);

    showCurrentSettings();

  }

  private void takePicture() {
    // The callback has a Kotlin function type, so it has to return Unit.INSTANCE.
    user.picture.openGallery(this, bitmap -> {
      profilePicture.setImageBitmap(bitmap);
      return Unit.INSTANCE;
    });
  }

  @Override
  public void onBackPressed() {
    // Runs before super.onBackPressed so that a new user with stored settings lands on Main.
    ifNewRestartMainActivity();
    super.onBackPressed();
  }

  /**
   * Builds a spinner list that holds a prompt followed by zero-padded numbers.
   */
  static class NumberAdapter extends ArrayAdapter<String> {
    int selected;

    NumberAdapter(@NonNull Context context, int resource, @NonNull List<String> objects) {
      super(context, resource, objects);
    }


    public static NumberAdapter getInstance(int from, int until, int selected, Context context) {
      List<String> numberStrings = new ArrayList<>();
      numberStrings.add(context.getString(R.string.select));
      // A default outside the range falls back to from; for example, getInstance(3, 12, 20, ...)
      // keeps 3, and the list holds the prompt, then 03 up to 11.
      if (selected < from || selected >= until) selected = from;

      for (int i = from; i < until; i++)
        numberStrings.add(i > 9 ? String.valueOf(i) : "0" + i);

      NumberAdapter adapter = new NumberAdapter(context, R.layout.number_large_text, numberStrings);
      adapter.selected = selected;
      return adapter;
    }

  }
}
