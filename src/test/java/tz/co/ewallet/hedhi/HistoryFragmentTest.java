/*
 * Checks the history tab for a cycle stored two days ago with 28 cycle days and 5 period days. It
 * shows one row for the latest cycle, then fifteen future cycles after the future-cycles button is
 * pressed. row reads a bound row's four summary texts followed by every range and label text, and
 * expected builds the same list from a cycle start.
 */
package tz.co.ewallet.hedhi;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;

import tz.co.ewallet.hedhi.common.KONST;

public class HistoryFragmentTest extends AppTest {
    /**
     * Formats the moment that lies the given number of whole days after start, in English, so
     * expected texts don't depend on the device locale.
     */
    static String f(String pattern, long start, int days) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(start + days * KONST.DAY_MILLISECONDS));
    }

    private static List<String> row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        View v = holder.itemView;
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.start, R.id.end, R.id.period_days, R.id.cycle_days})
            texts.add(((TextView) v.findViewById(id)).getText().toString());
        ViewGroup ranges = v.findViewById(R.id.ranges);
        for (int i = 0; i < ranges.getChildCount(); i++)
            texts.add(((TextView) ranges.getChildAt(i)).getText().toString());
        return texts;
    }

    private static List<String> expected(long s) {
        // For a 5-day period in a 28-day cycle, the ranges run from the cycle start as days 0-5
        // Period, 5-9 Low, 9-16 High and 16-28 Low, and the end is start plus 28 days.
        return List.of("Start: " + f("MMM d", s, 0), "End: " + f("MMM d", s, 28), "Period: 5 days", "Cycle: 28 days",
                f("dd", s, 0) + " - " + f("dd", s, 5), "Period", f("dd", s, 5) + " - " + f("dd", s, 9), "Low",
                f("dd", s, 9) + " - " + f("dd", s, 16), "High", f("dd", s, 16) + " - " + f("dd", s, 28), "Low");
    }

    @Test
    public void pastShowsLatestCycleAndFutureFifteen() {
        signIn("Asha", "asha@example.com");
        long start = HomeFragmentTest.store(app, 2, 28, 5).getStartDate();
        Main main = Robolectric.setupActivity(Main.class);
        main.pager.setCurrentItem(3);
        waitUntil(() -> true);
        Fragment history = null;
        // Page 3 is the history tab, and the last HistoryFragment that the manager holds is the
        // one used.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof HistoryFragment) history = f;
        RecyclerView list = history.getView().findViewById(R.id.cycle_histories);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(expected(start), row(list, 0));

        history.getView().findViewById(R.id.future_cycles).performClick();
        assertEquals(15, list.getAdapter().getItemCount());
        // Future rows start one cycle on: row i begins at start + (i + 1) * 28 days, so row 14
        // begins 15 cycles after the stored start.
        assertEquals(expected(start + 28 * KONST.DAY_MILLISECONDS), row(list, 0));
        assertEquals(expected(start + 15 * 28 * KONST.DAY_MILLISECONDS), row(list, 14));
    }
}
