/*
 * Checks the facility list that FacilitiesActivity shows for menu M_RESERVE against the stub
 * server. open starts the activity with its menu code. rows and names read the list layout on
 * every call, so a read after a wait sees the current rows. The tests work the list's filters in
 * turn: the search bar, an activity picked in ActivitiesActivity, a date and hour chosen in
 * AvailableFragment, and the favourites toggle, which needs a signed-in user. Results from started
 * activities are fed back by hand, and each change is awaited by its row count.
 */
package es.i2a.cronos.facility

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.ActivitiesActivity
import es.i2a.cronos.activity.FacilitiesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The facilities of a menu as SectionsView starts FacilitiesActivity for it. */
class FacilitiesStubTest : StubServerTest() {

    private fun open(menuCode: String): FacilitiesActivity =
        Robolectric.buildActivity(FacilitiesActivity::class.java,
            Intent(application, FacilitiesActivity::class.java).putExtra("menu_code", menuCode)).setup().get()

    /**
     * Looked up on every call, so it returns the current layout after the fragment refills it.
     */
    private fun rows(activity: FacilitiesActivity): LinearLayout =
        activity.findViewById(R.id.cronos__facilities_linear_layout)!!

    /**
     * Returns the names in row order, one per child of the list layout.
     */
    private fun names(activity: FacilitiesActivity): List<String> = rows(activity).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.cronos__facility_name_text_view)!!.text.toString() }
    }

    @Test
    fun listsTheFacilitiesOfAMenuFilteredByActivityAndSearched() {
        val activity = open("M_RESERVE")
        // Four facilities is the full, unfiltered list for this menu.
        idleUntil { rows(activity).childCount == 4 }
        assertEquals(listOf("Polideportivo Municipal Norte", "Piscina Cubierta Sur", "Centro Deportivo Río", "Pabellón Este"), names(activity))

        // The list is read without a wait, so the search filters at once. Lowercase "piscina"
        // finding "Piscina Cubierta Sur" shows the match ignores case.
        activity.findViewById<EditText>(R.id.cronos__search_bar_edit_text)!!.setText("piscina")
        assertEquals(listOf("Piscina Cubierta Sur"), names(activity))
        // Clearing the text restores the full list, so the activity filter below is tested on its
        // own.
        activity.findViewById<EditText>(R.id.cronos__search_bar_edit_text)!!.setText("")

        // The activity cell opens ActivitiesActivity; its choice comes back to the fragment.
        activity.findViewById<LinearLayout>(R.id.cronos__activities_linear_layout)!!.getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ActivitiesActivity::class.java.name, started.component!!.className)
        // Turning the device keeps the list.
        val picker = Robolectric.buildActivity(ActivitiesActivity::class.java, started).setup().recreate().get()
        val list = picker.findViewById<ListView>(R.id.cronos__activities_list_view)!!
        // The picker's order is not relied on; the position is found from the item's
        // activity_code.
        val tenis = (0 until list.adapter.count).first { (list.adapter.getItem(it) as es.i2a.cronos.model.Activity).activity_code == "TENIS" }
        list.performItemClick(list.adapter.getView(tenis, null, list), tenis, 0)
        // A single tap ends the picker, with its result already set.
        assertTrue(picker.isFinishing)
        // Hands the picker's code and intent back to FacilitiesActivity, as if the picker had
        // returned.
        shadowOf(activity).receiveResult(started, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        // Pabellón Este offers no activity-tagged service, so no activity leaves it out.
        idleUntil { rows(activity).childCount == 2 }
        // The remaining rows keep the order of the full list.
        assertEquals(listOf("Polideportivo Municipal Norte", "Pabellón Este"), names(activity))
    }

    @Test
    fun aDateAndHourShowWhichFacilitiesHaveNothingFree() {
        val activity = open("M_RESERVE")
        idleUntil { rows(activity).childCount == 4 }
        // Turning on the availability switch brings up the summary cell tapped below; waiting for
        // four rows again lets any reload finish.
        activity.findViewById<Switch>(R.id.cronos__available_switch)!!.isChecked = true
        idleUntil { rows(activity).childCount == 4 }
        // The summary cell opens AvailableFragment; the last half hour of the day leaves no slot free.
        activity.findViewById<LinearLayout>(R.id.cronos__available_linear_layout)!!.getChildAt(0).performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("AvailableFragment")?.view != null }
        val available = activity.supportFragmentManager.findFragmentByTag("AvailableFragment")!!.requireView()
        val hours = available.findViewById<LinearLayout>(R.id.cronos__hours_linear_layout)!!
        // The hour children are in time order, so the last one is the day's latest slot.
        hours.getChildAt(hours.childCount - 1).performClick()
        // The choice reaches the list only through confirm, not through the hour tap.
        available.findViewById<View>(R.id.cronos__confirm_button)!!.performClick()
        // The exact text a fully booked row must show.
        val none = "Sin disponibilidad para la fecha y hora seleccionadas"
        idleUntil {
            val list = rows(activity)
            // Only the first three rows are checked, and each needs both a visible availability
            // view and exactly that text; the fourth row is not checked.
            list.childCount == 4 && (0 until 3).all { list.getChildAt(it).findViewById<TextView>(R.id.cronos__facility_availability_text_view)!!.let { t -> t.visibility == View.VISIBLE && t.text == none } }
        }
    }

    @Test
    fun aMarkedFavouriteShowsUnderFavouritesOnlyAndUnmarkingRemovesIt() {
        // Favourites belong to a user, so the test signs in first.
        signIn("pablo@example.com")
        val activity = open("M_RESERVE")
        idleUntil { rows(activity).childCount == 4 }
        // Marks the second facility. The filled heart drawable is the sign that the change went
        // through.
        rows(activity).getChildAt(1).findViewById<ImageButton>(R.id.cronos__favorite_image_button)!!.performClick()
        idleUntil { shadowOf(rows(activity).getChildAt(1).findViewById<ImageButton>(R.id.cronos__favorite_image_button)!!.drawable).createdFromResId == R.drawable.outline_favorite_black_24 }

        // Found from the activity root, so this is the list-wide favourites filter, not a row's
        // own button.
        val onlyFavorites = activity.findViewById<ImageButton>(R.id.cronos__favorite_image_button)!!
        onlyFavorites.performClick()
        // With the filter on, only the one marked facility remains.
        idleUntil { rows(activity).childCount == 1 }
        assertEquals(listOf("Piscina Cubierta Sur"), names(activity))

        // Unmarks it from inside the filtered list; the border drawable confirms the change.
        rows(activity).getChildAt(0).findViewById<ImageButton>(R.id.cronos__favorite_image_button)!!.performClick()
        idleUntil { shadowOf(rows(activity).getChildAt(0).findViewById<ImageButton>(R.id.cronos__favorite_image_button)!!.drawable).createdFromResId == R.drawable.outline_favorite_border_black_24 }
        // Turning the filter off shows all four rows again.
        onlyFavorites.performClick()
        idleUntil { rows(activity).childCount == 4 }
        // Turning it back on with nothing marked leaves zero rows, and the empty-state layout
        // becomes visible.
        onlyFavorites.performClick()
        idleUntil { rows(activity).childCount == 0 && activity.findViewById<View>(R.id.cronos__empty_element_relative_layout)!!.visibility == View.VISIBLE }
    }
}
