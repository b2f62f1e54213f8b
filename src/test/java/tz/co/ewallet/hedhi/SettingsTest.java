/*
 * Checks the Settings activity and PeriodSettingsView: choosing period and cycle lengths, a start
 * date and a reminder, saving them to the database and the server, the reminder alarm, the
 * spinners' number bounds and picking a profile picture. pick, selected and range read spinners by
 * their item strings, and alarms reads what the app scheduled with the AlarmManager. Tests sign in
 * first so the stub server knows the user, except the one that hosts PeriodSettingsView on its
 * own.
 */
package tz.co.ewallet.hedhi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.common.Tuma;
import tz.co.ewallet.hedhi.common.UserME;
import tz.co.ewallet.hedhi.period_status.PeriodStates;
import tz.co.ewallet.hedhi.period_status.views.PeriodSettingsView;

public class SettingsTest extends AppTest {
    private static void pick(Activity a, int spinner, String value) {
        Spinner s = a.findViewById(spinner);
        // Selects each item equal to value, so the last matching item wins; when nothing matches,
        // the selection is left as it was.
        for (int i = 0; i < s.getCount(); i++) if (value.equals(s.getItemAtPosition(i))) s.setSelection(i);
    }

    private static Object selected(Activity a, int spinner) {
        return ((Spinner) a.findViewById(spinner)).getSelectedItem();
    }

    private static String range(Activity a, int id) {
        Spinner s = a.findViewById(id);
        // Joins item 0, item 1 and the last item, for example "Select 03-11": item 0 is the
        // placeholder, and the numbers run from item 1 to the end.
        return s.getItemAtPosition(0) + " " + s.getItemAtPosition(1) + "-" + s.getItemAtPosition(s.getCount() - 1);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void newUserSavesSettingsAndGoesToMain() throws Exception {
        UserME me = signIn("Asha", "asha@example.com");
        // Opened the way the breast-test start button opens it, with the extra new set.
        Settings s = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class).putExtra("new", "new")).setup().get();
        pick(s, R.id.period_days, "05");
        pick(s, R.id.cycle_days, "30");
        pick(s, R.id.period_notification_days, "02");
        ((CheckBox) s.findViewById(R.id.notify_period)).setChecked(true);
        ((EditText) s.findViewById(R.id.profile_name)).setText("Asha Juma");
        s.findViewById(R.id.pick_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -3);
        // The date dialog is driven as a user would drive it: a day three days back is set and its
        // positive button pressed.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        assertEquals(KONST.getMothAndDay(s.getResources(), day.getTimeInMillis()), HomeFragmentTest.text(s, R.id.period_date));

        s.findViewById(R.id.save).performClick();
        assertTrue(s.isFinishing());
        PeriodStates stored = new PeriodStates(app);
        // A start three days ago gives cycle day 4, since day 1 is the start day itself.
        assertEquals("5 30 2 4", stored.getPeriodDays() + " " + stored.getCycleDays() + " " + stored.getReminderDays() + " " + stored.getCycleDayNumber());
        // With 2 reminder days, the alarm is due two days before the next period.
        assertEquals(stored.getNextPeriodDate() - 2 * KONST.DAY_MILLISECONDS, alarms().getNextScheduledAlarm().triggerAtTime);
        // The test polls for the started Main instead of reading it at once, which lets the app's
        // threads and the main looper run first.
        waitUntil(() -> shadowOf(s).peekNextStartedActivity() != null);
        assertEquals(Main.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // Reading the user back from the stub server shows that the new name was sent there on
        // save.
        JSONObject online = new Tuma(app).getJSON("/users.php", "data={\"what\":\"get-user-minimal\",\"_id\":" + me._id + "}");
        assertEquals("Asha Juma", online.getString("name"));
    }

