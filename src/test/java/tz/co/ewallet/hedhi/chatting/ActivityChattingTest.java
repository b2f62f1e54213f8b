/*
 * Drives the chat screen end to end against the test server. A customer's open message list and a
 * gynaecologist's ticket list must each redraw when a message is pushed for their ticket. Both
 * tests build server state through ask, hand a sender and ticket to push, and then poll the views
 * with waitUntil, because the update arrives asynchronously.
 */
package tz.co.ewallet.hedhi.chatting;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static tz.co.ewallet.hedhi.chatting.MessageListTest.*;
import static tz.co.ewallet.hedhi.common.services.MessageHandlerTest.push;

import org.junit.Test;

import tz.co.ewallet.hedhi.AppTest;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.User;
import tz.co.ewallet.hedhi.common.UserME;

public class ActivityChattingTest extends AppTest {
    @Test
    public void pushedMessageShowsInTheOpenChat() throws Exception {
        signIn("Asha", "asha@example.com");
        ActivityChatting a = open("message-viewing");
        int ticket = loaded(a);
        // The gynaecologist account is made on the server so push has a real sender id. The last
        // assertion checks that the pushed sender's name also reached the local database.
        int doc = id(ask("users.php", "{what:'update-user',email:'" + GYNAECOLOGIST + "',name:'Dr Neema'}"));
        push(doc, ticket, "Drink water");
        waitUntil(() -> texts(a).contains("Drink water"));
        assertEquals("Dr Neema", User.loadFromLocalDB("" + doc, DB.getInstance(app)).name);
    }

    @Test
    public void pushedMessageRedrawsItsRowInTheOpenTicketList() throws Exception {
        UserME doc = signIn("Dr Neema", GYNAECOLOGIST);
        int asha = id(ask("users.php", "{what:'update-user',email:'asha@example.com',name:Asha}"));
        int ticket = id(ask("tickets.php", "{what:'create-new',sender_id:" + asha + "}"));
        ask("tickets.php", "{what:'assign-gynaecologist',ticket_id:" + ticket + ",gynaecologist:" + doc._id + "}");
        ask("messages.php", "{what:'send-from-customer',ticket:" + ticket + ",sender:" + asha + ",text:'I have pain'}");
        ActivityChatting a = open("ticket-viewing");
        // Page 0 shows the doctor's assigned tickets, and its single row shows the ticket's latest
        // message. After the push, that same row must read the new text instead of a second row
        // appearing.
        waitUntil(() -> texts(TicketPagerTest.page(a, 0)).equals(asList("I have pain")));
        push(asha, ticket, "It got worse");
        waitUntil(() -> texts(TicketPagerTest.page(a, 0)).equals(asList("It got worse")));
    }
}
