/*
 * Each flag's setter stores the value and refreshes the drawable state, so the background selector
 * redraws for the new combination at once. onCreateDrawableState is where the flags become state
 * attributes.
 */
package es.i2a.cronos.modules.calendar

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import es.i2a.cronos.R

/**
 * One day of CalendarPickerView's grid (the cells of cronos__week). It adds the calendar_cell
 * drawable states that its background selector (calendar_bg_selector) reads: day of the month
 * shown, highlighted, today and selectable. Selection itself is the view's selected state.
 */
class CalendarCellView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    var isCurrentMonth = false
        set(value) {
            field = value
            refreshDrawableState()
        }

    var isHighlighted = false
        set(value) {
            field = value
            refreshDrawableState()
        }

    var isToday = false
        set(value) {
            field = value
            refreshDrawableState()
        }

    var isSelectable = false
        set(value) {
            field = value
            refreshDrawableState()
        }

    /**
     * Four extra slots are asked for because up to four states are merged; mergeDrawableStates
     * writes into the array's free tail, which must be large enough.
     */
    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // The view's constructor already asks for the states, before the fields above are set;
        // they read false then.
        val drawableState = super.onCreateDrawableState(extraSpace + 4)
        // Each flag adds its own attribute, so any mix of the four can be active at once, such as
        // a highlighted today.
        if (isCurrentMonth) mergeDrawableStates(drawableState, intArrayOf(R.attr.state_current_month))
        if (isHighlighted) mergeDrawableStates(drawableState, intArrayOf(R.attr.state_highlighted))
        if (isToday) mergeDrawableStates(drawableState, intArrayOf(R.attr.state_today))
        if (isSelectable) mergeDrawableStates(drawableState, intArrayOf(R.attr.state_selectable))
        return drawableState
    }
}
