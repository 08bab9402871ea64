/*
 * Robolectric tests that buy a wallet recharge, entry tickets, a bonus ticket and season tickets
 * at facility F001, moving screen by screen through fragments found by their tags. A
 * FacilityActivity or FacilitiesActivity built by a test sets the shared `activity` field, and
 * fragmentView, row, tapContinue's callers and lockedCart all read it, so it must be set first.
 * Every step polls with idleUntil for views that the stub server's replies fill in before it
 * clicks. lockedCart checks a successful lock three ways: the started summary, AppData's count and
 * the cart read back with the session token. The guest test checks that a refused lock leaves no
 * cart and keeps the conditions screen.
 */
package es.i2a.cronos.fragment

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.CalendarPickerActivity
import es.i2a.cronos.activity.CartSummaryActivity
import es.i2a.cronos.activity.FacilitiesActivity
import es.i2a.cronos.activity.FacilityActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.await
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.modules.WidgetMenuView
import es.i2a.cronos.modules.calendar.CalendarCellView
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.start.views
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Buying at a facility (menu types 3–6): the facility screen is opened as HomeFragment opens it,
 * the menu is tapped in its SectionsView, and the purchase screens lock a cart on the stub server;
 * the lock ends with the cart in AppData and CartSummaryActivity started.
 */
class FacilityPurchaseTest : StubServerTest() {

    /**
     * Assigned by openMenu or directly by a test; every helper below reads it, so nothing may run
     * before it is set.
     */
    private lateinit var activity: BaseActivity

    /**
     * Filters what views(root) returns down to type T and gives the first match, or null when
     * nothing matches.
     */
    private inline fun <reified T : View> find(root: View, test: (T) -> Boolean): T? = views(root).filterIsInstance<T>().firstOrNull(test)

    /**
     * Requires the whole text to match exactly, so a label only contains the text does not count.
     */
    private fun hasText(root: View, text: String) = find<TextView>(root) { it.text.toString() == text } != null

    /** The row of a list layout of this fragment view that shows the text. */
    private fun row(view: View, listId: Int, text: String): View {
        val list = view.findViewById<ViewGroup>(listId)!!
        // Rows are built from a server reply, so the test waits until a row shows the text and
        // then takes the first such row.
        idleUntil { (0 until list.childCount).any { hasText(list.getChildAt(it), text) } }
        return (0 until list.childCount).map { list.getChildAt(it) }.first { hasText(it, text) }
    }

