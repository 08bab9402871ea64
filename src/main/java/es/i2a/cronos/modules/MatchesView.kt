/*
 * Builds a block that can show a match-date label and then appends a MatchView for the given match
 * into the inner linear layout inflated from cronos__matches_view.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.model.Match

class MatchesView(private val c: Context, attrs: AttributeSet?) : LinearLayout(c, attrs) {

    private var matchesViewLinearLayout: LinearLayout? = null
    private var matchMatchDateNumberTextView: TextView? = null

    init {
        this.orientation = VERTICAL
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.cronos__matches_view,
            this,
            true
        )

        matchesViewLinearLayout = findViewById(R.id.cronos__matches_view_linear_layout)
        matchMatchDateNumberTextView = findViewById(R.id.cronos__match_match_date_number_text_view)
    }

    /**
     * Each call adds another MatchView without removing earlier ones, so two calls list two
     * matches under one label. With emptyMatchDate true, the label is set to GONE, so it takes no
     * space at all.
     */
    fun init(match: Match, emptyMatchDate: Boolean, sets: Byte) {
        if (emptyMatchDate) { // No mostrar jornada
            matchMatchDateNumberTextView?.visibility = GONE
        } else { // Mostrar jornada
            matchMatchDateNumberTextView?.visibility = VISIBLE
            // The localized label text comes first, then the date number, so a label L with number
            // 3 gives "L 3".
            matchMatchDateNumberTextView?.text = String.format(
                "%1\$s %2\$d",
                resources.getString(R.string.cronos__match_match_date),
                match.match_date.match_date_number
            )
        }

        val matchView = MatchView(context, null)
        matchesViewLinearLayout?.addView(matchView)
        matchView.init(match, sets)
    }

}
