/*
 * Tests that every purchase list shows only the signed-in person's items, and that a row opens its
 * cart's detail. buy creates real purchases through the stub: it locks, confirms by card and
 * requests the payment URL while the stub answers paid. One bonus ticket and one event are bought
 * for the tested person, and one event for a second person. Each list activity is then opened in
 * turn; its cart codes are collected and its search is checked. Finally the cart list must show
 * exactly the carts gathered from the other lists.
 */
package es.i2a.cronos.cart

import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.BonusTicketListActivity
import es.i2a.cronos.activity.CartListActivity
import es.i2a.cronos.activity.EntryTicketListActivity
import es.i2a.cronos.activity.PersonWalletListActivity
import es.i2a.cronos.activity.ReservationEventListActivity
import es.i2a.cronos.activity.ReservationListActivity
import es.i2a.cronos.activity.SeasonTicketListActivity
import androidx.lifecycle.LiveData
import es.i2a.cronos.await
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartConfirmation
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.LockViewModel
import es.i2a.cronos.start.views
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The purchase lists of the account menu, started as SectionsView starts them: each shows the
 * logged-in person's items from the server, and a row opens the detail of its cart; the wallet list
 * shows the person's wallets.
 */
class PurchaseListsTest : StubServerTest() {

    /** Locks one item and pays it by card, the billing page answering paid. */
    private fun buy(token: String, facility: String, item: CartItem, lock: LockViewModel.(Cart) -> LiveData<ResultWrapper<Cart>>) {
        // The lock lambda, run with a LockViewModel as receiver, posts the lock call for this kind
        // of item and returns the LiveData that call fills.
        item.session_token = token
        val cart = Cart()
        cart.facility_code = facility
        cart.items?.add(item)
        // The lambda runs on a fresh model, and data!! fails the test if the lock was refused.
        val code = LockViewModel(application).lock(cart).await().data!!.cart_code
        val carts = CartsViewModel(application)
        // Confirms the cart with card payment; the other fields are not needed for a card
        // confirmation.
        carts.postConfirmCart(null, token, CartConfirmation(code, "PM_CARD", null, token, null, null, null, null, null))
        // The flag is set before the payment URL is requested; reading responseCode sends that
        // request without following its redirect.
        server.setCardPaymentPaid(true)
        (URL(carts.postConfirmCartLiveData.await().data!!.payment_url).openConnection() as HttpURLConnection)
            .apply { instanceFollowRedirects = false }.responseCode
    }

