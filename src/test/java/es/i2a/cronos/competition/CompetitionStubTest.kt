/*
 * Drives the competition screens of a facilities menu against the stub server. openGroup builds
 * FacilitiesActivity for a menu code, waits for the groups fragment to list its one group, taps
 * it, and returns the activity with the view of the fragment that tap opened. The matches test
 * reads the match rows of that view. The classifications test loops over every entry of the type
 * picker, feeds each pick back to the activity as a result, and checks the rebuilt table.
 * Fragments are always found again by tag after a wait, so no stale reference is held across the
 * asynchronous loads.
 */
package es.i2a.cronos.competition

import android.content.Intent
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.CompetitionClassificationTypesActivity
import es.i2a.cronos.activity.FacilitiesActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A competition's groups, a group's matches and its classifications, from the menus of F004. */
class CompetitionStubTest : StubServerTest() {

    /** FacilitiesActivity for the menu; its only facility opens CompetitionGroupsFragment, whose group opens [next]. */
    private fun openGroup(menuCode: String, next: String): Pair<FacilitiesActivity, View> {
        // The menu code travels as the "menu_code" extra; setup() carries the activity through
        // create, start and resume before any fragment is looked up.
        val activity = Robolectric.buildActivity(FacilitiesActivity::class.java,
            Intent(application, FacilitiesActivity::class.java).putExtra("menu_code", menuCode)).setup().get()
        // Kept as a lambda rather than a value, because the fragment and its view appear only
        // after the server reply; each call looks them up afresh and yields null until then.
        val groups = { fragment(activity, "CompetitionGroupsFragment")?.view?.findViewById<LinearLayout>(R.id.cronos__groups_linear_layout) }
        // A null layout and an empty one both count as not ready, so the wait ends only once at
        // least one group row exists.
        idleUntil { (groups()?.childCount ?: 0) > 0 }
        // The stub data for this menu holds exactly one group, so the row tapped below is known to
        // be "Grupo A".
        assertEquals(1, groups()!!.childCount)
        assertEquals("Grupo A", groups()!!.getChildAt(0).findViewById<TextView>(R.id.cronos__group_name_text_view)!!.text.toString())
        groups()!!.getChildAt(0).performClick()
        // The next fragment is attached after the click, not during it; waiting for its view keeps
        // requireView below from throwing.
        idleUntil { fragment(activity, next)?.view != null }
        return activity to fragment(activity, next)!!.requireView()
    }

    /**
     * Returns null while no fragment with that tag is attached.
     */
    private fun fragment(activity: FacilitiesActivity, tag: String): Fragment? = activity.supportFragmentManager.findFragmentByTag(tag)

    @Test
    fun aGroupsMatchesAreShownInMatchDateOrder() {
        val (_, view) = openGroup("M_MATCHES", "CompetitionMatchesFragment")
        val matches = view.findViewById<LinearLayout>(R.id.cronos__matches_linear_layout)!!
        // Waiting on the exact count of six keeps the reads below from seeing a half-filled list.
        idleUntil { matches.childCount == 6 }
        // Only rows whose date number is visible are kept, which leaves one label per match date,
        // three among the six rows; substringAfterLast(' ') keeps the last word, so a label ending
        // in " 2" gives "2".
        val days = (0 until matches.childCount).map { matches.getChildAt(it).findViewById<TextView>(R.id.cronos__match_match_date_number_text_view)!! }
            .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        // Ascending 1, 2, 3 shows the rows are grouped in match date order.
        assertEquals(listOf("1", "2", "3"), days.map { it.substringAfterLast(' ') })
        // The first row belongs to the earliest date; its stub result is 3 for home and 1 for
        // visitor.
        val first = matches.getChildAt(0)
        assertEquals("3", first.findViewById<TextView>(R.id.cronos__match_home_score_text_view)!!.text.toString())
        assertEquals("1", first.findViewById<TextView>(R.id.cronos__match_visitor_score_text_view)!!.text.toString())
    }

    @Test
    fun aClassificationOfEachTypeTheGroupHoldsIsShown() {
        val (activity, view) = openGroup("M_CLASSIF", "CompetitionClassificationsFragment")
        val rows = view.findViewById<GridLayout>(R.id.cronos__classification_rows_grid_layout)!!
        // Four team rows mark the first classification as loaded.
        idleUntil { rows.childCount == 4 }
        // Each type the group supports is picked through CompetitionClassificationTypesActivity.
        val selector = view.findViewById<LinearLayout>(R.id.cronos__supported_classification_types_linear_layout)!!
        // Position in the picker's list. The do-while makes the first pick before the adapter
        // count is read, then stops once type reaches that count.
        var type = 0
        do {
            selector.getChildAt(0).performClick()
            // The tap starts a separate activity instead of changing the view in place;
            // nextStartedActivity returns its intent so the test can build and answer it by hand.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(CompetitionClassificationTypesActivity::class.java.name, started.component!!.className)
            // The picker is built from the started intent, so it sees the extras the fragment
            // sent.
            val picker = Robolectric.buildActivity(CompetitionClassificationTypesActivity::class.java, started).setup().get()
            val list = picker.findViewById<ListView>(R.id.cronos__classification_types_list_view)!!
            // performItemClick needs a row view, which getView builds for the position; the tap is
            // what gives the picker the result code and intent read below.
            list.performItemClick(list.adapter.getView(type, null, list), type, 0)
            // Clearing the grid first means the wait below passes only after the fragment rebuilds
            // it for the new type, not on the old rows.
            rows.removeAllViews()
            // Delivers the picker's result to the activity as if it had returned, which is how the
            // chosen type reaches the fragment.
            shadowOf(activity).receiveResult(started, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
            idleUntil { rows.childCount == 4 }
            val positions = view.findViewById<GridLayout>(R.id.cronos__classification_position_rows_grid_layout)!!
            // Every type's table must number its four rows 1 to 4 in order.
            assertEquals(listOf("1", "2", "3", "4"), (0 until 4).map { positions.getChildAt(it).findViewById<TextView>(R.id.cronos__classification_position_row_text_view)!!.text.toString() })
            type++
        } while (type < list.adapter.count)
    }
}
