/*
 * Renders one Match as a card of date, hour, venue, a state label and a home row and a visitor
 * row, each with team name and score. The init block inflates the layout into this view and caches
 * its children in nullable fields; init(match, sets) then reads those fields, mostly through !!,
 * so it relies on every id being present in the layout. init sets text colours, picks one state
 * label and builds each side's score text as a total plus an optional bracketed part. Container
 * rows are shown or hidden last, based on the visibility or content their children ended up with.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.model.Match
import es.i2a.cronos.service.Utils

/**
 * Vertical LinearLayout whose children come from cronos__match_view; colours and strings are read
 * through the View's own context and resources.
 */
class MatchView(private val c: Context, attrs: AttributeSet?) : LinearLayout(c, attrs) {

    /**
     * Filled only by the init block below; they stay null if the layout lacks an id, and init's !!
     * would then throw.
     */
    private var matchDateTextView: TextView? = null
    private var matchHourTextView: TextView? = null
    private var resourceNameStateRelativeLayout: RelativeLayout? = null
    private var resourceNameTextView: TextView? = null
    private var stateTextView: TextView? = null
    private var homeRelativeLayout: RelativeLayout? = null
    private var matchHomeTeamTextView: TextView? = null
    private var matchHomeScoreTextView: TextView? = null

    private var visitorRelativeLayout: RelativeLayout? = null
    private var matchVisitorTeamTextView: TextView? = null
    private var matchVisitorScoreTextView: TextView? = null

    init {
        this.orientation = VERTICAL
        // Inflating with attachToRoot set to true makes the layout's views children of this view,
        // which is why the findViewById calls below can find them.
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.cronos__match_view, this, true)

        matchDateTextView = findViewById(R.id.cronos__match_date_text_view);
        matchHourTextView = findViewById(R.id.cronos__match_hour_text_view);
        resourceNameStateRelativeLayout = findViewById(R.id.cronos__resource_name_state_relative_layout);
        resourceNameTextView = findViewById(R.id.cronos__resource_name_text_view);
        stateTextView = findViewById(R.id.cronos__state_text_view);

        homeRelativeLayout = findViewById(R.id.cronos__home_relative_layout);
        matchHomeTeamTextView = findViewById(R.id.cronos__match_home_team_text_view);
        matchHomeScoreTextView = findViewById(R.id.cronos__match_home_score_text_view);

