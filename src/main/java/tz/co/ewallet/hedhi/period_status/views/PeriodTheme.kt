/*
 * Maps a period STATE to display values: a localized message and label read from the Context's
 * string resources, a text color int, a background color int and a style resource id. All values
 * are chosen once in init by a when over the state, and later reads see that snapshot unless a
 * caller reassigns the public vars. getAllTheme builds one fresh instance per listed state with
 * the same context, so each call reads the resources again.
 */
package tz.co.ewallet.hedhi.period_status.views

import android.content.Context

import java.util.HashMap

import tz.co.ewallet.hedhi.R
import tz.co.ewallet.hedhi.period_status.PeriodStates.STATE

/**
 * Only the context is kept as a property, because getAllTheme needs it to build further instances;
 * the state is used in init and then dropped.
 */
class PeriodTheme(state : STATE, private val context: Context) {

    var theme : Int
    var message : String
    /**
     * The other properties have no initializer and rely on every when branch assigning them, which
     * compiles only because the else branch makes the when exhaustive.
     */
    var label : String = ""
    var textColor : Int
    var backgroundColor : Int

    init {
        when (state) {
            STATE.IN_PERIOD -> {
                this.message = context.getString(R.string.in_period)
                this.label = context.getString(R.string.period)
                // Hex literals above Int.MAX_VALUE must be written as Long and then narrowed;
                // toInt keeps the low 32 bits, so the stored Int is negative.
                this.textColor = 0xEEAA2222L.toInt()
                this.backgroundColor = 0xAAFF8899L.toInt()
                this.theme = R.style.period
            }
            STATE.HIGH_CHANCE -> {
                this.message = context.getString(R.string.high_chance_preg)
                this.label = context.getString(R.string.high)
                this.textColor = 0xEE22AA22L.toInt()
                this.backgroundColor = 0x5522AA22
                this.theme = R.style.high
            }
            STATE.OVULATING -> {
                this.message = context.getString(R.string.ovulating_high_chance)
                this.label = context.getString(R.string.ovulation)
                this.textColor = 0xEE22AA22L.toInt()
                this.backgroundColor = 0x5555CC55
                this.theme = R.style.high
            }
            // This branch, the two after it and else all set identical values, so giving one of
            // these states its own look means editing only that branch.
            STATE.LOW_CHANCE -> {
                this.message = context.getString(R.string.low_chance_pregnancy)
                this.label = context.getString(R.string.low)
                this.textColor = 0xFF555555L.toInt()
                this.backgroundColor = 0x55CCCCCC
                this.theme = R.style.low
            }
            STATE.FERTILITY_APPROACHING -> {
                this.message = context.getString(R.string.low_chance_pregnancy)
                this.label = context.getString(R.string.low)
                this.textColor = 0xFF555555L.toInt()
                this.backgroundColor = 0x55CCCCCC
                this.theme = R.style.low
            }
            STATE.APPROACHING_PERIOD -> {
                this.message = context.getString(R.string.low_chance_pregnancy)
                this.label = context.getString(R.string.low)
                this.textColor = 0xFF555555L.toInt()
                this.backgroundColor = 0x55CCCCCC
                this.theme = R.style.low
            }
            else -> {
                this.message = context.getString(R.string.low_chance_pregnancy)
                this.label = context.getString(R.string.low)
                this.textColor = 0xFF555555L.toInt()
                this.backgroundColor = 0x55CCCCCC
                this.theme = R.style.low
            }
        }
    }


    /**
     * The receiver's own state plays no part in the result, and since the backing map is a HashMap
     * its iteration order does not follow insertion order.
     */
    fun getAllTheme() : Map<STATE, PeriodTheme> {

        val themes : MutableMap<STATE, PeriodTheme> = HashMap()

        themes[STATE.IN_PERIOD] = PeriodTheme(STATE.IN_PERIOD, context)
        themes[STATE.LOW_CHANCE] = PeriodTheme(STATE.LOW_CHANCE, context)
        themes[STATE.APPROACHING_PERIOD] = PeriodTheme(STATE.APPROACHING_PERIOD, context)
        themes[STATE.FERTILITY_APPROACHING] = PeriodTheme(STATE.FERTILITY_APPROACHING, context)
        themes[STATE.OVULATING] = PeriodTheme(STATE.OVULATING, context)
        themes[STATE.HIGH_CHANCE] = PeriodTheme(STATE.HIGH_CHANCE, context)

        return themes
    }
}