    @Test
    fun eachListShowsThePersonsItemsAndOpensTheCart() {
        val token = signIn("ana@example.com").profile!!.session_token!!
        buy(token, "F001", CartItem().apply { bonus_ticket_type_code = "BT10" }) {
            postCartLockBonusTicket(null, "F001", "M_BONUS", token, it); postCartLockBonusTicketLiveData
        }
        buy(token, "F003", CartItem().apply { event_session_code = "S2"; event_zone_code = "Z_ANFI"; rate_code = "R_GEN" }) {
            postCartLockEvent(null, "F003", "M_EVENTS", token, it); postCartLockEventLiveData
        }
        // Pablo's purchase must not show in Ana's lists
        val pablo = signIn("pablo@example.com").profile!!.session_token!!
        buy(pablo, "F003", CartItem().apply { event_session_code = "S2"; event_zone_code = "Z_ANFI"; rate_code = "R_GEN" }) {
            postCartLockEvent(null, "F003", "M_EVENTS", pablo, it); postCartLockEventLiveData
        }
        // Signing in again makes the lists use the first person's session, not the second
        // person's.
        signIn("ana@example.com")

        // The cart list comes last, so anasCarts already holds every code from the item lists when
        // the two are compared.
        val lists = listOf(
            EntryTicketListActivity::class.java to "M_ENTRIES",
            BonusTicketListActivity::class.java to "M_BONUSES",
            SeasonTicketListActivity::class.java to "M_SEASONS",
            ReservationListActivity::class.java to "M_RESERVATIONS",
            ReservationEventListActivity::class.java to "M_EVENT_RES",
            CartListActivity::class.java to "M_CARTS",
        )
        val anasCarts = HashSet<String>()
        for ((activityClass, menuCode) in lists) {
            val intent = Intent(application, activityClass).putExtra("menuCode", menuCode).putExtra("menuTitle", menuCode)
            val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
            // Takes the first ListView in the activity's view tree, since the lists use different
            // view ids.
            val listView = views(activity.window.decorView).filterIsInstance<ListView>().first()
            idleUntil { (listView.adapter?.count ?: 0) > 0 }
            val codes = (0 until listView.adapter.count).map {
                // The cart list's rows are Cart and the other lists' rows are CartItem; error
                // names the list and row whose cart code is missing.
                when (val row = listView.adapter.getItem(it)) {
                    is Cart -> row.cart_code ?: error("$menuCode $row")
                    else -> (row as CartItem).cart_code ?: error("$menuCode $row")
                }
            }
            // Item lists add their codes to the set, and the cart list must show exactly that set,
            // with duplicates merged.
            if (activityClass == CartListActivity::class.java) assertEquals(anasCarts, codes.toSet()) else anasCarts += codes
            // The seeded bonus ticket that the payment methods offer, with its balance
            if (menuCode == "M_BONUSES") assertEquals(3, (0 until listView.adapter.count).map { listView.adapter.getItem(it) as CartItem }
                .single { it.bonus_ticket_number == "B0000001" }.bonus_ticket_balance)
            // The first row's weekday, typed as the row shows it, finds the row again
            val weekDay = listView.adapter.getView(0, null, listView).findViewById<TextView>(R.id.cronos__week_day_text_view)!!.text
            val search = activity.findViewById<EditText>(R.id.cronos__search_bar_edit_text)!!
            // A search matching nothing must empty the list, which proves the filter applies
            // before the weekday check.
            search.setText("no such row")
            idleUntil { listView.adapter.count == 0 }
            search.setText(weekDay)
            idleUntil { listView.adapter.count > 0 }

            // The assertion below compares against codes[0] from before filtering, so it relies on
            // the filtered list keeping the first row first.
            listView.performItemClick(listView.adapter.getView(0, null, listView), 0, 0)
            val detail = { activity.supportFragmentManager.findFragmentByTag("CartDetailFragment")?.view?.findViewById<TextView>(R.id.cronos__cart_code_text_view) }
            idleUntil { !detail()?.text.isNullOrEmpty() }
            assertEquals(menuCode, codes[0], detail()!!.text.toString())
        }
        // Three seeded carts plus the two bought here make five; a cart from the second person's
        // purchase would raise the count.
        assertTrue(anasCarts.containsAll(listOf("CART_SEED_1", "CART_SEED_2", "CART_SEED_3")))
        assertEquals(5, anasCarts.size)
    }

    @Test
    fun theWalletListShowsThePersonsWalletsAndMovements() {
        signIn("ana@example.com")
        val intent = Intent(application, PersonWalletListActivity::class.java).putExtra("menuCode", "M_WALLETS").putExtra("menuTitle", "Monederos")
        val activity = Robolectric.buildActivity(PersonWalletListActivity::class.java, intent).setup().get()
        val wallets = activity.findViewById<LinearLayout>(R.id.cronos__wallets_linear_layout)!!
        // Waits until the wallet rows have loaded from the server.
        idleUntil { wallets.childCount > 0 }
        // Wallets are expected in this company order.
        assertEquals(listOf("Ayuntamiento de Villanueva", "Club Deportivo Río"),
            (0 until wallets.childCount).map { wallets.getChildAt(it).findViewById<TextView>(R.id.cronos__company_name_text_view)!!.text.toString() })
        // The first wallet's movements
        assertEquals(2, activity.findViewById<ListView>(R.id.cronos__person_wallet_list_view)!!.adapter.count)
    }
}