        visitorRelativeLayout = findViewById(R.id.cronos__visitor_relative_layout);
        matchVisitorTeamTextView = findViewById(R.id.cronos__match_visitor_team_text_view);
        matchVisitorScoreTextView = findViewById(R.id.cronos__match_visitor_score_text_view);
    }

    /**
     * A non-zero sets value shows per-set scores in brackets after the total; zero shows the
     * extra-time score there instead.
     */
    fun init(match: Match, sets: Byte) {
        matchDateTextView?.text = Utils.getFullStringFromDateString(match.date)

        // A null or empty hour hides its view rather than leaving a blank gap; the venue name
        // below follows the same rule.
        if (!Utils.stringIsNullOrEmpty(match.hour))
            matchHourTextView!!.text = match.hour
        else
            matchHourTextView!!.visibility = View.GONE

        if (!Utils.stringIsNullOrEmpty(match.resource_name))
            resourceNameTextView!!.text = match.resource_name
        else
            resourceNameTextView!!.visibility = View.GONE

        // Played matches get a lighter grey for date, hour and venue; unplayed ones get darker
        // greys.
        if (match.played) {
            matchDateTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_span))
            matchHourTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_span))
            resourceNameTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_span))
        } else {
            matchDateTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_333))
            matchHourTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_333))
            resourceNameTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_555))
        }

        //Gris al perdedor
        if (match.played) {
            //Si acaban empatados, se mira el marcador de la prórroga
            if ((match.home_score as Int == match.visitor_score as Int) && (match.home_draw_score != null && match.visitor_draw_score != null)) {
                // Reached when the regular scores are equal and both extra-time scores are set. If
                // the extra-time scores are also equal, neither side is greyed.
                if (match.home_draw_score!! < match.visitor_draw_score!!) {
                    // Grey the home side because it lost on extra time.
                    matchHomeTeamTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_555))
                    matchHomeScoreTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_555))
                } else if (match.home_draw_score > match.visitor_draw_score) {
                    matchVisitorTeamTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_555))
                    matchVisitorScoreTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_555))
                }
            } else {
                // Reached when the regular scores differ, or when they are equal but an extra-time
                // score is missing; in that tie case neither side is greyed. For a 2–1 result, the
                // visitor's name and score turn grey.
                if (match.home_score < match.visitor_score) {
                    matchHomeTeamTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_555))
                    matchHomeScoreTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_555))
                } else if (match.home_score > match.visitor_score) {
                    matchVisitorTeamTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_555))
                    matchVisitorScoreTextView!!.setTextColor(context.resources.getColor(R.color.cronos__grey_555))
                }
            }
        }

        //Rojo a los que no se presentaron
        if (match.home_absence)
            // Runs after the loser greying, so an absent team's name shows the danger colour even
            // if it was just greyed; its score keeps the grey.
            matchHomeTeamTextView!!.setTextColor(context.resources.getColor(R.color.cronos__danger))
        if (match.visitor_absence)
            matchVisitorTeamTextView!!.setTextColor(context.resources.getColor(R.color.cronos__danger))

        // Branches are tried in order, so canceled outranks everything. A double absence comes
        // next. Postponed, suspended and rescheduled are shown only when both teams appeared. For
        // example, home_absence true and visitor_absence false skips the first three branches and
        // lands in else.
        when {
            match.canceled ->
            {
                stateTextView!!.visibility = View.VISIBLE
                stateTextView!!.text = resources.getString(R.string.cronos__match_state_canceled)
            }
            match.home_absence && match.visitor_absence -> {
                stateTextView!!.visibility = View.VISIBLE
                stateTextView!!.text = resources.getString(R.string.cronos__match_home_visitor_double_appear)
            }
            !match.home_absence && !match.visitor_absence -> {
                when {
                    match.postponed -> {
                        stateTextView!!.visibility = View.VISIBLE
                        stateTextView!!.text = resources.getString(R.string.cronos__match_state_postponed)
                    }
                    match.suspended -> {
                        stateTextView!!.visibility = View.VISIBLE
                        stateTextView!!.text = resources.getString(R.string.cronos__match_state_suspended)
                    }
                    match.rescheduled -> {
                        stateTextView!!.visibility = View.VISIBLE
                        stateTextView!!.text = resources.getString(R.string.cronos__match_state_rescheduled)
                    }
                    else -> stateTextView!!.visibility = View.GONE
                }
            }
            else -> {
                stateTextView!!.visibility = View.VISIBLE
                stateTextView!!.text = resources.getString(R.string.cronos__match_home_visitor_appear)
            }
        }

        // The venue/state row is hidden only when both the venue name and the state label are
        // hidden.
        if (resourceNameTextView!!.visibility == View.GONE)
            if (stateTextView!!.visibility == View.GONE)
                resourceNameStateRelativeLayout!!.visibility = View.GONE
            else
                resourceNameStateRelativeLayout!!.visibility = View.VISIBLE
        else
            resourceNameStateRelativeLayout!!.visibility = View.VISIBLE

        // The home score text is built up below from these two parts.
        matchHomeTeamTextView!!.text = match.home_team.team_name

        var home_total_score = ""
        var home_sets_result = ""

        if (match.played)
            // With both teams absent, no score is shown.
            if (match.home_absence && match.visitor_absence) {
                home_total_score = ""
                home_sets_result = ""
            } else {
                // The total is always the first part of the text; the bracketed part below is
                // optional.
                home_total_score = String.format("%1\$s", match.home_score)
                //Set resultados por sets en caso de tratarse de un partido de set
                if (sets.toInt() != 0) {
                    if (match.home_score_set1 != null)
                        home_sets_result = String.format("%1\$s%2\$s", "", match.home_score_set1)
                    if (match.home_score_set2 != null)
                        home_sets_result = String.format("%1\$s %2\$s", home_sets_result, match.home_score_set2)
                    if (match.home_score_set3 != null)
                        home_sets_result = String.format("%1\$s %2\$s", home_sets_result, match.home_score_set3)
                    if (match.home_score_set4 != null)
                        home_sets_result = String.format("%1\$s %2\$s", home_sets_result, match.home_score_set4)
                    if (match.home_score_set5 != null)
                        home_sets_result = String.format("%1\$s %2\$s", home_sets_result, match.home_score_set5)
                    //Set full result si se trata de otra competicion
                } else {
                    // These checks repeat conditions already known at this point, so here they
                    // always lead to the extra-time branch.
                    if (match.played)
                        if (match.home_absence && match.visitor_absence)
                            home_sets_result = ""
                        else
                            home_sets_result = if (match.home_draw_score != null || match.visitor_draw_score != null)
                                // When either extra-time score exists, the home extra-time score
                                // becomes the bracketed part. A total of 1 with an extra-time
                                // score of 4 shows "1 (4)".
                                String.format("%1\$s", match.home_draw_score) else ""
                }
            }
        else
            home_total_score = ""

        var home_full_result = home_total_score

        // Brackets are added only when there is something to put in them, so a plain total shows
        // as "3".
        if (!Utils.stringIsNullOrEmpty(home_sets_result))
            home_full_result = String.format("%1\$s (%2\$s)", home_total_score, home_sets_result)

        // The score view is visible only for a played match with at least one team present; all
        // other cases hide it.
        if (match.played)
            if (match.home_absence && match.visitor_absence)
                matchHomeScoreTextView!!.visibility = View.GONE
            else {
                matchHomeScoreTextView!!.visibility = View.VISIBLE
                matchHomeScoreTextView!!.text = home_full_result
            }
        else
            matchHomeScoreTextView!!.visibility = View.GONE

        // The home row is hidden only when the team name is empty and the score also formats as
        // empty. A null score becomes "" through the elvis operator, while a score of 0 gives "0"
        // and keeps the row visible.
        if (Utils.stringIsNullOrEmpty(match.home_team.team_name))
            if (Utils.stringIsNullOrEmpty(String.format("%1\$s", match.home_score ?: "")))
                homeRelativeLayout!!.visibility = View.GONE
            else
                homeRelativeLayout!!.visibility = View.VISIBLE
        else
            homeRelativeLayout!!.visibility = View.VISIBLE

        // The visitor side mirrors the home side step by step, with the same rules for total,
        // bracket and visibility.
        matchVisitorTeamTextView!!.text = match.visitor_team.team_name

        var visitor_total_score = ""
        var visitor_sets_result = ""

        if (match.played)
            if (match.home_absence && match.visitor_absence) {
                visitor_total_score = ""
                visitor_sets_result = ""
            } else {

                visitor_total_score = String.format("%1\$s", match.visitor_score)
                //Set resultados por sets en caso de tratarse de un partido de set
                if (sets != 0.toByte()) {
                    if (match.visitor_score_set1 != null)
                        // The first present set takes no leading space; each later one is appended
                        // after a single space.
                        visitor_sets_result = String.format("%1\$s%2\$s", "", match.visitor_score_set1)
                    if (match.visitor_score_set2 != null)
                        visitor_sets_result = String.format("%1\$s %2\$s", visitor_sets_result, match.visitor_score_set2)
                    if (match.visitor_score_set3 != null)
                        visitor_sets_result = String.format("%1\$s %2\$s", visitor_sets_result, match.visitor_score_set3)
                    if (match.visitor_score_set4 != null)
                        visitor_sets_result = String.format("%1\$s %2\$s", visitor_sets_result, match.visitor_score_set4)
                    if (match.visitor_score_set5 != null)
                        visitor_sets_result = String.format("%1\$s %2\$s", visitor_sets_result, match.visitor_score_set5)
                    //Set full result si se trata de otra competicion
                } else {
                    // Unlike the home side, an unplayed match explicitly clears the bracketed part
                    // here, although this branch is only reached for played matches.
                    if (match.played) {
                        if (match.home_absence && match.visitor_absence)
                            visitor_sets_result = ""
                        else
                            visitor_sets_result = if (match.home_draw_score != null || match.visitor_draw_score != null)
                                // The visitor takes its own extra-time score; the condition still
                                // checks both sides, just as the home side does.
                                String.format("%1\$s", match.visitor_draw_score) else ""
                    } else
                        visitor_sets_result = ""
                }
            } else
            visitor_total_score = ""

        var visitor_full_result = visitor_total_score

        // Brackets are added only when the bracketed part is non-empty, as on the home side.
        if (!Utils.stringIsNullOrEmpty(visitor_sets_result))
            visitor_full_result = String.format("%1\$s (%2\$s)", visitor_total_score, visitor_sets_result)

        // Visibility follows the same rules as the home score view.
        if (match.played)
            if (match.home_absence && match.visitor_absence)
                matchVisitorScoreTextView!!.visibility = View.GONE
            else {
                matchVisitorScoreTextView!!.visibility = View.VISIBLE
                matchVisitorScoreTextView!!.text = visitor_full_result
            }
        else
            matchVisitorScoreTextView!!.visibility = View.GONE

        // The visitor row is hidden only when both the name and the formatted score are empty.
        if (Utils.stringIsNullOrEmpty(match.visitor_team.team_name))
            if (Utils.stringIsNullOrEmpty(String.format("%1\$s", match.visitor_score ?: "")))
                visitorRelativeLayout!!.visibility = View.GONE
            else
                visitorRelativeLayout!!.visibility = View.VISIBLE
        else
            visitorRelativeLayout!!.visibility = View.VISIBLE
    }
}
