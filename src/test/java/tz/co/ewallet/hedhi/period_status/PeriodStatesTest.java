/*
 * Checks PeriodStates' cycle arithmetic on a cycle stored through HomeFragmentTest.store. With a
 * 28-day cycle and 5-day period the tests trace the day number, next period, ovulation, days
 * remaining and lateness. They also check that a copy can move its base date and start date
 * without touching the original. Lateness saved with setLate is read back by a new instance.
 */
package tz.co.ewallet.hedhi.period_status;

import static org.junit.Assert.*;
import static tz.co.ewallet.hedhi.common.KONST.DAY_MILLISECONDS;

import org.junit.Test;

import tz.co.ewallet.hedhi.AppTest;
import tz.co.ewallet.hedhi.HomeFragmentTest;
import tz.co.ewallet.hedhi.common.DB;

public class PeriodStatesTest extends AppTest {
    @Test
    public void cycleDayNextPeriodAndOvulation() {
        assertTrue(new PeriodStates(app).isNotSet());
        // store returns the saved cycle, whose start date every expectation below is measured
        // from; with these values today is day 3.
        long start = HomeFragmentTest.store(app, 30, 28, 5).getStartDate();
        PeriodStates ps = new PeriodStates(app);
        assertEquals(start, ps.getStartDate());
        assertEquals(3, ps.getCycleDayNumber());
        // Days count from 1, so 12 full days and a second after the start is day 13.
        assertEquals(13, ps.getCycleDayNumber(start + 12 * DAY_MILLISECONDS + 1000));
        // A date past the 28-day cycle, here 40 days on, gives day 0.
        assertEquals(0, ps.getCycleDayNumber(start + 40 * DAY_MILLISECONDS));
        assertEquals(start + 28 * DAY_MILLISECONDS, ps.getNextPeriodDate());
        // Ovulation falls 14 days after the start, half of the 28-day cycle.
        assertEquals(start + 14 * DAY_MILLISECONDS, ps.getOvulationDate());
        PeriodStates later = ps.copy();
        later.resetBaseDate(start + 2 * DAY_MILLISECONDS + 1000);
        // Two days and a second after the start leaves 26 of the 28 days.
        assertEquals(26, later.getRemainingDaysToNextPeriod());
        assertEquals(0, ps.getLateDays());
        assertFalse(ps.isPeriodStartingToday());

        PeriodStates copy = ps.copy();
        long next = start + 28 * DAY_MILLISECONDS;
        // The copy's base date is moved to the next period, 28 days after the start.
        copy.resetBaseDate(next);
        copy.setStartDate(next);
        assertEquals(next, copy.getStartDate());
        // Starting the period on the base date makes it day 1 and the state IN_PERIOD.
        assertEquals(1, copy.getCycleDayNumber());
        assertEquals(PeriodStates.STATE.IN_PERIOD, copy.getState());
        copy.setStartDate(next + 3 * DAY_MILLISECONDS);
        // A start 3 days after the base date is not kept as given; the copy reports next − 25
        // days, i.e. 3 days after the original start.
        assertEquals(next - 25 * DAY_MILLISECONDS, copy.getStartDate());
        // None of the copy's changes reach the original, which keeps its start, day 3 and NOT_SET
        // state.
        assertEquals(start, ps.getStartDate());
        assertEquals(3, ps.getCycleDayNumber());
        assertEquals(PeriodStates.STATE.NOT_SET, ps.getState());
    }

    @Test
    public void periodStartsTodayOneCycleAfterTheStoredStart() {
        HomeFragmentTest.store(app, 28, 28, 5);
        // With 28 passed to store, the next period falls on today.
        assertTrue(new PeriodStates(app).isPeriodStartingToday());
    }

    @Test
    public void stateChosenForEachDayAndWhenLate() {
        long start = HomeFragmentTest.store(app, 2, 28, 5).getStartDate();
        PeriodStates ps = new PeriodStates(app);
        String states = "";
        // In a 28-day cycle with a 5-day period: days 1–5 IN_PERIOD, 6 LOW_CHANCE, 9
        // FERTILITY_APPROACHING, 10 and 16 HIGH_CHANCE, 15 OVULATING, 17 LOW_CHANCE and 27
        // APPROACHING_PERIOD.
        for (int day : new int[]{1, 5, 6, 9, 10, 15, 16, 17, 27}) {
            ps.resetBaseDate(start + (day - 1) * DAY_MILLISECONDS + 1000);
            states += day + ":" + ps.getState() + " ";
        }
        assertEquals("1:IN_PERIOD 5:IN_PERIOD 6:LOW_CHANCE 9:FERTILITY_APPROACHING 10:HIGH_CHANCE 15:OVULATING "
                + "16:HIGH_CHANCE 17:LOW_CHANCE 27:APPROACHING_PERIOD ", states);

        // setLate writes to the database, so a new instance reads the 4 late days back.
        ps.setLate(4, DB.getInstance(app));
        PeriodStates late = new PeriodStates(app);
        assertTrue(late.isLate());
        assertEquals(4, late.getLateDays());
        late.resetBaseDate(start);
        // Even on the start date the state is LATE while the cycle is marked late.
        assertEquals(PeriodStates.STATE.LATE, late.getState());
    }
}
