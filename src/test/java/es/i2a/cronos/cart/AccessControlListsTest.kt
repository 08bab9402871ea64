/*
 * Tests the access-control activities under Robolectric against the stub server that
 * StubServerTest provides. Each test signs in, builds an activity with its menu extras, waits with
 * idleUntil for the asynchronous load, and then reads the rendered views. The card list is opened
 * twice: once from the menu for all of the person's cards, and once with the intent that a cart
 * detail's QR button starts, which carries a reservationCode. The logged-accesses test types into
 * the search bar and waits for the adapter count to shrink and then grow back.
 */
package es.i2a.cronos.cart

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.AccessControlCardListActivity
import es.i2a.cronos.activity.AccessControlLoggedAccessesListActivity
import es.i2a.cronos.activity.CartListActivity
import es.i2a.cronos.model.Cart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The access-control lists of the account menu: the person's cards, or the card of one item when a
 * cart detail's QR opens the list, and the logged accesses with their search.
 */
class AccessControlListsTest : StubServerTest() {

    /**
     * Collects the text of every TextView, including subclasses such as Button, in depth-first
     * child-index order, so the assertions depend on layout order; other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The wait only ends once at least one card row exists, so an activity that loads no cards
     * would never pass this helper.
     */
    private fun cardsShown(intent: Intent): LinearLayout {
        val activity = Robolectric.buildActivity(AccessControlCardListActivity::class.java, intent).setup().get()
        val cards = activity.findViewById<LinearLayout>(R.id.cronos__access_control_cards_linear_layout)!!
        idleUntil { cards.childCount > 0 }
        return cards
    }

    @Test
    fun theCardListShowsThePersonsCardsAndAnItemsCard() {
        signIn("ana@example.com")
        val all = cardsShown(Intent(application, AccessControlCardListActivity::class.java).putExtra("menuCode", "M_CARDS").putExtra("menuTitle", "Tarjetas"))
        // Ana's own card and the card of PADEL1 in two days (CART_SEED_2)
        assertEquals(listOf("Tarjeta ciudadana", "Reserva"), texts(all))

        // The QR of CART_SEED_2's reservation, in the cart detail opened from the cart list
        val list = Robolectric.buildActivity(CartListActivity::class.java,
            Intent(application, CartListActivity::class.java).putExtra("menuCode", "M_CARTS").putExtra("menuTitle", "Compras")).setup().get()
        // The row is found by cart_code rather than by position; single fails if the cart is
        // missing or listed twice.
        val listView = list.findViewById<ListView>(R.id.cronos__carts_list_view)!!
        idleUntil { (listView.adapter?.count ?: 0) > 0 }
        val row = (0 until listView.adapter.count).single { (listView.adapter.getItem(it) as Cart).cart_code == "CART_SEED_2" }
        listView.performItemClick(listView.adapter.getView(row, null, listView), row, 0)
        // Searches that find nothing leave qr empty, so after the wait it holds only the matches
        // of the successful search. The match is against content description, not visible text,
        // and single requires exactly one such view.
        val qr = ArrayList<View>()
        idleUntil {
            list.window.decorView.findViewsWithText(qr, application.getString(R.string.cronos__cart_detail_qr), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
            qr.isNotEmpty()
        }
        qr.single().performClick()
        // The QR click's started intent is taken from the shadow queue and reused to open the card
        // list, so its extras reach that activity unchanged.
        val intent = shadowOf(list).nextStartedActivity
        assertTrue(intent.getStringExtra("reservationCode")!!.startsWith("R"))
        val one = cardsShown(intent)
        assertEquals(listOf("Reserva"), texts(one))
    }

    @Test
    fun theLoggedAccessesListFiltersBySearch() {
        signIn("ana@example.com")
        val activity = Robolectric.buildActivity(AccessControlLoggedAccessesListActivity::class.java,
            Intent(application, AccessControlLoggedAccessesListActivity::class.java).putExtra("menuCode", "M_ACCESSES").putExtra("menuTitle", "Accesos")).setup().get()
        val listView = activity.findViewById<ListView>(R.id.cronos__logged_access_list_view)!!
        idleUntil { (listView.adapter?.count ?: 0) > 0 }
        // Three logged accesses are expected before any filter is applied.
        assertEquals(3, listView.adapter.count)

        activity.findViewById<EditText>(R.id.cronos__search_bar_edit_text)!!.setText("piscina")
        idleUntil { listView.adapter.count == 1 }
        // Clearing the search must bring back all three rows, so the filter runs again on every
        // text change.
        activity.findViewById<EditText>(R.id.cronos__search_bar_edit_text)!!.setText("")
        idleUntil { listView.adapter.count == 3 }
        // A row's weekday, as the row shows it
        activity.findViewById<EditText>(R.id.cronos__search_bar_edit_text)!!
            .setText(listView.adapter.getView(0, null, listView).findViewById<TextView>(R.id.cronos__week_day_text_view)!!.text)
        // The first row's weekday matches at least that row but not all three, so 1..2 rejects
        // both an empty result and an unfiltered list.
        idleUntil { listView.adapter.count in 1..2 }
    }
}
