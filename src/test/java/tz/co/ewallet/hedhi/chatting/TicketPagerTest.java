package tz.co.ewallet.hedhi.chatting;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static tz.co.ewallet.hedhi.chatting.MessageListTest.*;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import tz.co.ewallet.hedhi.AppTest;
import tz.co.ewallet.hedhi.R;
import tz.co.ewallet.hedhi.common.UserME;

public class TicketPagerTest extends AppTest {
    /**
     * Id of the unassigned ticket. patients sets it and assignedTo reads it, so patients must run
     * first.
     */
    int fresh;

    static RecyclerView page(ActivityChatting a, int i) {
        // The order of getFragments is taken as page order: index 0 is the first page and index 1
        // the second.
        return ((TicketViewing) ((TicketPager) a.currentFragment).getChildFragmentManager().getFragments().get(i)).recyclerView;
    }

    UserME patients() throws Exception {
        UserME doc = signIn("Dr Neema", GYNAECOLOGIST);
        int asha = id(ask("users.php", "{what:'update-user',email:'asha@example.com',name:Asha}"));
        int mine = id(ask("tickets.php", "{what:'create-new',sender_id:" + asha + "}"));
        fresh = id(ask("tickets.php", "{what:'create-new',sender_id:" + asha + "}"));
        // Only mine is assigned. fresh stays unassigned and so belongs on page 1.
        ask("tickets.php", "{what:'assign-gynaecologist',ticket_id:" + mine + ",gynaecologist:" + doc._id + "}");
        ask("messages.php", "{what:'send-from-customer',ticket:" + mine + ",sender:" + asha + ",text:Thanks}");
        ask("messages.php", "{what:'send-from-customer',ticket:" + fresh + ",sender:" + asha + ",text:'I have pain'}");
        return doc;
    }

    ActivityChatting takeNewPatient() {
        ActivityChatting a = open("ticket-viewing");
        waitUntil(() -> page(a, 0).getChildCount() == 1 && page(a, 1).getChildCount() == 1);
        assertEquals(asList("Thanks"), texts(page(a, 0)));
        assertEquals(asList("I have pain"), texts(page(a, 1)));
        // Tapping the row opens that ticket's message list in the same activity, where loaded(a)
        // can read its id.
        page(a, 1).getChildAt(0).performClick();
        return a;
    }

    boolean assignedTo(UserME doc) {
        // The match includes the comma after the id, so doctor 3 does not match a ticket assigned
        // to 31.
        return ask("tickets.php", "{what:'get-ticket-by-id',ticket_id:" + fresh + "}").contains("\"assigned_to\":" + doc._id + ",");
    }

    @Test
    public void gynaecologistTakesANewPatientAndAnswers() throws Exception {
        UserME doc = patients();
        ActivityChatting a = takeNewPatient();
        assertEquals(fresh, loaded(a));
        waitUntil(() -> texts(a).contains("I have pain"));
        waitUntil(() -> assignedTo(doc));
        type(a, "Rest and drink water");
        // A doctor's message is recognised by the doctor's sender_id followed directly by the date
        // key in the answer text.
        waitUntil(() -> ask("messages.php", "{what:'list-ticket-messages',nextOrPrev:next,startingId:0,limit:9,ticket:" + fresh + "}")
                .contains("\"sender_id\":" + doc._id + ",\"date\""));
        assertEquals("Rest and drink water", texts(a).get(texts(a).size() - 1));
    }

    @Test
    public void takenPatientIsListedAsMineNextTime() throws Exception {
        UserME doc = patients();
        takeNewPatient();
        waitUntil(() -> assignedTo(doc));
        ActivityChatting a = open("ticket-viewing");
        // After being taken, the fresh ticket sits on page 0 after Thanks, and page 1 is empty.
        waitUntil(() -> page(a, 0).getChildCount() == 2);
        assertEquals(asList("Thanks", "I have pain"), texts(page(a, 0)));
        assertEquals(0, page(a, 1).getChildCount());
    }
}
