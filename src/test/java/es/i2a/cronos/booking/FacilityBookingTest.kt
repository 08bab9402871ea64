/*
 * Exercises the facility screen's menus end to end under Robolectric: listing classes and
 * capacity, booking padel slots, and buying event seats. Each test checks both what the screen
 * shows and what the stub server then holds. Helpers open a facility on a named menu, move the
 * week strip to a day a set number of days ahead, find slot and seat cells by their tags, and find
 * views by content description. Results are read back through view models with await. Conflicts
 * are produced by having a second signed-in person lock the same slot through lockTomorrowsSlot.
 */
package es.i2a.cronos.booking

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.CartSummaryActivity
import es.i2a.cronos.activity.FacilityActivity
import es.i2a.cronos.await
import es.i2a.cronos.modules.DateWeekPickerView
import es.i2a.cronos.modules.WidgetMenuView
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.EnclosuresViewModel
import es.i2a.cronos.start.views
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Booking at a facility, from the facility screen's menus (SectionsView.onMenuSelected) through
 * the screens each menu type opens, against the stub server.
 */
class FacilityBookingTest : StubServerTest() {

    /** Opens the facility as HomeFragment starts it and taps the menu titled [menuTitle]. */
    private fun openMenu(facilityCode: String, menuTitle: String): FacilityActivity {
        // The facility code is the only extra, so the screen loads everything else itself.
        val intent = Intent(application, FacilityActivity::class.java).putExtra("facility_code", facilityCode)
        val activity = Robolectric.buildActivity(FacilityActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        var menu: WidgetMenuView? = null
        // The lambda both searches and stores the menu, so the wait ends with the widget to tap
        // already in hand.
        idleUntil {
            menu = views(root).filterIsInstance<WidgetMenuView>()
                .firstOrNull { it.findViewById<TextView>(R.id.cronos__menu_text_view)?.text?.toString() == menuTitle }
            menu != null
        }
        menu!!.performClick()
        return activity
    }

    /** Texts of the views with id [textId] inside each row of the list [listId]. */
    private fun rows(activity: FacilityActivity, listId: Int, textId: Int): List<String> {
        val list = activity.findViewById<LinearLayout>(listId)!!
        // Every child row must contain the text view, or the !! fails the test.
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(textId)!!.text.toString() }
    }

    @Test
    fun classesAndCapacityListWhatTheServerHoldsForTheFacility() {
        val classes = openMenu("F001", "Clases")
        // Elvis binds tighter than >, so a list that is not yet inflated counts as zero rows and
        // the wait goes on.
        idleUntil { classes.findViewById<LinearLayout>(R.id.cronos__courses_linear_layout)?.childCount ?: 0 > 0 }
        assertEquals(listOf("Yoga iniciación", "Pilates"), rows(classes, R.id.cronos__courses_linear_layout, R.id.cronos__course_name_text_view))
        // Availability is read as text from each row, in the order the server returns the rows.
        assertEquals(listOf("8", "0"), rows(classes, R.id.cronos__courses_linear_layout, R.id.cronos__availability_text_view))

        // A second FacilityActivity is built while the first still exists. findViewById on it
        // reads only its own window.
        val capacity = openMenu("F001", "Aforo")
        idleUntil { capacity.findViewById<LinearLayout>(R.id.cronos__capacities_linear_layout)?.childCount ?: 0 > 0 }
        assertEquals(listOf("Sala fitness", "Pistas exteriores"), rows(capacity, R.id.cronos__capacities_linear_layout, R.id.cronos__name_text_view))
        assertEquals(listOf("18", "12"), rows(capacity, R.id.cronos__capacities_linear_layout, R.id.cronos__occupancy_text_view))
        assertEquals(listOf("45 %", "20 %"), rows(capacity, R.id.cronos__capacities_linear_layout, R.id.cronos__circular_progress_bar_text_view))
    }

