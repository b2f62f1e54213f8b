/*
 * Shows the calendar screen by inflating the activity_calendar layout, with no other setup.
 */
package tz.co.ewallet.hedhi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class CalendarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
    }
}
