/*
 * Shows an 18-month scrolling calendar, one month per RecyclerView row, with each date coloured by
 * the period state computed for that day. onCreateView builds the list and fills themes and
 * periodStates, which the view holders read while binding. Each bound row rebuilds its GridLayout:
 * a title across seven columns, seven weekday labels, then the dates. setThemeColors moves the
 * shared periodStates base date to each day before reading its state, so the colours depend on
 * that call order.
 */
package tz.co.ewallet.hedhi

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.GridLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.ArrayList
import java.util.Calendar
import tz.co.ewallet.hedhi.period_status.PeriodStates
import tz.co.ewallet.hedhi.period_status.views.PeriodTheme

class CalendarFragment : Fragment(){

    private lateinit var periodStates: PeriodStates
    lateinit var themes: Map<PeriodStates.STATE, PeriodTheme>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.calendar,container,false)
        
        val context = root!!.context
        val adapter : CalendarAdapter = CalendarAdapter(context)

        val recyclerView : RecyclerView = root.findViewById(R.id.months)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter= adapter
        // Position 6 is the current month because setMonthData offsets each position by minus 6.
        recyclerView.layoutManager!!.scrollToPosition(6) // scroll to the current month


        // themes maps each state to its colours; setThemeColors skips colouring for any state
        // missing from this map.
        themes = PeriodTheme(PeriodStates.STATE.LOW_CHANCE, context).getAllTheme()
        periodStates  = PeriodStates(context)

        return root

    }


    inner class CalendarAdapter(var context: Context) : RecyclerView.Adapter<CalendarAdapter.MonthViewHolder>(){

        var weekdays = context.resources.getStringArray(R.array.short_day)
        var monthsNames : Array<String> = context.resources.getStringArray(R.array.long_month)
        var months : MutableList<Int> = ArrayList()

        override fun getItemCount(): Int {
            // Fixed count: positions 0 to 17 become month offsets -6 to +11 from today in
            // setMonthData.
            return 18

        }

        override fun onBindViewHolder(holder: MonthViewHolder, position: Int) {
            holder.setMonthData(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MonthViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.month, parent, false)
            return MonthViewHolder(view as GridLayout)
        }

        inner class MonthViewHolder(private var gridLayout: GridLayout) : RecyclerView.ViewHolder(gridLayout) {


            private fun setMonthName(c: Calendar) {
                val month: Int = c.get(Calendar.MONTH)
                val year : Int = c.get(Calendar.YEAR)
                val monthName: TextView = TextView(ContextThemeWrapper(context, R.style.calendar_month_name), null, 0)
                // The modulo keeps the index inside the array even if it holds fewer than twelve
                // names.
                monthName.text = monthsNames[month % monthsNames.size] + " - " + year
                val monthParams: GridLayout.LayoutParams = GridLayout.LayoutParams()
                monthParams.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1)
                monthParams.columnSpec = GridLayout.spec(0, 7)
                monthName.layoutParams = monthParams
                gridLayout.addView(monthName)
            }


            private fun setWeekLabels() {
                for (i in 1..7) {
                    val tv = TextView(ContextThemeWrapper(context, R.style.calendar_day))
                    val layoutParams = GridLayout.LayoutParams()
                    layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    tv.layoutParams = layoutParams
                    // i % 7 yields indices 1 to 6 and then 0, so array index 0 becomes the last
                    // column, matching the column order used in setFirstDayOfMonth.
                    tv.text = weekdays[i % 7]
                    gridLayout.addView(tv)
                }
            }


            private fun setFirstDayOfMonth(c: Calendar) {
                c.set(Calendar.DAY_OF_MONTH, 1)
                // DAY_OF_WEEK is 1 for Sunday, so Monday maps to column 0 and Sunday to -1,
                // wrapped to 6 below; a month starting on Wednesday (4) gets column 2.
                var dayIndex: Int = c.get(Calendar.DAY_OF_WEEK) - 2
                if(dayIndex < 0) dayIndex += 7
                val params = GridLayout.LayoutParams()
                // Row 2 sits under the title in row 0 and the weekday labels in row 1.
                params.rowSpec=GridLayout.spec(2,1f)
                params.columnSpec=GridLayout.spec(dayIndex,1f)

                val tv = TextView(ContextThemeWrapper(context, R.style.calendar_date))
                tv.text="01"
                tv.layoutParams = params
                gridLayout.addView(tv)
                setThemeColors(tv,c)
            }

            private fun setThemeColors(textView: TextView, calendar: Calendar) {
                // The state is read only after the base date moves to this day, so every date gets
                // its own state.
                periodStates.resetBaseDate(calendar.timeInMillis)
                val theme = themes[periodStates.state]
                if(theme != null){
                    textView.setTextColor(theme.textColor)
                    textView.setBackgroundColor(theme.backgroundColor)
                }

            }


            private fun setDates(c: Calendar) {
                setFirstDayOfMonth(c)
                val daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH)
                // Starts at 2 because day 1 is already placed; c sits on day 1 and advances once
                // per pass before colouring. In a 30-day month this runs 29 times and leaves c on
                // day 30.
                for (i in 2..daysInMonth) {
                    val tv = TextView(ContextThemeWrapper(context, R.style.calendar_date))
                    val layoutParams = GridLayout.LayoutParams()
                    // An UNDEFINED column lets GridLayout put each date in the next free cell
                    // after "01", wrapping to a new row after column 6.
                    layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    tv.layoutParams = layoutParams
                    tv.text = if(i>9) i.toString() else  "0$i" // days of month
                    c.add(Calendar.DAY_OF_MONTH,1)
                    setThemeColors(tv,c)
                    gridLayout.addView(tv)
                }
            }

            fun setMonthData(month: Int) {
                // Recycled holders still contain the previous month's views, which would pile up
                // without this clear.
                gridLayout.removeAllViews()

                val mCal : Calendar = Calendar.getInstance()
                // Calendar rolls the year over by itself, so an offset of -6 in March gives
                // September of the year before.
                mCal.add(Calendar.MONTH, month-6)
                setMonthName(mCal)
                setWeekLabels()
                setDates(mCal)
            }


        }
    }

}
