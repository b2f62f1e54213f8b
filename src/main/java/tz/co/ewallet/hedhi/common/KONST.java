/*
 * Holds shared constants for server paths, pages, intent flags and message types, plus small
 * helpers that test for empty server replies and format dates for display.
 */
package tz.co.ewallet.hedhi.common;

import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tz.co.ewallet.hedhi.R;

public class KONST {
    /**
     * The server that Tuma posts to; the system property hedhi.base_url points a run or a test at
     * another one.
     */
    public static final String BASE_URL=System.getProperty("hedhi.base_url","https://api.example/mobile/android3");
    public static final String USER_URL="/users.php";
    public static final String POST_URL="/posts.php";
    public static final String REPLIES_URL="/replies.php";
    public static final String TICKET_URL="/tickets.php";
    public static final String MESSAGE_URL="/messages.php";
    public static final int HOME_PAGE=0;
    public static final int CHAT_PAGE=1;
    public static final int FORUM_PAGE=2;
    public static final int SETTING_PAGE=3;
    public static final String RECEIVE_MESSAGE_INTENT="new-message-receive";
    public static final String CHAT_LOGIN_FLAG="message-viewing";
    public static final String MESSAGE_VIEWING_FLAG="message-viewing";
    public static final String TICKET_VIEWING_FLAG="ticket-viewing";
    public static final String BROADCAST_MESSAGE_FLAG="new-message-broadcast";
    public static final int MESSAGE_NORMAL=-1001;
    public static final int MESSAGE_SYSTEM=-1002;
    public static final int MESSAGE_DATE_DIVIDER=-1000;
    public static final int GENERAL=-10002365;

    /**
     * 24 × 60 × 60 × 1000.
     */
    public static final long DAY_MILLISECONDS = 86400000L;
    /**
     * In milliseconds: 30 seconds between sync polls; CustomAdapter allows online lookups at half
     * that.
     */
    public static final int SYNCHRONIZATION_INTERVAL = 30000;


    public static final int MESSAGE_PENDING_SEND = 2;
    public static final int MESSAGE_SENDING_FAILED = 3;
    /**
     * Gives the year, English short month and two-digit day, separated by hyphens.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MMM-dd",Locale.ENGLISH);

    /**
     * Treats null, blank text and, ignoring case and surrounding spaces, the words false, null and
     * undefined as no value: " NULL " is None, but "0" is not.
     */
    public static boolean isNone(String val){
        if(val==null)val="";
        else val=val.trim().toLowerCase();
        return val.isEmpty() || val.equals("false") || val.equals("null") || val.equals("undefined");
    }

    /**
     * Only null counts here; an argument whose static type is String picks the overload above
     * instead.
     */
    public static boolean isNone(Object val){
        return val==null;
    }

    /**
     * Same calendar day in the default time zone, compared by year and day of year.
     */
    public static boolean sameDate(long date1,long date2){
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTimeInMillis(date1);
        cal2.setTimeInMillis(date2);
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static String getDateString(long date, Resources res){
        Calendar now = Calendar.getInstance();
        Calendar dateToCalculate = Calendar.getInstance();
        dateToCalculate.setTimeInMillis(date);
        // Today or yesterday is named only within the current month and year: on the 15th, the
        // 14th gives yesterday, while the last day of the previous month gets the formatted date.
        if(now.get(Calendar.YEAR) == dateToCalculate.get(Calendar.YEAR) &&
                now.get(Calendar.MONTH) == dateToCalculate.get(Calendar.MONTH)){
            int d1 = now.get(Calendar.DAY_OF_MONTH), d2 = dateToCalculate.get(Calendar.DAY_OF_MONTH);
            if(d1-d2 == 1)
                return res.getString(R.string.yesterday);
            else if(d1 == d2)
                return res.getString(R.string.today);
            return simpleDateFormat.format(date);
        }
        return simpleDateFormat.format(date);
    }
    public static String getMothAndDay(Resources res,long date){
        String[] string_array = res.getStringArray(R.array.short_month);
        // Times below 1 give "-"; otherwise the day is padded to two digits, 5 becoming "05",
        // after the short month name chosen by the zero-based Calendar.MONTH.
        if(date<1)return "-";
        Date d=new Date(date);
        Calendar c=Calendar.getInstance();
        c.setTime(d);
        String day = String.format(Locale.ENGLISH,c.get(Calendar.DAY_OF_MONTH)>9?
                "%d":"0%d",c.get(Calendar.DAY_OF_MONTH));
        return string_array[c.get(Calendar.MONTH)]+": "+day;
    }
}
