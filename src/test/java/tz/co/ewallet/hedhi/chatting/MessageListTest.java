/*
 * Covers the customer's message list: sending on their own ticket with a pending indicator,
 * failure when the server is stopped, paging older messages in, and day separators and their
 * order. The static helpers open ActivityChatting on a named view, wait until the list knows its
 * ticket, read row texts, type and send, and bind a fresh holder to compare with each visible row.
 * The other chat tests import these helpers. Items come both from the local database and from the
 * server, so tests poll with waitUntil instead of checking at once.
 */
package tz.co.ewallet.hedhi.chatting;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import tz.co.ewallet.hedhi.AppTest;
import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.User;
import tz.co.ewallet.hedhi.common.UserME;

public class MessageListTest extends AppTest {
    public static ActivityChatting open(String what) {
        // The open extra selects the first view; the tests use message-viewing or ticket-viewing.
        // setup() runs the activity through its lifecycle until it is shown.
        return Robolectric.buildActivity(ActivityChatting.class, new Intent().putExtra("open", what)).setup().get();
    }

    public static int id(String answer) throws Exception {
        // getInt throws if _id is missing or is not a number, so a bad server answer fails the
        // test right here.
        return new JSONObject(answer).getInt("_id");
    }

    static int loaded(ActivityChatting a) {
        MessageList list = (MessageList) a.currentFragment;
        // The list counts as loaded when its ticket id is no longer 0 and the loading view exists
        // and is hidden. The null check keeps the visibility read from failing before that view is
        // inflated.
        waitUntil(() -> list.ticketID != 0 && a.findViewById(R.id.loading) != null
                && a.findViewById(R.id.loading).getVisibility() == View.GONE);
        return list.ticketID;
    }

    static List<String> texts(RecyclerView rv) {
        // Only attached child views are read. Rows scrolled out of view are left out, and the
        // order is the on-screen order.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.text)).getText().toString());
        return out;
    }

    static List<String> texts(ActivityChatting a) {
        return texts((RecyclerView) a.findViewById(R.id.items));
    }

    static void type(ActivityChatting a, String text) {
        ((MessageList) a.currentFragment).text.setText(text);
        // The fragment's text field is set directly, then send is clicked as a user would.
        a.findViewById(R.id.send).performClick();
        waitUntil(() -> true);
    }

    static View progress(ActivityChatting a, String text) {
        RecyclerView rv = a.findViewById(R.id.items);
        // indexOf gives -1 for a text that is not shown, and no row is found then. Callers must
        // pass a text that is on screen.
        return rv.getChildAt(texts(rv).indexOf(text)).findViewById(R.id.progress);
    }

    /** A new holder bound to the adapter's item at that position, as the list would show it. */
    public static RecyclerView.ViewHolder bound(RecyclerView rv, int position) {
        RecyclerView.Adapter adapter = rv.getAdapter();
        // The holder is created for the item's own view type, so separators and messages each get
        // their layout. It is never attached to rv.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    static Message msg(int id, int ticket, String date, User sender) throws Exception {
        // The text goes in unquoted as m plus the id, so message 3 reads m3. The date is quoted
        // because it contains a space.
        return Message.create(new JSONObject("{_id:" + id + ",ticket:" + ticket + ",text:m" + id + ",date:'" + date + "'}"), sender);
    }

    @Test
    public void customerSendsOnTheirTicketAndReadsTheAnswer() throws Exception {
        UserME me = signIn("Asha", "asha@example.com");
        ActivityChatting a = open("message-viewing");
        int ticket = loaded(a);
        assertEquals(me._id, new JSONObject(ask("tickets.php", "{what:'get-ticket-by-id',ticket_id:" + ticket + "}")).getInt("sender_id"));
        // Typing shows the message at once, before any answer arrives, with its progress view
        // visible.
        synchronized (server) {
            type(a, "Pain 100% today");
            assertEquals(asList("Pain 100% today"), texts(a));
            assertEquals(View.VISIBLE, progress(a, "Pain 100% today").getVisibility());
        }
        // Once the send completes, the message is in the local database under id 1 and its
        // progress view is hidden.
        waitUntil(() -> Message.getById(1, DB.getInstance(app)) != null && progress(a, "Pain 100% today").getVisibility() == View.GONE);
        assertEquals("Pain 100% today", Message.getById(1, DB.getInstance(app)).getText());
        int doc = id(ask("users.php", "{what:'update-user',email:'" + GYNAECOLOGIST + "',name:'Dr Neema'}"));
        // This posts a reply with the doctor as sender, so the ticket holds one message from each
        // side.
        ask("messages.php", "{what:'send-from-customer',ticket:" + ticket + ",sender:" + doc + ",text:'Drink water'}");

        // A second activity loads the same ticket. Its list starts with the Today separator and
        // ends with the two messages in the order they were sent.
        ActivityChatting again = open("message-viewing");
        assertEquals(ticket, loaded(again));
        waitUntil(() -> texts(again).contains("Drink water"));
        List<String> t = texts(again);
        assertEquals("Today", t.get(0));
        assertEquals(asList("Pain 100% today", "Drink water"), t.subList(t.size() - 2, t.size()));
    }

