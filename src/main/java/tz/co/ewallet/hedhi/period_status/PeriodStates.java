/*
 * Holds one cycle record (cycle length, period length, start date, reminder settings, late days)
 * and derives dates and a status from it relative to a reference time, today. The stored start is
 * always normalized by getAmoreCloserCycleDate to the latest cycle start at or before today, and
 * the next period, ovulation and day numbers are all counted from it. resetBaseDate sets today and
 * computes the state; until then getState returns NOT_SET. save writes the record as an upsert
 * keyed on start_date. All times are epoch milliseconds.
 */
package tz.co.ewallet.hedhi.period_status;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import tz.co.ewallet.hedhi.common.DB;

public class PeriodStates {
    private static final int HIGH = 330;
    private static final int LOW = 110;
    private static final int VERY_LOW = 1;
    /**
     * Reference time for every calculation; set at construction and changed only by resetBaseDate.
     */
    private long today;
    /**
     * -1 marks "not set" for cycleDays, periodDays and startDate, which isNotSet checks together.
     */
    private int cycleDays = -1;
    private int periodDays = -1;
    private int reminderDays = 3;
    private long startDate = -1;
    private int lateDays = 0;
    private boolean isReminderSet;
    private PeriodStates.STATE state = STATE.NOT_SET;

    /**
     * Used only by copy, which fills every field except state itself.
     */
    private PeriodStates() {
        today = System.currentTimeMillis();
    }

    public PeriodStates(Context context) {
        today = System.currentTimeMillis();
        // Only the newest row by start_date is read; with an empty table the fields keep their
        // defaults.
        Cursor cursor = DB.getInstance(context).sqlDB
                .rawQuery("select * from period_state order by start_date desc limit 1", null);
        if (cursor.moveToNext()) {
            // cycleDays must be read before start_date, because normalizing the start uses it;
            // with cycleDays still -1 the date would stay unnormalized.
            cycleDays = cursor.getInt(cursor.getColumnIndex("cycle_days"));
            periodDays = cursor.getInt(cursor.getColumnIndex("period_days"));
            startDate = getAmoreCloserCycleDate(cursor.getLong(cursor.getColumnIndex("start_date")));
            isReminderSet = cursor.getInt(cursor.getColumnIndex("is_reminder_set")) == 1;
            reminderDays = cursor.getInt(cursor.getColumnIndex("reminder_days"));
            lateDays = cursor.getInt(cursor.getColumnIndex("late_days"));
        }
        cursor.close();
    }

    /**
     * The cursor must already sit on a row; it is neither moved nor closed here.
     */
    public PeriodStates(Cursor cursor) {
        today = System.currentTimeMillis();
        cycleDays = cursor.getInt(cursor.getColumnIndex("cycle_days"));
        periodDays = cursor.getInt(cursor.getColumnIndex("period_days"));
        startDate = getAmoreCloserCycleDate(cursor.getLong(cursor.getColumnIndex("start_date")));
        isReminderSet = cursor.getInt(cursor.getColumnIndex("is_reminder_set")) == 1;
        reminderDays = cursor.getInt(cursor.getColumnIndex("reminder_days"));
        lateDays = cursor.getInt(cursor.getColumnIndex("late_days"));
    }

    public boolean isNotSet() {
        return cycleDays == -1 && periodDays == -1 && startDate == -1;
    }

    public PeriodStates copy() {
        PeriodStates period = new PeriodStates();
        period.cycleDays = cycleDays;
        period.periodDays = periodDays;
        period.startDate = startDate;
        period.reminderDays = reminderDays;
        period.lateDays = lateDays;
        period.isReminderSet = isReminderSet;
        // state is not copied, so the copy reports NOT_SET until resetBaseDate is called on it.
        period.today = today;
        return period;
    }

    public void setPeriodReminder(Activity context) {
        long dateOfPeriod = getNextPeriodDate();
        // Moves the alarm back by reminderDays whole days; for example, 3 days subtracts
        // 259,200,000 ms.
        dateOfPeriod = dateOfPeriod - (reminderDays * 24 * 60 * 60 * 1000L);
        new PeriodReminder().setReminder(dateOfPeriod, context);
    }

    public void clearReaminder(Activity context) {
        new PeriodReminder().cancelReminder(context);
    }

