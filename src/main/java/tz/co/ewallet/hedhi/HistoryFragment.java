/*
 * Lists menstrual cycles in a RecyclerView and switches between two sources. One is the newest
 * saved row of the period_state table; the other is fifteen cycles projected forward from the
 * current state. Each row shows start and end dates, period and cycle lengths, and a grid of
 * coloured day ranges for period, low-chance and high-chance days. The adapter loads the data and
 * tints the two toggle buttons. The holder formats each cycle with the fragment-wide calendar,
 * months and themes fields, which the adapter constructor fills before any row is bound.
 */
package tz.co.ewallet.hedhi;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import tz.co.ewallet.hedhi.common.DB;
import tz.co.ewallet.hedhi.common.UserME;
import tz.co.ewallet.hedhi.period_status.PeriodStates;
import tz.co.ewallet.hedhi.period_status.views.PeriodTheme;

public class HistoryFragment extends Fragment {

    String[] months;
    /**
     * Shared by all holders for date arithmetic; every use sets its time first, so no value
     * carries over between calls.
     */
    Calendar calendar = Calendar.getInstance();
    Map<PeriodStates.STATE, PeriodTheme> themes;
    private TextView pastButton;
    private TextView futureButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history, container, false);
        UserME user = UserME.create(DB.getInstance(view.getContext()));
        // Without a stored user, the buttons and list are never wired and the bare layout is
        // returned.
        if (user == null) {
            return view;
        }
        futureButton = view.findViewById(R.id.future_cycles);
        pastButton = view.findViewById(R.id.past_cycles);

        RecyclerView historyContainer = view.findViewById(R.id.cycle_histories);
        // The adapter attaches itself to the list and loads the past view, so futureButton and
        // pastButton must already be found above.
        HistoryAdapter historyAdapter = new HistoryAdapter(historyContainer);
        pastButton.setOnClickListener(v -> {
            historyAdapter.showPast();
        });
        futureButton.setOnClickListener(v -> {
            historyAdapter.showFuture();
        });
        return view;
    }


    class HistoryAdapter extends RecyclerView.Adapter<HistoryHolder> {
        List<PeriodStates> periodStates = new ArrayList<>();
        Context context;

        HistoryAdapter(RecyclerView container) {

            context = container.getContext();
            // Sets the first data set and button tints before the list is attached; no row is
            // bound yet, which is why months and themes can follow.
            showPast();
            container.setLayoutManager(new LinearLayoutManager(context));
            container.setAdapter(this);
            // Indexed by Calendar.MONTH, which runs from 0 to 11, so the array needs twelve
            // entries.
            months = context.getResources().getStringArray(R.array.short_month);
            themes = new PeriodTheme(PeriodStates.STATE.NOT_SET, context).getAllTheme();
        }

        private void faintButton(TextView button) {
            // Same tint as showButton at a lower alpha, so the inactive toggle looks washed out.
            DrawableCompat.setTint(button.getBackground(), 0x99FFBBAA);
            button.setTextColor(0xBBCCCCCC);
        }

        private void showButton(TextView button) {
            DrawableCompat.setTint(button.getBackground(), 0xFFFFBBAA);
            button.setTextColor(0xFF357D65);
        }

        void showPast() {
            faintButton(futureButton);
            showButton(pastButton);

            Cursor cursor = DB.getInstance(context).sqlDB
                    .rawQuery("select * from period_state order by start_date desc limit 1", null);
            periodStates.clear();
            while (cursor.moveToNext()) {
                periodStates.add(new PeriodStates(cursor));
            }
            cursor.close();
            notifyDataSetChanged();
        }

        void showFuture() {
            int cyclesToShow = 15;
            showButton(futureButton);
            faintButton(pastButton);

            // Projection starts from the state built from the context; the first projected cycle
            // begins one full cycle after its start date, not at it.
            PeriodStates latest = new PeriodStates(context);
            long startDate = latest.getStartDate();
            long cycleMillis = latest.getCycleDays() * DateUtils.DAY_IN_MILLIS;
            periodStates.clear();
            // Each start is the previous start plus the copied cycle length. Example: with 28-day
            // cycles from day 0, the starts fall on days 28, 56 and so on, up to day 420 for the
            // fifteenth.
            for (int i = 0; i < cyclesToShow; i++) {
                startDate += cycleMillis;
                PeriodStates newCycle = latest.copy();
                newCycle.resetBaseDate(startDate);
                newCycle.setStartDate(startDate);
                periodStates.add(newCycle);
                // Each copy is made from the previous projection, so settings carried by the copy
                // pass along the whole chain.
                latest = newCycle;
            }
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View historyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_period_status, parent, false);
            return new HistoryHolder(historyView);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryHolder holder, int position) {
            holder.setData(periodStates.get(position));
        }

        @Override
        public int getItemCount() {
            return periodStates.size();
        }
    }

    class HistoryHolder extends RecyclerView.ViewHolder {
        TextView cycleLength;
        TextView periodLength;
        TextView start;
        TextView end;
        GridLayout ranges;


        HistoryHolder(View historyView) {
            super(historyView);

            ranges = historyView.findViewById(R.id.ranges);
            start = historyView.findViewById(R.id.start);
            end = historyView.findViewById(R.id.end);
            cycleLength = historyView.findViewById(R.id.cycle_days);
            periodLength = historyView.findViewById(R.id.period_days);
        }

        void setData(PeriodStates periodStates) {

            Context context = start.getContext();
            // The end shown is start plus cycleDays, which is the next cycle's start. Example: a
            // 28-day cycle starting March 3 shows an end of March 31.
            calendar.setTimeInMillis(periodStates.getStartDate());
            start.setText(context.getString(R.string.history_start, months[calendar.get(Calendar.MONTH)], calendar.get(Calendar.DAY_OF_MONTH)));
            calendar.setTimeInMillis(periodStates.getStartDate() + (DateUtils.DAY_IN_MILLIS * periodStates.getCycleDays()));
            end.setText(context.getString(R.string.history_end, months[calendar.get(Calendar.MONTH)], calendar.get(Calendar.DAY_OF_MONTH)));
            periodLength.setText(context.getString(R.string.history_period_length, periodStates.getPeriodDays()));
            cycleLength.setText(context.getString(R.string.history_cycle_length, periodStates.getCycleDays()));
            setRanges(periodStates);
        }

        /**
         * column is the grid column; the day range goes in row 0 and its label in row 1 of that
         * column, with equal weights sharing the width. themes must hold an entry for every state
         * passed in.
         */
        void addRange(int column, PeriodStates.STATE state, String label, long start, long end) {
            PeriodTheme theme = themes.get(state);

            calendar.setTimeInMillis(start);
            int startDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTimeInMillis(end);
            int endDay = calendar.get(Calendar.DAY_OF_MONTH);

            TextView days = new TextView(new android.view.ContextThemeWrapper(cycleLength.getContext(), R.style.history_day_range));
            // Days are zero-padded to two digits, so 5 becomes "05". Only the day of the month is
            // shown, so a range crossing months reads like "28 - 03".
            days.setText((startDay > 9 ? startDay + "" : "0" + startDay) + " - " + (endDay > 9 ? endDay : "0" + endDay));
            days.setTextColor(theme.getTextColor());
            days.setBackgroundColor(theme.getBackgroundColor());

            GridLayout.LayoutParams span = new GridLayout.LayoutParams();
            span.columnSpec = GridLayout.spec(column, 1.0f);
            span.rowSpec = GridLayout.spec(0);
            days.setLayoutParams(span);
            ranges.addView(days);


            TextView labelText = new TextView(new android.view.ContextThemeWrapper(cycleLength.getContext(), R.style.history_day_range_label));
            labelText.setText(label);
            labelText.setTextColor(theme.getTextColor());


            GridLayout.LayoutParams textSpan = new GridLayout.LayoutParams();
            textSpan.columnSpec = GridLayout.spec(column, 1.0f);
            textSpan.rowSpec = GridLayout.spec(1);
            labelText.setLayoutParams(textSpan);
            ranges.addView(labelText);
        }

        void setRanges(PeriodStates periodStates) {
            // Holders are recycled, so old range views are cleared first; otherwise each rebind
            // would add four more cells to the grid.
            ranges.removeAllViews();
            long periodStart = periodStates.getStartDate();
            // Example: a 5-day period starting March 1 ends at March 6, shown as "01 - 06".
            long periodEnd = periodStart + (DateUtils.DAY_IN_MILLIS * periodStates.getPeriodDays());
            addRange(0, PeriodStates.STATE.IN_PERIOD, getString(R.string.period), periodStart, periodEnd);

            // The high-chance window starts 5 days before ovulation and lasts 7 days. With
            // ovulation on day 14, it covers days 9 to 16.
            long highWindowStart = periodStates.getOvulationDate() - (5 * DateUtils.DAY_IN_MILLIS);
            // The first low-chance range is drawn only when there is a gap after the period;
            // otherwise column 1 stays empty.
            if (highWindowStart > periodEnd) {
                addRange(1, PeriodStates.STATE.LOW_CHANCE, getString(R.string.low), periodEnd, highWindowStart);
            }

            long highWindowEnd = highWindowStart + (7 * DateUtils.DAY_IN_MILLIS);

            addRange(2, PeriodStates.STATE.HIGH_CHANCE, getString(R.string.high), highWindowStart, highWindowEnd);

            long cycleEnd = periodStates.getStartDate() + (DateUtils.DAY_IN_MILLIS * periodStates.getCycleDays());
            // The last low-chance range runs from the end of the high window to the end of the
            // cycle.
            addRange(3, PeriodStates.STATE.LOW_CHANCE, getString(R.string.low), highWindowEnd, cycleEnd);

        }
    }
}