    /** The message of the latest dialog shown (Utils.toast builds an AppCompat AlertDialog). */
    private fun latestDialogMessage(): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Keeps the current time of day; only the day number is used from the result.
     */
    private fun daysAhead(days: Int): Date = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }.time

    private inline fun <reified T : View> views(activity: FacilityActivity): List<T> =
        views(activity.window.decorView).filterIsInstance<T>().filter { it.isShown }

    /** Taps the day of the week strip that is [days] ahead, stepping a week on if needed. */
    private fun pickDay(activity: FacilityActivity, days: Int) {
        // The last picker found is used, which is the newest screen's when earlier ones are still
        // shown.
        val picker = views<DateWeekPickerView>(activity).last()
        // Matches on the two-digit day of the month, e.g. "05". Within seven consecutive days that
        // number cannot repeat.
        val number = Utils.getDayStringFromDate(daysAhead(days))
        val ids = listOf(
            R.id.cronos__date_week_picker_view_day1_linear_layout, R.id.cronos__date_week_picker_view_day2_linear_layout,
            R.id.cronos__date_week_picker_view_day3_linear_layout, R.id.cronos__date_week_picker_view_day4_linear_layout,
            R.id.cronos__date_week_picker_view_day5_linear_layout, R.id.cronos__date_week_picker_view_day6_linear_layout,
            R.id.cronos__date_week_picker_view_day7_linear_layout
        )
        // Written as a lambda so that the lookup runs again after the week changes.
        val day = { ids.map { picker.findViewById<ViewGroup>(it)!! }.firstOrNull { cell -> views(cell).any { (it as? TextView)?.text?.toString() == number } } }
        // Only one week step is taken, so the day must lie in the shown week or the next one.
        if (day() == null) picker.findViewById<View>(R.id.cronos__date_week_picker_view_next_week_image_button)!!.performClick()
        day()!!.performClick()
    }

    /** Ana's slots screen of the padel courts, on tomorrow, reached from F001's "Reservar pista". */
    private fun openPadelSlotsTomorrow(): FacilityActivity {
        signIn("ana@example.com")
        val activity = openMenu("F001", "Reservar pista")
        var row: View? = null
        idleUntil {
            val list = activity.findViewById<LinearLayout>(R.id.cronos__reservation_view)
            // Rows are matched by their spoken description, not by their position in the list.
            row = list?.let { l -> (0 until l.childCount).map { l.getChildAt(it) }.firstOrNull { it.contentDescription == "Pista de pádel" } }
            row != null
        }
        row!!.performClick()
        idleUntil { views<DateWeekPickerView>(activity).isNotEmpty() }
        pickDay(activity, 1)
        // Waits for the grid to hold the chosen day's slots, not just for the picker to appear.
        idleUntil { slotCell(activity, "0;0") != null }
        return activity
    }

    /** The free cell of resource j (0 PADEL1, 1 PADEL2) and slot i (0 is 09:00), as "j;i". */
    private fun slotCell(activity: FacilityActivity, tag: String): View? {
        // Returns null until the grid exists, so callers can poll it from idleUntil.
        val grid = activity.findViewById<GridLayout>(R.id.cronos__slots_grid_layout) ?: return null
        // Tags are compared with equals, so a tag that is not a String never matches.
        return (0 until grid.childCount).map { grid.getChildAt(it) }.firstOrNull { it.tag == tag }
    }

    /** A lock of tomorrow's [from] on [resource] by another person, as the slots screen sends it. */
    private fun lockAsAnother(identifier: String, resource: String, from: String, to: String) =
        lockTomorrowsSlot(signIn(identifier).profile!!.session_token!!, resource, from, to)

    @Test
    fun twoFreeSlotsEndInTheCartAndAreTakenOnTheServer() {
        val activity = openPadelSlotsTomorrow()
        // Tapping two cells selects both, and the reserve button then shows the count.
        slotCell(activity, "0;0")!!.performClick()
        slotCell(activity, "1;0")!!.performClick()
        val reserve = activity.findViewById<Button>(R.id.cronos__reserve_button)!!
        assertEquals("Reservar (2)", reserve.text.toString())
        reserve.performClick()
        // The cart summary starting is taken as the signal that the reserve step has finished.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(CartSummaryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The cart count is kept in the shared AppData, which the base class clears before each
        // test.
        assertEquals(2, AppData.cart_items)

        val carts = CartsViewModel(application)
        // Reads the cart back from the server using the cart code that the reserve step set.
        carts.getCart(null, AppData.cart_code!!, AppData.getSessionToken(application))
        val items = carts.getCartLiveData.await().data!!.items!!
        // Sorting makes the check independent of the order in which the server returns items.
        assertEquals(listOf("PADEL1 09:00", "PADEL2 09:00"), items.map { "${it.reservation_resource_code} ${it.reservation_from_hour}" }.sorted())
        // Held for Ana: a second person can't have either.
        val refused = lockAsAnother("pablo@example.com", "PADEL2", "09:00", "10:00")
        // The refusal arrives as a BACKEND_ERROR, not a network failure, and its message is the
        // server's text unchanged.
        assertEquals(Status.BACKEND_ERROR, refused.status)
        assertEquals("El horario seleccionado ya no está disponible", refused.error?.message)
    }

    @Test
    fun aSlotTakenMeanwhileIsRefusedWithTheServersMessage() {
        val activity = openPadelSlotsTomorrow()
        slotCell(activity, "0;0")!!.performClick()
        // The competing lock is taken after the cell was chosen on screen but before reserving. It
        // signs in as the other person to do so.
        assertEquals(Status.SUCCESS, lockAsAnother("pablo@example.com", "PADEL1", "09:00", "10:00").status)
        // Signs the first person in again, because the sign-in inside lockAsAnother stored the
        // other account.
        signIn("ana@example.com")
        activity.findViewById<Button>(R.id.cronos__reserve_button)!!.performClick()
        // The refusal is shown in a dialog built by Utils.toast, and the test waits for its exact
        // text.
        idleUntil { latestDialogMessage() == "El horario seleccionado ya no está disponible" }
        // Neither a started screen nor a cart code: the refused lock leaves nothing behind.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(AppData.cart_code)
    }

    /** The shown view whose spoken description starts with [prefix]. */
    private fun described(activity: FacilityActivity, prefix: String): View? =
        views<View>(activity).lastOrNull { it.contentDescription?.toString()?.startsWith(prefix) == true }

    /**
     * From F003's "Eventos", the day after tomorrow, session S1 of "Concierto de primavera", the
     * zone [zone] from its legend row, or from its block of colour [mapColor] on the map; then [quantity] times "+" on the first rate and continue.
     */
    private fun openEventZoneRates(zone: String, quantity: Int, mapColor: String? = null): FacilityActivity {
        val activity = openMenu("F003", "Eventos")
        idleUntil { views<DateWeekPickerView>(activity).isNotEmpty() }
        // The session's day is two days ahead, and the same week-stepping rule applies.
        pickDay(activity, 2)
        // Sessions are found by a description that starts with their start hour.
        idleUntil { described(activity, "20:00 - ") != null }
        described(activity, "20:00 - ")!!.performClick()
        // The leading space and the trailing comma stop one zone name from matching inside
        // another.
        idleUntil { described(activity, " $zone,") != null }
        if (mapColor == null) {
            described(activity, " $zone,")!!.performClick()
        } else {
            // The zone's block on the room map asks first (ReservationEventZoneSelectionFragment).
            views<LinearLayout>(activity).first { (it.background as? ColorDrawable)?.color == Color.parseColor(mapColor) && it.parent is RelativeLayout }.performClick()
            idleUntil { views<Button>(activity).any { it.id == R.id.cronos__confirm_button } }
            // The confirmation must name the zone whose block was tapped.
            assertEquals(zone, views<TextView>(activity).last { it.id == R.id.cronos__zone_name_text_view }.text.toString())
            views<Button>(activity).first { it.id == R.id.cronos__confirm_button }.performClick()
        }
        idleUntil { views<Button>(activity).any { it.id == R.id.cronos__plus_quantity_button } }
        val plus = views<Button>(activity).first { it.id == R.id.cronos__plus_quantity_button }
        // Each tap adds one to the quantity of the first rate.
        repeat(quantity) { plus.performClick() }
        // last picks the newest screen's button when several are shown.
        views<Button>(activity).last { it.id == R.id.cronos__continue_button }.performClick()
        return activity
    }

    @Test
    fun unnumberedAndNumberedSeatsEndInOneCartAndAreHeld() {
        signIn("ana@example.com")
        val first = openEventZoneRates("Anfiteatro", 1)
        // The first purchase, an unnumbered seat, is complete once the cart summary starts.
        idleUntil { shadowOf(first).peekNextStartedActivity() != null }
        assertEquals(CartSummaryActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)

        // This zone is reached through its block on the map, which exercises the confirmation step
        // as well.
        val second = openEventZoneRates("Platea", 2, "#1E88E5")
        // The seat map: cells are tagged "column;row" from 0; row 1, seats 3 and 4 are free.
        val seat = { tag: String -> views<View>(second).firstOrNull { it.tag == tag && it.hasOnClickListeners() } }
        idleUntil { seat("2;0") != null }
        // Tag 2;0 is column 2 of row 0 counted from zero. The server stores that cell as row 1,
        // column 3, as the item check below expects.
        seat("2;0")!!.performClick()
        seat("3;0")!!.performClick()
        views<Button>(second).last { it.id == R.id.cronos__continue_button }.performClick()
        idleUntil { shadowOf(second).peekNextStartedActivity() != null }
        // Three items in total: one from the first purchase and two seats, all in the same cart.
        assertEquals(3, AppData.cart_items)

        val token = AppData.getSessionToken(application)
        val carts = CartsViewModel(application)
        carts.getCart(null, AppData.cart_code!!, token)
        val items = carts.getCartLiveData.await().data!!.items!!
        // Row and column are the server's one-based numbers. The unnumbered seat is stored as 0-0.
        assertEquals(
            listOf("S1 Z_ANFI 0-0", "S1 Z_PLATEA 1-3", "S1 Z_PLATEA 1-4"),
            items.map { "${it.event_session_code} ${it.event_zone_code} ${it.event_zone_row}-${it.event_zone_column}" }.sorted()
        )
        // The zones screens reload the seats from the server: both are no longer free.
        val enclosures = EnclosuresViewModel(application)
        // Reads the zone again from the server, not from the screen, to check that the seats are
        // held.
        enclosures.getZone(null, "Z_PLATEA", "S1", "F003", "M_EVENTS", token)
        val slots = enclosures.getZoneLiveData.await().data!!.resources!!.slots
        // Each seat is looked up by the server's row 1 and its column, and neither may have state
        // 1 any more.
        assertEquals(listOf(false, false), listOf(3, 4).map { c -> slots.first { it.row == 1 && it.column == c }.state == 1.toByte() })
    }
}
