/*
 * Checks the 18-month calendar that both the home screen's calendar button and CalendarActivity
 * show, for a cycle stored two days ago with 28 cycle days and 5 period days. Month pages are
 * bound straight through the adapter instead of being scrolled into view, and then their title
 * child and single day cells are read. assertCalendar holds the checks that both entry points
 * share.
 */
package tz.co.ewallet.hedhi;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CalendarFragmentTest extends AppTest {
    /**
     * Creates and binds a fresh holder for one position, so any month can be read without the
     * RecyclerView having laid it out.
     */
    private static ViewGroup month(RecyclerView months, int position) {
        RecyclerView.ViewHolder holder = months.getAdapter().createViewHolder(months, 0);
        months.getAdapter().bindViewHolder(holder, position);
        return (ViewGroup) holder.itemView;
    }

    private static int colour(RecyclerView months, int days) {
        Calendar now = Calendar.getInstance(), day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        // Position 6 is the current month because the list starts six months back. For example,
        // with today in December and the day 20 days on in January of next year, this gives 6 +
        // 12*1 + (0 - 11) = 7.
        int position = 6 + 12 * (day.get(Calendar.YEAR) - now.get(Calendar.YEAR)) + day.get(Calendar.MONTH) - now.get(Calendar.MONTH);
        // Day d sits at child 7 + d, and the assertion below checks that the cell really shows d
        // as two digits.
        TextView date = (TextView) month(months, position).getChildAt(7 + day.get(Calendar.DAY_OF_MONTH));
        assertEquals(String.format("%02d", day.get(Calendar.DAY_OF_MONTH)), date.getText().toString());
        return ((ColorDrawable) date.getBackground()).getColor();
    }

    private static void title(RecyclerView months, int position, int monthsFromNow) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthsFromNow);
        assertEquals(new SimpleDateFormat("MMMM - yyyy", Locale.ENGLISH).format(c.getTime()),
                ((TextView) month(months, position).getChildAt(0)).getText().toString());
    }

    private static void assertCalendar(Activity activity) {
        RecyclerView months = activity.findViewById(R.id.months);
        assertEquals(18, months.getAdapter().getItemCount());
        title(months, 0, -6);
        title(months, 6, 0);
        title(months, 17, 11);
        // Today is cycle day 3, so the offsets 0, 8, 12 and 20 land in four different stretches of
        // the day strip that HomeFragmentTest checks.
        assertEquals(0xAAFF8899, colour(months, 0));
        assertEquals(0x5522AA22, colour(months, 8));
        assertEquals(0x5555CC55, colour(months, 12));
        assertEquals(0x55CCCCCC, colour(months, 20));
    }

    @Test
    public void viewCalendarOnHomeOpensColouredMonths() {
        signIn("Asha", "asha@example.com");
        HomeFragmentTest.store(app, 2, 28, 5);
        Main main = Robolectric.setupActivity(Main.class);
        main.findViewById(R.id.view_calendar).performClick();
        // waitUntil with an already-true condition just idles the main looper once, which lets the
        // click's fragment transaction run.
        waitUntil(() -> true);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("message-viewing") instanceof CalendarFragment);
        assertCalendar(main);
    }

    @Test
    public void calendarActivityShowsTheSameCalendar() {
        HomeFragmentTest.store(app, 2, 28, 5);
        assertCalendar(Robolectric.setupActivity(CalendarActivity.class));
    }
}