    @Test
    public void storedReminderFiresAndUncheckingCancelsIt() throws Exception {
        signIn("Asha", "asha@example.com");
        PeriodStates ps = HomeFragmentTest.store(app, 5, 28, 6);
        ps.setEnabledPeriodNotification(true);
        ps.setPeriodNotificationDays(1);
        ps.save(DB.getInstance(app));

        Settings s = Robolectric.setupActivity(Settings.class);
        // Spinner items are two-digit strings, so the stored 6, 28 and 1 show as "06 28 01".
        assertEquals("06 28 01", selected(s, R.id.period_days) + " " + selected(s, R.id.cycle_days) + " " + selected(s, R.id.period_notification_days));
        assertTrue(((CheckBox) s.findViewById(R.id.notify_period)).isChecked());
        assertEquals("Asha", HomeFragmentTest.text(s, R.id.profile_name));
        s.findViewById(R.id.save).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(ps.getNextPeriodDate() - KONST.DAY_MILLISECONDS, alarm.triggerAtTime);

        // Firing the alarm's PendingIntent delivers it the way the system would, and the app then
        // posts notification 123.
        alarm.operation.send();
        waitUntil(() -> true);
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
        assertEquals("REMINDER", n.extras.getString(Notification.EXTRA_TITLE_BIG));

        s = Robolectric.setupActivity(Settings.class);
        ((CheckBox) s.findViewById(R.id.notify_period)).setChecked(false);
        s.findViewById(R.id.save).performClick();
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(new PeriodStates(app).isReminderSet());

        s = Robolectric.setupActivity(Settings.class);
        // Opened without the new extra, Settings simply finishes on back and starts nothing.
        s.onBackPressed();
        assertTrue(s.isFinishing());
        assertNull(shadowOf(s).getNextStartedActivity());
    }

    @Test
    public void periodSettingsViewShowsStoredReminderAndSavesSelect() {
        // There is no sign-in here: the view is tested alone in a bare FragmentActivity with a
        // cycle from store, which sets no reminder days, yet the reminder spinner shows 03.
        HomeFragmentTest.store(app, 5, 28, 6);
        android.support.v4.app.FragmentActivity a = Robolectric.setupActivity(android.support.v4.app.FragmentActivity.class);
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PeriodSettingsView()).commitNow();
        assertEquals("06 28 03", selected(a, R.id.period_days) + " " + selected(a, R.id.cycle_days) + " " + selected(a, R.id.period_notification_days));
        ((Spinner) a.findViewById(R.id.period_days)).setSelection(0);
        a.findViewById(R.id.save).performClick();
        PeriodStates stored = new PeriodStates(app);
        // Position 0 is the Select placeholder, which is saved as a period length of -1 while the
        // other values stay as they were.
        assertEquals("-1 28 3", stored.getPeriodDays() + " " + stored.getCycleDays() + " " + stored.getReminderDays());
    }

    @Test
    public void numberBoundsAndPictureFromGallery() throws Exception {
        signIn("Asha", "asha@example.com");
        Settings s = Robolectric.setupActivity(Settings.class);
        assertEquals("Select 03-11", range(s, R.id.period_days));
        assertEquals("Select 18-35", range(s, R.id.cycle_days));
        assertEquals("Select 00-04", range(s, R.id.period_notification_days));
        ImageView picture = s.findViewById(R.id.profile_picture);
        assertEquals(R.mipmap.ic_launcher, shadowOf(picture.getDrawable()).getCreatedFromResId());

        File png = new File(app.getCacheDir(), "chosen.png");
        // A real 40 by 20 PNG is written so that the copy can be compared byte for byte.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", png);
        picture.performClick();
        waitUntil(() -> true);
        Intent chooser = shadowOf(s).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A cancelled result and an OK result without data are both sent first, and the single
        // copy found later shows that neither of them left a file.
        shadowOf(s).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        waitUntil(() -> true);
        assertEquals(R.mipmap.ic_launcher, shadowOf(picture.getDrawable()).getCreatedFromResId());
        picture.performClick();
        waitUntil(() -> true);
        shadowOf(s).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        picture.performClick();
        waitUntil(() -> true);
        shadowOf(s).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitUntil(() -> true);
        // The picture is copied into the app's external Pictures folder, and the image view loads
        // the copy's URI rather than the original's.
        File[] copies = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, copies.length);
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(copies[0].toPath()));
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertTrue(shadowOf(shown).getDescription().contains(Uri.fromFile(copies[0]).toString()));
    }

    @Test
    public void pictureChosenWhileSettingsIsRecreated() {
        signIn("Asha", "asha@example.com");
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        controller.get().findViewById(R.id.profile_picture).performClick();
        waitUntil(() -> true);
        Intent chooser = shadowOf(controller.get()).peekNextStartedActivityForResult().intent;
        // The result arrives at the recreated activity, as it would after a configuration change
        // while the chooser was open.
        Settings s = controller.recreate().get();
        shadowOf(s).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "chosen.png"))));
        waitUntil(() -> true);
        // No fragment tagged futa may remain once the result has been handled.
        assertNull(s.getSupportFragmentManager().findFragmentByTag("futa"));
    }
}
