/*
 * Checks Main's home screen: the breast-test start button, the strip of cycle days for a stored
 * cycle, the status for a tapped day and the three-page breast test. store is shared with the
 * other tests and saves a cycle whose start lies a given number of days back. selectToday resets
 * the static selected day that PeriodStateView keeps, before and after every test.
 */
package tz.co.ewallet.hedhi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.support.design.widget.TabLayout;
import android.support.v4.app.*;
import android.support.v4.view.*;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.*;

import org.junit.*;
import org.robolectric.Robolectric;

import tz.co.ewallet.hedhi.breast_test.BreastTestPager;
import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.KONST;
import tz.co.ewallet.hedhi.period_status.PeriodStates;
import tz.co.ewallet.hedhi.period_status.views.PeriodStateView;

public class HomeFragmentTest extends AppTest {
    /**
     * Returns the saved PeriodStates so callers can read it back; HistoryFragmentTest, for
     * example, builds its expected dates from its start date.
     */
    public static PeriodStates store(Context context, int daysAgo, int cycle, int period) {
        PeriodStates ps = new PeriodStates(context);
        ps.setCycleDays(cycle);
        ps.setPeriodDays(period);
        ps.setStartDate(System.currentTimeMillis() - daysAgo * KONST.DAY_MILLISECONDS);
        ps.save(DB.getInstance(context));
        return ps;
    }

    @Before
    @After
    public void selectToday() throws Exception {
        // The field is static, so it outlives a test within the same JVM. Resetting it both before
        // and after each test keeps a day tapped in one test from carrying into the next.
        java.lang.reflect.Field date = PeriodStateView.class.getDeclaredField("date");
        date.setAccessible(true);
        date.setLong(null, System.currentTimeMillis());
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenOpensSettingsAsNewUser() {
        signIn("Asha", "asha@example.com");
        Main main = Robolectric.setupActivity(Main.class);
        main.findViewById(R.id.breast_test).performClick();
        // An already-true condition makes waitUntil idle the main looper just once, so the click's
        // fragment transaction runs before the lookup by tag.
        waitUntil(() -> true);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("message-viewing") instanceof BreastTestPager);
        main.findViewById(R.id.start_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
        assertEquals("new", next.getStringExtra("new"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void showsCycleStripAndTappedDay() {
        signIn("Asha", "asha@example.com");
        store(app, 2, 28, 5);
        Main main = Robolectric.setupActivity(Main.class);
        assertEquals("5", text(main, R.id.period_length));
        assertEquals("28", text(main, R.id.cycle_length2));
        // A start two days ago makes today cycle day 3.
        assertEquals("3", text(main, R.id.status_message_today));
        assertEquals("You are on your period", text(main, R.id.status_message_main));
        assertEquals("You are on your period", text(main, R.id.status_message));

        RecyclerView strip = main.findViewById(R.id.cycle_days_list);
        RecyclerView.Adapter adapter = strip.getAdapter();
        List<String> groups = new ArrayList<>();
        ViewGroup high = null, firstDays = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(strip, 0);
            adapter.bindViewHolder(holder, i);
            ViewGroup days = holder.itemView.findViewById(R.id.siku);
            // Items whose day container is empty are skipped, so groups only counts stretches that
            // actually show days.
            if (days.getChildCount() == 0) continue;
            String label = text(holder.itemView, R.id.label);
            groups.add(label + " " + days.getChildCount());
            if (firstDays == null) firstDays = days;
            if (high == null && label.equals("High")) high = days;
        }
        // The group sizes add up to 28, one cycle counted from today: 3 remaining period days,
        // then low, high, one ovulation day, high, low and the first 2 period days of the next
        // cycle.
        assertEquals("[Period 3, Low 4, High 5, Ovulation 1, High 1, Low 12, Period 2]", groups.toString());
        long now = System.currentTimeMillis();
        assertEquals(HistoryFragmentTest.f("MMM", now, 0).toUpperCase(), text(main, R.id.month));
        assertEquals("Today", text(firstDays.getChildAt(0), R.id.day_name));
        assertEquals(HistoryFragmentTest.f("dd", now, 1), text(firstDays.getChildAt(1), R.id.day));
        assertEquals(HistoryFragmentTest.f("EEE", now, 1), text(firstDays.getChildAt(1), R.id.day_name));

        // The first High group starts after 3 + 4 = 7 days, so its second day is today + 8, which
        // is the date the status line must show.
        high.getChildAt(1).performClick();
        assertEquals("High chance of pregnancy", text(main, R.id.status_message_main));
        assertEquals(HistoryFragmentTest.f("EEE d-MMM, yyyy", now, 8), text(main, R.id.status_todays_date));

        main.findViewById(R.id.startChatButton).performClick();
        // Page 1 is the chat tab.
        assertEquals(1, main.pager.getCurrentItem());
    }

    @Test
    public void breastTestButtonOpensThreeNumberedPages() {
        signIn("Asha", "asha@example.com");
        store(app, 2, 28, 5);
        org.robolectric.android.controller.ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        main.findViewById(R.id.breast_test).performClick();
        waitUntil(() -> true);
        Fragment test = main.getSupportFragmentManager().findFragmentByTag("message-viewing");
        TabLayout tabs = test.getView().findViewById(R.id.forum_tabs);
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++)
            assertEquals(String.valueOf(i + 1), ((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        ViewPager pages = test.getView().findViewById(R.id.forum_pager);
        assertEquals("In front of a mirror", text(pages, R.id.title));
        tabs.getTabAt(2).select();
        waitUntil(() -> true);
        // The page fragment is fetched through the adapter's instantiateItem for the current item
        // after tab 2 has been selected.
        Fragment lying = (Fragment) pages.getAdapter().instantiateItem(pages, pages.getCurrentItem());
        assertEquals("Lying down", text(lying.getView(), R.id.title));

        // After the activity is recreated, the fragment under the same tag must still give Lying
        // down for position 2.
        test = controller.recreate().get().getSupportFragmentManager().findFragmentByTag("message-viewing");
        pages = test.getView().findViewById(R.id.forum_pager);
        lying = (Fragment) pages.getAdapter().instantiateItem(pages, 2);
        assertEquals("Lying down", text(lying.getView(), R.id.title));
    }
}
