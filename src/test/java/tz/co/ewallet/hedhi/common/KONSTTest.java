/*
 * Tests the KONST helpers. isNone accepts blank or placeholder strings, and sameDate compares
 * calendar days. getDateString gives Today, Yesterday or a formatted date, and getMothAndDay gives
 * a short month and day.
 */
package tz.co.ewallet.hedhi.common;

import static org.junit.Assert.*;

import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

import tz.co.ewallet.hedhi.AppTest;

public class KONSTTest extends AppTest {
    @Test
    public void isNoneAndSameDate() {
        // Case and surrounding spaces are ignored, so " NULL " and "False" count as none, while
        // "nullable" does not. The Object overload counts only null itself, not the string "null".
        for (String none : new String[]{null, "", "  ", " NULL ", "False", "undefined"})
            assertTrue(none, KONST.isNone(none));
        assertFalse(KONST.isNone("nullable"));
        assertTrue(KONST.isNone((Object) null));
        assertFalse(KONST.isNone((Object) "null"));

        Calendar c = new GregorianCalendar(2024, Calendar.JANUARY, 10, 0, 1);
        long early = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 23);
        // 00:01 and 23:01 fall on the same day. One more hour crosses midnight, and the same day a
        // year later is a different date.
        assertTrue(KONST.sameDate(early, c.getTimeInMillis()));
        c.add(Calendar.HOUR_OF_DAY, 1);
        assertFalse(KONST.sameDate(early, c.getTimeInMillis()));
        assertFalse(KONST.sameDate(early, new GregorianCalendar(2025, Calendar.JANUARY, 10, 0, 1).getTimeInMillis()));
    }

    @Test
    public void dateStrings() {
        Resources res = app.getResources();
        assertEquals("Today", KONST.getDateString(System.currentTimeMillis(), res));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        String formatted = new SimpleDateFormat("yyyy-MMM-dd", Locale.ENGLISH).format(yesterday.getTime());
        // Yesterday is expected only when yesterday is in the current month. On the first of a
        // month the formatted date, such as 2024-Feb-29, is expected instead.
        assertEquals(yesterday.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH) ? "Yesterday" : formatted,
                KONST.getDateString(yesterday.getTimeInMillis(), res));
        long march5 = new GregorianCalendar(2024, Calendar.MARCH, 5, 12, 0).getTimeInMillis();
        assertEquals("2024-Mar-05", KONST.getDateString(march5, res));

        // A time of 0 gives "-" instead of a date.
        assertEquals("-", KONST.getMothAndDay(res, 0));
        assertEquals("Mar: 05", KONST.getMothAndDay(res, march5));
        assertEquals("Dec: 25", KONST.getMothAndDay(res, new GregorianCalendar(2024, Calendar.DECEMBER, 25).getTimeInMillis()));
    }
}
