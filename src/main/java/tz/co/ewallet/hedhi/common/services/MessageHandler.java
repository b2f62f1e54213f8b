/*
 * Background service that receives intents carrying either a push payload under "data" or a new
 * push token under "token". A token goes into the single-row token table, and then the stored user
 * is asked to refresh. A payload of type "data" becomes a Message. Its sender is fetched
 * asynchronously, and the message is saved as received. It is then either broadcast by id to an
 * open chat screen or shown as a notification listing that sender's received texts.
 */
package tz.co.ewallet.hedhi.common.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.chatting.ActivityChatting;
import tz.co.ewallet.hedhi.chatting.Message;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.User;
import tz.co.ewallet.hedhi.common.UserME;
import tz.co.ewallet.hedhi.common.interfaces.Result;

public
class MessageHandler extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent has nothing to process. START_NOT_STICKY means the system
        // will not recreate the service after killing it unless intents are pending.
        if (intent == null || intent.getExtras() == null) return START_NOT_STICKY;

        // The two extras are checked independently, so one intent may carry both a payload and a
        // token.
        String data = intent.getExtras().getString("data");
        if(data != null)
            saveMessage(data);

        String token = intent.getExtras().getString("token");
        if (token != null)
            saveToken(token);

        return START_NOT_STICKY;
    }

    private
    void saveToken(String token) {
        DB db=DB.getInstance(this);
        ContentValues values=new ContentValues();
        values.put("token",token);
        Cursor cursor = db.sqlDB.rawQuery("select * from token",null);
        // The token table is treated as a single row. If any row exists, the update with a null
        // where clause rewrites every row; otherwise the first row is inserted.
        if(cursor.getCount()>0 && cursor.moveToNext()) {
            db.sqlDB.update("token",values,null,null);
        } else{
            db.sqlDB.insert("token",null,values);
        }
        cursor.close();

        // After the token is stored, the logged-in user is refreshed. The callback is empty, so
        // nothing waits on the result, and nothing happens when no user is stored.
        UserME user = UserME.create(db);
        if(user != null)
            user.refreshData(this, me -> {
            });
    }

    private
    void saveMessage(String jsonData) {
        try {
            JSONObject json = new JSONObject(jsonData);
            String type = json.getString("type");
            // Only payloads whose type is "data" are processed. A missing "type" key throws a
            // JSONException, which is logged below along with other parse errors.
            if ("data".equals(type)) {
                receive(json, getApplicationContext());
            } else if ("system-message".equals(json.get("type"))) {
            }
        } catch (Exception e) {
            Log.e("makosa", e.toString(), e);
        }

    }

    private
    void receive(final JSONObject json, final Context context) throws JSONException {
        final DB db = DB.getInstance(context);
        // The sender lookup is asynchronous. Building, saving and notifying all happen in the
        // callback, only once the User is available.
        User.getUserAsync(json.getInt("sender"), context.getApplicationContext(), new Result<User>() {
            public
            void run(User sender) {
                Log.e("hapa", "iliyokuja message ni" + json);
                Message msg = Message.create(json, sender);
                // A payload that Message.create cannot turn into a message is dropped without a
                // notification.
                if (msg == null) return;
                // The received mark is set before save so that the stored row carries it.
                msg.setReceived();
                msg.save(db);
                // When the chat screen is open it gets a broadcast instead of a notification.
                if (ActivityChatting.isActive()) {
                    sendMessageToActivity(msg.getId());
                } else {
                    notifyNewMessage(msg);
                }
            }
        });
    }

    private
    void sendMessageToActivity(int newMsgId) {
        // Receivers must register for this action with LocalBroadcastManager. The id travels as a
        // String and has to be parsed back.
        Intent intent = new Intent("new-message-broadcast");
        // The id of the newly saved message
        intent.putExtra("new-message-receive", String.valueOf(newMsgId));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private
    void notifyNewMessage(Message msg) {
        NotificationCompat.InboxStyle summary = new NotificationCompat.InboxStyle();
        summary.setBigContentTitle(msg.getSender().name);
        // The lines come from the database rather than from this message alone: every row from the
        // same sender whose state is RECEIVED. For example, three such rows give three lines and
        // the summary "new 3 messages".
        List<String> othersText = getUnreadTextFromSameUser(DB.getInstance(this), msg);
        for (String text : othersText) {
            summary.addLine(Html.fromHtml(text));
        }
        int count = othersText.size();
        String title = "new " + count + " messages";
        summary.setSummaryText(title);

        NotificationCompat.Builder notif = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                                           R.mipmap.ic_launcher))
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(summary);

        Intent resultIntent = new Intent(this, ActivityChatting.class);
        resultIntent.putExtra("MESSAGE-ID", msg.getId());
        resultIntent.putExtra("TICKET-ID", msg.getTicketId());
        // Request code 12 together with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its
        // MESSAGE-ID and TICKET-ID extras are overwritten by the latest message's.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this,12,
                resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        notif.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The fixed id 12 makes each new notification replace the previous one instead of
        // stacking.
        if (mNotificationManager != null)
            mNotificationManager.notify(12 , notif.build());
    }

    private
    List<String> getUnreadTextFromSameUser(DB db,
                                           Message msg) {
        // The sender id and the enum name are passed as strings because rawQuery binds only String
        // arguments, and state is matched by its enum name.
        String id = String.valueOf(msg.getSender()._id);
        String state = Message.STATE.RECEIVED.name();
        Cursor c = db.sqlDB.rawQuery("select text,date from message where sender_id=? and state=?",
                                     new String[]{id, state});
        List<String> res = new ArrayList<>();
        if (c.getCount() > 0) {
            while (c.moveToNext()) {
                res.add(c.getString(c.getColumnIndex("text")));
            }
        }
        c.close();
        return res;
    }

    @Nullable
    @Override
    public
    IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through startService intents.
        return null;
    }
}