    private fun fragmentView(tag: String): View {
        // A fragment's view exists only after its transaction runs, so the test waits for it
        // rather than for the fragment alone.
        idleUntil { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    /** Opens F001 with HomeFragment's extras and taps the menu with that title. */
    private fun openMenu(title: String) {
        val intent = Intent(application, FacilityActivity::class.java)
            .putExtra("facility_code", "F001")
        activity = Robolectric.buildActivity(FacilityActivity::class.java, intent).setup().get()
        // A lambda, so each poll searches the window again as menus are added.
        val menu = { find<WidgetMenuView>(activity.window.decorView) { hasText(it, title) } }
        idleUntil { menu() != null }
        menu()!!.performClick()
    }

    private fun tapContinue(view: View) {
        val button = view.findViewById<Button>(R.id.cronos__continue_button)!!
        // Both flags are polled, because the screen holds Continue unclickable until its input is
        // valid.
        idleUntil { button.isEnabled && button.isClickable }
        button.performClick()
    }

    /** The lock went through: the summary is started, AppData holds the cart, the server has it. */
    private fun lockedCart(count: Int, token: String): List<CartItem> {
        // The purchase screen finishes once the lock succeeds; only then are the started summary
        // and AppData checked.
        idleUntil { activity.isFinishing }
        // Reading nextStartedActivity consumes it, so it is checked only once per lock.
        assertEquals(CartSummaryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(count, AppData.cart_items)
        val model = CartsViewModel(application)
        // The cart is read back with the same token, so the server's items are checked, not just
        // AppData's count.
        model.getCart(null, AppData.cart_code!!, token)
        val items = model.getCartLiveData.await().data!!.items!!
        assertEquals(count, items.size)
        return items
    }

    @Test
    fun walletRechargeOfATypedAmount() {
        val token = signIn("ana@example.com").profile!!.session_token!!
        openMenu("Recargar monedero")
        row(fragmentView("WalletRechargeFragment"), R.id.cronos__wallet_recharge_types_linear_layout, "Recarga libre").performClick()
        val view = fragmentView("WalletRechargeConditionsFragment")
        // Continue waits for a valid amount.
        assertFalse(view.findViewById<Button>(R.id.cronos__continue_button)!!.isClickable)
        // Typing 25 makes the amount valid; the locked item carries 25.0.
        view.findViewById<EditText>(R.id.cronos__variable_amount_edit_text)!!.setText("25")
        tapContinue(view)
        val item = lockedCart(1, token).single()
        assertEquals("WRVAR", item.wallet_recharge_type_code)
        assertEquals(25.0, item.wallet_recharge_amount!!, 0.001)
    }

    /** From a home menu without facility: FacilitiesActivity opens the menu's only facility. */
    @Test
    fun fixedWalletRechargeFromTheFacilitiesList() {
        val token = signIn("ana@example.com").profile!!.session_token!!
        activity = Robolectric.buildActivity(FacilitiesActivity::class.java, Intent(application, FacilitiesActivity::class.java).putExtra("menu_code", "M_RECHARGE")).setup().get()
        row(fragmentView("WalletRechargeFragment"), R.id.cronos__wallet_recharge_types_linear_layout, "Recarga de 10 €").performClick()
        assertEquals("WR10", lockedCart(1, token).single().wallet_recharge_type_code)
    }

    @Test
    fun twoEntryTicketsForAPickedDay() {
        val token = signIn("ana@example.com").profile!!.session_token!!
        openMenu("Entradas")
        for (name in listOf("Entrada sala fitness", "Entrada día elegido")) {
            // One tap on each type's plus button gives quantity 1 for each, so two items are
            // locked.
            row(fragmentView("EntryTicketFragment"), R.id.cronos__entry_ticket_types_linear_layout, name).findViewById<Button>(R.id.cronos__plus_quantity_button)!!.performClick()
        }
        tapContinue(fragmentView("EntryTicketFragment"))
        // Each type, without a preset day, takes the day picked three days ahead.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 3) }.time
        val types = fragmentView("EntryTicketConditionsFragment").findViewById<ViewGroup>(R.id.cronos__entry_ticket_types_linear_layout)!!
        for (i in 0 until types.childCount) {
            // Each type row must offer its start date as clickable before the day is picked.
            val start = types.getChildAt(i).findViewById<View>(R.id.cronos__start_date_container_relative_layout)!!
            assertTrue(start.isClickable)
            start.performClick()
            // The cell must belong to the current month and carry the wanted day in its Date tag,
            // so a day from the neighbouring month on the grid is not picked.
            find<CalendarCellView>(fragmentView("CalendarPickerFragment")) { it.isCurrentMonth && Utils.dateEqual(it.tag as Date, day) }!!.performClick()
            // The next row's picker is opened only after this one has been removed.
            idleUntil { activity.supportFragmentManager.findFragmentByTag("CalendarPickerFragment") == null }
        }
        tapContinue(fragmentView("EntryTicketConditionsFragment"))
        // Only the first ten characters of the serialized date are kept, so the comparison ignores
        // anything after the day.
        val sent = Utils.getSerializedStringFromDate(day).substring(0, 10)
        // Sets of pairs are compared, so the order of the items on the server does not matter.
        assertEquals(setOf("ET_GYM" to sent, "ET_DAY" to sent), lockedCart(2, token).map { it.entry_ticket_type_code to it.entry_ticket_start_date!!.substring(0, 10) }.toSet())
    }

    @Test
    fun bonusTicket() {
        val token = signIn("ana@example.com").profile!!.session_token!!
        openMenu("Bonos")
        row(fragmentView("BonusTicketFragment"), R.id.cronos__bonus_ticket_types_linear_layout, "Bono 10 usos").performClick()
        tapContinue(fragmentView("BonusTicketConditionsFragment"))
        assertEquals("BT10", lockedCart(1, token).single().bonus_ticket_type_code)
    }

    /** Picks the day five days ahead as the start date of the season ticket conditions. */
    private fun pickStartDate(view: View): String {
        view.findViewById<View>(R.id.cronos__start_date_container_relative_layout)!!.performClick()
        // The calendar is started for a result, and the test answers it directly instead of
        // driving the picker screen.
        val pickerIntent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CalendarPickerActivity::class.java.name, pickerIntent.intent.component?.className)
        val start = Utils.getSerializedStringFromDate(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 5) }.time)
        // The picked day, five days ahead, goes back as a serialized "date" extra with the
        // picker's OK code.
        shadowOf(activity).receiveResult(pickerIntent.intent, CalendarPickerFragment.RESULT_CODE_OK, Intent().putExtra("date", start))
        return start
    }