    @Test
    public void messageFailsWhenTheServerIsDown() throws Exception {
        UserME me = signIn("Asha", "asha@example.com");
        ActivityChatting a = open("message-viewing");
        int ticket = loaded(a);
        // Stopping the server before typing makes the send fail. The row must reach
        // SENDING_FAILED, and no message may be saved locally with a positive id.
        server.stop();
        type(a, "Hello doctor");
        RecyclerView rv = a.findViewById(R.id.items);
        waitUntil(() -> ((MessageHolder) rv.getChildViewHolder(rv.getChildAt(0))).getMessage().getState() == Message.STATE.SENDING_FAILED);
        assertEquals(asList("Hello doctor"), texts(a));
        // The row that showed the message pending is bound again to it as failed.
        MessageHolder row = (MessageHolder) rv.getChildViewHolder(rv.getChildAt(0));
        // Binding the same holder first as pending and then as failed checks that the failed bind
        // hides the progress view the pending bind showed.
        row.getMessage().setPendingSend();
        rv.getAdapter().bindViewHolder(row, 0);
        row.getMessage().setSendingFailed();
        rv.getAdapter().bindViewHolder(row, 0);
        assertEquals(View.GONE, progress(a, "Hello doctor").getVisibility());
        assertEquals(0, DB.getInstance(app).sqlDB.rawQuery("select * from message where _id>0", null).getCount());

        // In a chat that already shows messages, the failed one moves up and each row still shows
        // the adapter's item at its position: none repeated, none lost.
        String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        // Three local messages dated now, two from the customer and one from the doctor, so they
        // all fall under one day separator.
        User asha = User.create(new JSONObject("{_id:" + me._id + ",name:Asha,level:4,email:'" + me.email + "'}"));
        User doc = User.create(new JSONObject("{_id:99,name:Dr,level:2,email:'" + GYNAECOLOGIST + "'}"));
        for (int i = 1; i <= 3; i++)
            msg(i, ticket, today, i < 3 ? asha : doc).save(DB.getInstance(app));
        ActivityChatting again = open("message-viewing");
        loaded(again);
        type(again, "Bado naumwa");
        RecyclerView rows = again.findViewById(R.id.items);
        // A fresh holder bound at position 1 reads the adapter's own item there, whichever view
        // shows it. Once it is failed, the adapter must hold 6 items.
        waitUntil(() -> ((MessageHolder) bound(rows, 1)).getMessage().getState() == Message.STATE.SENDING_FAILED);
        assertEquals(6, rows.getAdapter().getItemCount());
        showsItsItems(rows);
    }

    static void showsItsItems(RecyclerView rows) {
        // Each visible row is checked against a fresh binding at its layout position. A row that
        // shows another item's message fails the check.
        for (int i = 0; i < rows.getChildCount(); i++) {
            MessageHolder shown = (MessageHolder) rows.getChildViewHolder(rows.getChildAt(i));
            assertEquals(((MessageHolder) bound(rows, shown.getLayoutPosition())).getMessage(), shown.getMessage());
        }
    }

    @Test
    public void olderMessagesOfTheTicketPageInAtTheEndOfTheList() throws Exception {
        UserME me = signIn("Asha", "asha@example.com");
        DB db = DB.getInstance(app);
        User doc = User.create(new JSONObject("{_id:99,name:Dr,level:2}"));
        // Ticket 7 belongs to the customer and is assigned to 99. Messages 21 and 22 go to ticket
        // 8 and must never show here.
        TicketTest.ticket(7, me._id, 99).save(db);
        for (int i = 1; i <= 22; i++)
            msg(i, i > 20 ? 8 : 7, "2024-03-05 10:00:00", doc).save(db);
        ActivityChatting a = open("message-viewing");
        loaded(a);
        MessageList list = (MessageList) a.currentFragment;
        // The first load gives 16 items. Scrolling to the last one, position 15, pages older
        // messages in until there are 21, and all of them still belong to ticket 7.
        assertEquals(16, list.adapter.getItemCount());
        ((RecyclerView) a.findViewById(R.id.items)).scrollToPosition(15);
        waitUntil(() -> list.adapter.getItemCount() == 21);
        showsItsItems(a.findViewById(R.id.items));
    }

    @Test
    public void aDaySeparatorComesBeforeTheFirstMessageOfItsDay() throws Exception {
        signIn("Asha", "asha@example.com");
        ActivityChatting a = open("message-viewing");
        loaded(a);
        User doc = User.create(new JSONObject("{_id:99,name:Dr,level:2}"));
        msg(1, 7, "2024-03-05 10:00:00", doc).save(DB.getInstance(app));
        msg(2, 7, "2024-03-05 11:00:00", doc).save(DB.getInstance(app));
        // The cursor is read newest first. The result starts with the day separator, id -1000,
        // followed by the messages in ascending id.
        List<Message> items = ((MessageList) a.currentFragment).getItemsFromCursor(DB.getInstance(app).sqlDB
                .rawQuery("select * from message where ticket=7 order by _id desc", null));
        assertEquals(asList(-1000, 1, 2), asList(items.get(0).getId(), items.get(1).getId(), items.get(2).getId()));
    }

    @Test
    public void sortsByIdAndSeparatorsByDate() throws Exception {
        Message m9 = msg(9, 7, "2024-03-05 10:00:00", null), m3 = msg(3, 7, "2024-03-04 10:00:00", null);
        // The separator is dated one hour before m9 on the same day. Sorting therefore puts it
        // after m3, from the previous day, and before m9.
        Message day = Message.createSeparator(m9.getDate() - 3600000, app.getResources());
        assertEquals(asList(m3, day, m9), new MessageList().sort(new ArrayList<>(asList(m9, day, m3)), true));
    }
}
