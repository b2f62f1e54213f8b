package tz.co.ewallet.hedhi.chatting;

import static org.junit.Assert.assertEquals;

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
        List<String> rows = MessageListTest.texts(TicketPagerTest.page(a, 0)), expected = new ArrayList<>();
        for (int i = 1; i <= rows.size(); i++)
            expected.add("t" + i);
        assertEquals(expected, rows);
        assertEquals(List.of("t20"), MessageListTest.texts(TicketPagerTest.page(a, 1)));
    }
}
