package es.i2a.cronos.booking

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.FacilityActivity
import es.i2a.cronos.modules.WidgetMenuView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

/**
 * Booking at a facility, from the facility screen's menus (SectionsView.onMenuSelected) through
 * the screens each menu type opens, against the stub server.
 */
class FacilityBookingTest : StubServerTest() {

    /** Opens the facility as HomeFragment starts it and taps the menu titled [menuTitle]. */
    private fun openMenu(facilityCode: String, menuTitle: String): FacilityActivity {
        val intent = Intent(application, FacilityActivity::class.java).putExtra("facility_code", facilityCode)
        val activity = Robolectric.buildActivity(FacilityActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        var menu: WidgetMenuView? = null
        idleUntil {
            menu = descendants(root).filterIsInstance<WidgetMenuView>()
                .firstOrNull { it.findViewById<TextView>(R.id.cronos__menu_text_view)?.text?.toString() == menuTitle }
            menu != null
        }
        menu!!.performClick()
        return activity
    }

    private fun descendants(view: View): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else listOf(view)

    /** Texts of the views with id [textId] inside each row of the list [listId]. */
    private fun rows(activity: FacilityActivity, listId: Int, textId: Int): List<String> {
        val list = activity.findViewById<LinearLayout>(listId)!!
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(textId)!!.text.toString() }
    }

    @Test
    fun classesAndCapacityListWhatTheServerHoldsForTheFacility() {
        val classes = openMenu("F001", "Clases")
        idleUntil { classes.findViewById<LinearLayout>(R.id.cronos__courses_linear_layout)?.childCount ?: 0 > 0 }
        assertEquals(listOf("Yoga iniciación", "Pilates"), rows(classes, R.id.cronos__courses_linear_layout, R.id.cronos__course_name_text_view))
        assertEquals(listOf("8", "0"), rows(classes, R.id.cronos__courses_linear_layout, R.id.cronos__availability_text_view))

        val capacity = openMenu("F001", "Aforo")
        idleUntil { capacity.findViewById<LinearLayout>(R.id.cronos__capacities_linear_layout)?.childCount ?: 0 > 0 }
        assertEquals(listOf("Sala fitness", "Pistas exteriores"), rows(capacity, R.id.cronos__capacities_linear_layout, R.id.cronos__name_text_view))
        assertEquals(listOf("18", "12"), rows(capacity, R.id.cronos__capacities_linear_layout, R.id.cronos__occupancy_text_view))
        assertEquals(listOf("45 %", "20 %"), rows(capacity, R.id.cronos__capacities_linear_layout, R.id.cronos__circular_progress_bar_text_view))
    }
}