    int getRemainingDaysToNextPeriod() {
        long daysInMillis = 24 * 60 * 60 * 1000;
        // Division truncates, and 1 is added, so a next period 36 hours away gives 1 + 1 = 2.
        return (int) ((getNextPeriodDate() - today) / daysInMillis) + 1;
    }

    public int getCycleDayNumber() {
        long daysInMillis = 24 * 60 * 60 * 1000;
        long startDate = getAmoreCloserCycleDate(this.startDate);
        long diff = today - startDate;
        return (int) (diff / daysInMillis) + 1;
    }

    public int getCycleDayNumber(long date) {
        long daysInMillis = 24 * 60 * 60 * 1000;
        // Dates more than one cycle length before or after today return 0.
        if (Math.abs(date - today) > cycleDays * daysInMillis) {
            return 0;
        }
        long startDate = getAmoreCloserCycleDate(this.startDate);
        long diff = date - startDate;
        return (int) (diff / daysInMillis) + 1;
    }

    public long getNextPeriodDate() {
        long daysInMillis = 24 * 60 * 60 * 1000;
        long nextStartDate = getAmoreCloserCycleDate(this.startDate);
        long nextPeriod = nextStartDate + (cycleDays * daysInMillis);
        return nextPeriod;
    }

    public long getOvulationDate() {
        long daysInMillis = 24 * 60 * 60 * 1000;
        long nextStartDate = getAmoreCloserCycleDate(this.startDate);
        //14 is average day and not real day
        long ovulationDate = nextStartDate + ((cycleDays - 14) * daysInMillis);
        return ovulationDate;
    }

    int getPregnancyProbability() {
        long daysInMillis = 24 * 60 * 60 * 1000;
        // Truncation toward zero makes days 0 from just under a day after ovulation to just under
        // a day before it. HIGH therefore covers days -1 to 4, and anything else is VERY_LOW.
        long days = (getOvulationDate() - today) / daysInMillis;
        if (days == 0) {
            return HIGH;
        }
        if (days > 0 && days < 5) {
            return HIGH;
        }
        if (days == -1) {
            return HIGH;
        }
        return VERY_LOW;
    }

    private int getDaysToOvulationWindow() {
        long daysInMillis = 24 * 60 * 60 * 1000;
        // Dividing the epoch times gives whole UTC day numbers, so the result counts days from
        // today to the day the window opens.
        long days = getOvulationDate() / daysInMillis;
        // the window opens five days before ovulation
        days = days - 5;
        long todayDays = today / daysInMillis;
        long remainingWindowDays = days - todayDays;
        return (int) remainingWindowDays;
    }

    public int getCycleDays() {
        return cycleDays;
    }

    public int getPeriodDays() {
        return periodDays;
    }

    public long getStartDate() {
        return startDate;
    }

    /**
     * Returns the latest start at or before today that is a whole number of cycles from date. With
     * a 28-day cycle, a date 30 days ago gives today minus 2 days. A date 5 days ahead gives a
     * remainder of -5 days (Java keeps the sign), so the result is today minus 23 days.
     */
    private long getAmoreCloserCycleDate(long date) {
        //this means cycle days is invalid
        if (cycleDays < 1) {
            return date;
        }
        long daysInMillis = 24 * 60 * 60 * 1000;
        long cycleMillis = cycleDays * daysInMillis;
        long diffBetweenToday = (today - date) % cycleMillis;
        if (diffBetweenToday >= 0) {
            long pastDate = today - diffBetweenToday;
            return pastDate;
        }
        return today - (cycleMillis + diffBetweenToday);
    }

    public boolean isPeriodStartingToday() {
        // startDate is already the latest cycle start, so the period starts today while that start
        // is less than a day ago.
        long startDayEnd = this.startDate + (24 * 60 * 60 * 1000L);
        // This uses the system clock, not today, so resetBaseDate does not affect it.
        return startDayEnd > System.currentTimeMillis() && !isLate();
    }

    public boolean isInPeriod() {
        int dayNumber = getCycleDayNumber();
        if (dayNumber >= 1 && dayNumber <= periodDays) {
            return true;
        }
        return false;
    }

    private boolean isOvulating() {
        long over = today - getOvulationDate();
        // True for the 24 hours that start at the ovulation time.
        if (over >= 0 && over < (24 * 60 * 60 * 1000)) {
            return true;
        }
        return false;
    }

