/*
 * Schedules and shows a period reminder notification. setReminder sets a one-shot RTC_WAKEUP alarm
 * that broadcasts a fixed custom action, and cancelReminder builds an equal PendingIntent so
 * AlarmManager can match it and drop the alarm. When the broadcast arrives, onReceive posts a
 * notification that opens Main when tapped.
 */
package tz.co.ewallet.hedhi.period_status;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import java.util.Date;

import tz.co.ewallet.hedhi.Main;
import tz.co.ewallet.hedhi.R;

public class PeriodReminder extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The text is "wake-up" followed by the current Date's toString.
        String msg = "wake-up" + new Date();
        showMessage(msg, context);

    }


    private void showMessage(String msg, Context context) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // Sets a title for the Inbox in expanded layout
        inboxStyle.setBigContentTitle("REMINDER");
        inboxStyle.addLine(Html.fromHtml(msg));
        inboxStyle.setSummaryText(" messages");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setSound((RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)))
                .setStyle(inboxStyle);
        //get the content and when its clicked it open this app

        Intent notifyIntent = new Intent(context, Main.class);
        notifyIntent.putExtra("REMINDER", 1);
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with request code 123 and replaces
        // its extras.
        PendingIntent intent = PendingIntent.getActivity(context, 123, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // The id is fixed at 123, so a new reminder replaces the one already showing instead
            // of stacking.
            manager.notify(123, builder.build());
        }
    }

    /**
     * time is in epoch milliseconds; RTC_WAKEUP wakes the device when it is reached.
     */
    public void setReminder(long time, Activity context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            // Request code 0 and this action must match those in cancelReminder exactly, or the
            // cancel will not find the alarm. Setting again with an equal PendingIntent replaces
            // the earlier alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("tz.ltd.ewallet.hedhi.wake_up"), 0);
            manager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            Log.e("woken-up", "manager-error-null-woken-up-alarm");
        }
    }

    public void cancelReminder(Activity context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager != null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("tz.ltd.ewallet.hedhi.wake_up"), 0);
            manager.cancel(pendingIntent);
        } else {
            Log.e("woken-up", "manager-error-null-woken-up-alarm");
        }
    }
}
