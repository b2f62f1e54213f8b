/*
 * Tests TicketAdapter paging from the local database for a gynaecologist. Assigned tickets page in
 * oldest first on the first page, and unassigned ones go to the second. Repeated prev and next
 * loads plus a ticket added in front must leave each ticket in exactly one row matching its
 * position. TicketTest.ticket gives every ticket the text t plus its id, so a row's text shows
 * which position it holds.
 */
package tz.co.ewallet.hedhi.chatting;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import tz.co.ewallet.hedhi.AppTest;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.UserME;

public class TicketAdapterTest extends AppTest {
    @Test
    public void localTicketsPageInOldestFirstForTheirGynaecologist() throws Exception {
        UserME doc = signIn("Dr Neema", GYNAECOLOGIST);
        for (int i = 1; i <= 20; i++)
            TicketTest.ticket(i, 5, i == 20 ? 0 : doc._id).save(DB.getInstance(app));
        ActivityChatting a = MessageListTest.open("ticket-viewing");
        TicketViewing mine = (TicketViewing) ((TicketPager) a.currentFragment).getChildFragmentManager().getFragments().get(0);
        waitUntil(() -> mine.adapter.getItemCount() == 19);
        // Older tickets go in above the rows shown, so the list is scrolled up to them.
        TicketPagerTest.page(a, 0).scrollToPosition(0);
        waitUntil(() -> true);
        List<String> rows = MessageListTest.texts(TicketPagerTest.page(a, 0)), expected = new ArrayList<>();
        // The expected texts are t1, t2 and so on, one for each row on screen, so any gap or
        // repeat fails.
        for (int i = 1; i <= rows.size(); i++)
            expected.add("t" + i);
        assertEquals(expected, rows);
        assertEquals(List.of("t20"), MessageListTest.texts(TicketPagerTest.page(a, 1)));
    }

    @Test
    public void ticketsAddedInFrontOrByRepeatedLoadsShowOnceEachInItsRow() throws Exception {
        UserME doc = signIn("Dr Neema", GYNAECOLOGIST);
        for (int i = 5; i <= 19; i++)
            TicketTest.ticket(i, 5, doc._id).save(DB.getInstance(app));
        ActivityChatting a = MessageListTest.open("ticket-viewing");
        TicketAdapter adapter = ((TicketViewing) ((TicketPager) a.currentFragment).getChildFragmentManager().getFragments().get(0)).adapter;
        RecyclerView rv = TicketPagerTest.page(a, 0);
        waitUntil(() -> rv.getChildCount() > 0);
        for (int i = 2; i <= 22; i++)
            if (i < 5 || i > 19) TicketTest.ticket(i, 5, doc._id).save(DB.getInstance(app));
        for (int i = 0; i < 3; i++) {
            adapter.load("prev", a);
            adapter.load("next", a);
        }
        waitUntil(() -> adapter.getItemCount() >= 21);
        // Ticket 1 goes in front, making 22 tickets. A row at layout position p must then read
        // t(p+1); for example, position 0 reads t1.
        adapter.addNew(false, TicketTest.ticket(1, 5, doc._id));
        Thread.sleep(300);
        waitUntil(() -> true);
        assertEquals(22, adapter.getItemCount());
        for (int i = 0; i < rv.getChildCount(); i++)
            assertEquals("t" + (rv.getChildLayoutPosition(rv.getChildAt(i)) + 1), MessageListTest.texts(rv).get(i));
    }
}