    private boolean isPregnancyProbable() {
        return getPregnancyProbability() > LOW;
    }

    private boolean isOvulationWindowApproaching() {
        int days = getDaysToOvulationWindow();
        boolean isProbable = days < 3 && days > 0;
        return isProbable;
    }

    public boolean isPeriodApproaching() {
        int days = getRemainingDaysToNextPeriod();
        // Only 1 or 2 remaining days count as approaching.
        boolean isProbable = days < 3 && days > 0;
        return isProbable;
    }

    /**
     * This must be called before getState returns anything but NOT_SET; startDate is not
     * renormalized here, but each date method normalizes it again against the new today.
     */
    public void resetBaseDate(long date) {
        today = date;
        resetState();
    }

    public void setStartDate(long startDate) {
        // Normalizing uses the current cycleDays, so setCycleDays should come first.
        this.startDate = getAmoreCloserCycleDate(startDate);
    }

    public void setCycleDays(int cycleDays) {
        this.cycleDays = cycleDays;
    }

    public void setPeriodDays(int periodDays) {
        this.periodDays = periodDays;
    }

    public void save(DB db) {
        ContentValues values = new ContentValues();
        values.put("cycle_days", cycleDays);
        values.put("start_date", startDate);
        values.put("late_days", lateDays);
        values.put("period_days", periodDays);
        values.put("reminder_days", reminderDays);
        values.put("is_reminder_set", isReminderSet ? 1 : 0);
        // Because the start is normalized, a record saved in a later cycle has a new start_date
        // and becomes a new row instead of updating the old one.
        Cursor cursor = db.sqlDB.rawQuery("select * from period_state where start_date=? limit 1"
                , new String[]{String.valueOf(startDate)});
        String message;
        if (cursor.getCount() > 0) {
            int count = db.sqlDB.update("period_state", values, "start_date=?",
                    new String[]{String.valueOf(startDate)});
            message = "inserted " + count;
        } else {
            long id = db.sqlDB.insert("period_state", null, values);
            message = "updated" + id;
        }
        Log.e("saved is ", message);
        cursor.close();
    }

    public void setEnabledPeriodNotification(boolean isEnabled) {
        isReminderSet = isEnabled;
    }

    public void setPeriodNotificationDays(int days) {
        reminderDays = days;
    }

    public boolean isPeriodNotificationEnabled() {
        return isReminderSet;
    }

    public int getReminderDays() {
        return reminderDays;
    }

    public boolean isReminderSet() {
        return isReminderSet;
    }

    public int getLateDays() {
        // A stored late count wins; otherwise days since the start minus the cycle length is used.
        // For example, 30 days with a 28-day cycle gives 2, while 20 days gives -8 and returns 0.
        if (lateDays > 0) {
            return lateDays;
        }
        long dayInMillis = 24 * 60 * 60 * 1000;
        long duration = System.currentTimeMillis() - startDate;
        int lateDays = (int) ((duration / dayInMillis) - cycleDays);
        if (lateDays < 0) {
            return 0;
        }
        return lateDays;
    }

    public boolean isLate() {
        // This looks only at the stored lateDays, not the value getLateDays computes.
        return lateDays > 0;
    }

    private void resetState() {
        // Checks run in priority order and the first match wins; for example, a stored late count
        // gives LATE even during the ovulation window.
        if (isLate()) {
            state = STATE.LATE;
        } else if (isInPeriod()) {
            state = STATE.IN_PERIOD;
        } else if (isOvulating()) {
            state = STATE.OVULATING;
        } else if (isPregnancyProbable()) {
            state = STATE.HIGH_CHANCE;
        } else if (isPeriodApproaching()) {
            state = STATE.APPROACHING_PERIOD;
        } else if (isOvulationWindowApproaching()) {
            state = STATE.FERTILITY_APPROACHING;
        } else {
            state = STATE.LOW_CHANCE;
        }
    }

    public STATE getState() {
        return state;
    }

    public void setLate(int lateDays, DB db) {
        this.lateDays = lateDays;
        // The record is saved straight away, keyed on the current startDate.
        save(db);
    }

    public enum STATE {
        NOT_SET, FERTILITY_APPROACHING, OVULATING, HIGH_CHANCE, LOW_CHANCE, LATE, APPROACHING_PERIOD, IN_PERIOD
    }

}