    @Test
    fun seasonTicketFromAPickedStartDate() {
        val token = signIn("ana@example.com").profile!!.session_token!!
        openMenu("Abonos")
        row(fragmentView("SeasonTicketFragment"), R.id.cronos__season_ticket_types_linear_layout, "Abono mensual").performClick()
        val view = fragmentView("SeasonTicketConditionsFragment")
        val start = pickStartDate(view)
        tapContinue(view)
        val item = lockedCart(1, token).single()
        assertEquals("ST_MONTH", item.season_ticket_type_code)
        // Only the date parts of the sent and stored start dates are compared.
        assertEquals(start.substring(0, 10), item.season_ticket_start_date!!.substring(0, 10))
        // The cart ends on the day the conditions screen showed: the start plus one month.
        val shown = view.findViewById<TextView>(R.id.cronos__ending_date_text_view)!!.text.toString()
        assertEquals(shown, Utils.getFullDate(application, Utils.getDateFromSerializedString(item.season_ticket_ending_date!!)))
    }

    @Test
    fun aSeasonTicketsFixedEndingDateStaysWhenTheStartIsPicked() {
        signIn("ana@example.com")
        openMenu("Abonos")
        row(fragmentView("SeasonTicketFragment"), R.id.cronos__season_ticket_types_linear_layout, "Abono de temporada").performClick()
        val view = fragmentView("SeasonTicketConditionsFragment")
        pickStartDate(view)
        // The ending date is 60 days ahead whatever start was picked, so picking a start five days
        // ahead must not move it.
        val fixed = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 60) }.time
        assertEquals(Utils.getFullDate(application, fixed), view.findViewById<TextView>(R.id.cronos__ending_date_text_view)!!.text.toString())
    }

    @Test
    fun aGuestIsRefusedABonusTicketWithTheServersMessage() {
        // No sign-in happens, so the purchase runs as a guest.
        openMenu("Bonos")
        row(fragmentView("BonusTicketFragment"), R.id.cronos__bonus_ticket_types_linear_layout, "Bono 10 usos").performClick()
        tapContinue(fragmentView("BonusTicketConditionsFragment"))
        // The server's message, in the app's alert (over the progress dialog).
        idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!
        assertEquals("Debes iniciar sesión para comprar un bono.", message.text.toString())
        // The purchase screen stays open and AppData holds no cart code, so nothing was locked.
        assertFalse(activity.isFinishing)
        assertNull(AppData.cart_code)
        // The conditions screen is still visible, so the guest can go back or sign in.
        assertTrue(activity.supportFragmentManager.findFragmentByTag("BonusTicketConditionsFragment")!!.isVisible)
    }
}
