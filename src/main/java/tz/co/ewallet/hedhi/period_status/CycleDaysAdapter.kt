package tz.co.ewallet.hedhi.period_status

import android.content.Context
import android.graphics.Point
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import java.util.ArrayList
import java.util.Calendar
import tz.co.ewallet.hedhi.R
import tz.co.ewallet.hedhi.common.KONST
import tz.co.ewallet.hedhi.period_status.views.PeriodTheme

/**
 * An adapter that displays to the user the days and their respective state of period status
 */

class CycleDaysAdapter(v: View,
                       val dayClicked : ((Long) -> Unit), val selected : Long)
    : RecyclerView.Adapter<CycleDaysAdapter.DaysHolder>()
{


    /**
     * Zero means not yet measured; getScreenWidth fills it once per adapter.
     */
    private var screenWidth = 0


    /**
     * Set during binding for the day less than one day (86400000 ms) from selected, and again on
     * click.
     */
    var selectedDate : View? = null

    private fun setDateSelected(daysView: View){
        selectedDate = daysView
    }

    private val periodStates = PeriodStates(v.context) // state object
    private val daysData = ArrayList<Days> ()

    // Adapter to display the days of months
    private val recyclerView = v.findViewById(R.id.cycle_days_list) as RecyclerView

    // Names of week and months
    private val weekDaysNames : Array<String>
    private val monthNames : Array<String>


    companion
    object {
        /**
         * Lives in the companion, so it is shared by all adapters and outlives this one: a click
         * records it and the next adapter scrolls by it in init.
         */
        var xOffset  = 0
    }

    init {



        // setup layout manager
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.adapter= this

        // day and month names for weeks and months
         weekDaysNames = recyclerView.context.resources.getStringArray(R.array.short_day)
         monthNames = recyclerView.context.resources.getStringArray(R.array.short_month)

        // initialize data for each en each cycle date
        initData(periodStates,v)


        // Zero until a day has been clicked, so the first adapter does not scroll.
        recyclerView.smoothScrollBy( xOffset, 0)

    }

    // groups the days of the cycle by their period theme
    private fun initData(state: PeriodStates, v: View) {
        val theme = PeriodTheme(state.state, v.context)

        // Seeded with the state held before any resetBaseDate; if today's theme message differs,
        // this first group stays empty.
        var group = Days(theme)

        daysData.add(group)

        val today = Calendar.getInstance() // today's date
        // Shows only today's month even when the listed days run into the next.
        v.findViewById<TextView>(R.id.month)!!.text = monthNames[today.get(Calendar.MONTH)].toUpperCase()
        // A cycle of zero or less adds no days, leaving only the seed group.
        val cycle = state.cycleDays

        for(i in 1..cycle){

            state.resetBaseDate(today.timeInMillis) // update state
            val newState = state.state // new state
            val t=PeriodTheme(newState,v.context) // new theme

            // Only a change of message starts a group, and a message seen earlier is not merged
            // back, so days A, A, B, A give three groups.
            if( group.theme.message != t.message ) {

                group = Days( t )
                daysData.add(group)
            }



            // Added after the possible switch, so each day lands in the group of its own state.
            group.add(today.timeInMillis)
            today.add(Calendar.DAY_OF_YEAR,1) // add one day to current date
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DaysHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.days_detailed, parent, false)
        return DaysHolder(view)
    }

    override fun onBindViewHolder(holder: DaysHolder, position: Int) {
        holder.setData(daysData[position])
    }


    override fun getItemCount(): Int {
        return daysData.size
    }




    inner class DaysHolder(var view: View) : RecyclerView.ViewHolder(view) {

        private var daysView = view.findViewById(R.id.siku) as LinearLayout
        var label = view.findViewById(R.id.label) as TextView

        fun setData(days: Days) {
            val today = Calendar.getInstance()

            // Holders are reused, so the previous group's days are removed first.
            daysView.removeAllViews()

            for (i in days.days) {
                // current day
                today.timeInMillis = i
                val day = today.get(Calendar.DAY_OF_MONTH) // get month day
                // Sunday (1) gives index 0, the same index the calendar header uses for Sunday.
                val weekDay =  today.get(Calendar.DAY_OF_WEEK) - 1 // weekday name

                // add day theme
                label.text = days.theme.label


                // day text view
                val dayView = LayoutInflater.from(label.context).inflate(R.layout.period_status_weekday, daysView, false)

                val params : ViewGroup.LayoutParams = dayView.layoutParams
                // Eight day cells per screen width: on a 1080 px screen each is 135 px.
                params.width= this@CycleDaysAdapter.getScreenWidth(view.context) / 8

                val daysTextView = dayView.findViewById(R.id.day) as TextView
                daysTextView.text = if (day > 9) day.toString() else "0$day" // days of month

                // add day name to the layout
                val daysNameTextView = dayView.findViewById(R.id.day_name) as TextView
                daysNameTextView.text = weekDaysNames[weekDay]



                // mark today's date

                if(KONST.sameDate(today.timeInMillis,System.currentTimeMillis())){

                    daysNameTextView.text = daysNameTextView.context.getString(R.string.today)
                    daysNameTextView.setBackgroundColor(0x558888aa)
                }


                // check if the date was selected
                if(Math.abs(i - selected) < KONST.DAY_MILLISECONDS ){
                    // set selected th view
                    this@CycleDaysAdapter.setDateSelected(dayView)
                }


                dayView.setBackgroundColor(days.theme.backgroundColor) // use the same theme for the whole group
                // Stored as a Long; onDayClicked casts the tag back to Long.
                dayView.setTag(i)

                dayView.setOnClickListener {
                    onDayClicked(it)
                }

                label.setTextColor(days.theme.textColor)
                daysView.addView(dayView) // add to main view
            }



        }

        // when day is clicked
        private fun onDayClicked(v: View) {
            this@CycleDaysAdapter.setDateSelected(v)
            // Records the scroll offset so the next adapter scrolls by it when created.
            xOffset = recyclerView.computeHorizontalScrollOffset()
            Log.e("hapa","zimefanananaa $xOffset")
            dayClicked.invoke(v.tag as Long)





        }
    }


    private fun getScreenWidth(context : Context): Int {
        if(screenWidth == 0) {

            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val size =  Point()
            display.getSize(size)
            screenWidth = size.x
        }
        return screenWidth
    }




    /**
     * One list item: consecutive dates, as millis, that share a theme message.
     */
    class Days(val theme : PeriodTheme) {


        val days = ArrayList<Long>()
        fun add(d : Long) {
            days.add(d)
        }

    }



}
