/*
 * Checks that incoming push messages and new push tokens reach the app's storage, notifications
 * and server. `push` sends a message through the test server's messages.php and reuses the
 * returned _id and date in the data map an FCM data message would carry. It then passes that map
 * to MyFirebaseMessage.onMessageReceived, and `handle` runs MessageHandler with the next
 * started-service intent. Both tests therefore call the receiver first and `handle` second. A
 * started-service intent must exist before `handle` runs, because it is what handle builds the
 * service from.
 */
package tz.co.ewallet.hedhi.common.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tz.co.ewallet.hedhi.chatting.MessageListTest.id;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tz.co.ewallet.hedhi.AppTest;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.UserME;

public class MessageHandlerTest extends AppTest {
    /** Sends the message on the server, then hands it to the app the way FCM would. */
    public static void push(int sender, int ticket, String text) throws Exception {
        // The server's reply supplies the _id and date put in the data map below, so the message
        // stored on the device carries the server's own id rather than one made up here.
        JSONObject sent = new JSONObject(ask("messages.php", "{what:'send-from-customer',ticket:" + ticket + ",sender:" + sender + ",text:'" + text + "'}"));
        Map<String, String> data = new HashMap<>();
        data.put("type", "data");
        data.put("sender", "" + sender);
        data.put("_id", sent.getString("_id"));
        data.put("ticket", "" + ticket);
        data.put("date", sent.getString("date"));
        data.put("text", text);
        // The message is built with setData and a "type" of "data", matching the payload-only form
        // the handler reads from the map.
        Robolectric.buildService(MyFirebaseMessage.class).create().get().onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
        handle();
    }

    static void handle() {
        // create() followed by startCommand(0, 1) runs the service's onCreate and onStartCommand
        // directly, as the system would for its first start.
        Robolectric.buildService(MessageHandler.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void pushWithNoChatOpenIsStoredAndNotified() throws Exception {
        UserME me = signIn("Asha", "asha@example.com");
        int doc = id(ask("users.php", "{what:'update-user',email:'" + GYNAECOLOGIST + "',name:'Dr Neema'}"));
        int ticket = id(ask("tickets.php", "{what:'create-new',sender_id:" + me._id + "}"));
        push(doc, ticket, "Drink water");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted after handle returns, so the test polls until exactly one
        // exists.
        waitUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Dr Neema", n.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertEquals("Drink water", n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        // Only rows with a positive _id are read, which matches the server-issued id copied into
        // the push; the row must end up in the RECEIVED state.
        Cursor c = DB.getInstance(app).sqlDB.rawQuery("select text, state from message where _id>0", null);
        c.moveToNext();
        assertEquals("Drink water RECEIVED", c.getString(0) + " " + c.getString(1));
    }

    @Test
    public void newTokenIsStoredAndSentWithTheUser() throws Exception {
        UserME me = signIn("Asha", "asha@example.com");
        // onNewToken only hands the token on; handle() must run the started service before the
        // token table is read.
        Robolectric.buildService(MyFirebaseMessage.class).create().get().onNewToken("fresh-token");
        handle();
        Cursor c = DB.getInstance(app).sqlDB.rawQuery("select token from token", null);
        c.moveToNext();
        assertEquals("fresh-token", c.getString(0));
        // Reaching the stored UserME takes longer than the local token row, so this is polled
        // rather than asserted at once.
        waitUntil(() -> "fresh-token".equals(UserME.create(DB.getInstance(app)).token));
        assertEquals(true, ask("users.php", "{what:'get-user-minimal',_id:" + me._id + "}").contains("fresh-token"));
    }
}
