/*
 * Robolectric tests that lock padel hours on the stub server, open CartSummaryActivity over that
 * cart and drive every later screen with clicks and shadowed activity results. lockCart builds a
 * cart for tomorrow and locks it through LockViewModel, then records its code and item count in
 * AppData, where the summary and the assertions read them. openCart, confirm and resultText chain
 * the summary to whichever screen it starts and then to the result text. Card payments are driven
 * in one of two ways: the payment page's redirect is fed to the WebView client, or a load error is
 * reported to it. Cart details are opened from the cart list, and after each change the server's
 * copy is read back through CartsViewModel.
 */
package es.i2a.cronos.cart

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.Fragment
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.CartListActivity
import es.i2a.cronos.activity.CartPaymentActivity
import es.i2a.cronos.activity.CartPaymentMethodsActivity
import es.i2a.cronos.activity.CartResultActivity
import es.i2a.cronos.activity.CartSummaryActivity
import es.i2a.cronos.await
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.LockViewModel
import es.i2a.cronos.viewModel.PersonViewModel
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The cart in progress as the purchase screens leave it: the summary, the choice of payment method,
 * the card payment page, the result, bonus-ticket discounts and removing an item; and a cart's
 * detail from the cart list, where an item is removed or refunded.
 */
class CartSummaryTest : StubServerTest() {

    /**
     * Locks tomorrow's given hours on PADEL2 (8 € each) as ReservationResourcesFragment does and keeps
     * the cart as it does.
     */
    private fun lockCart(identifier: String, vararg hours: String): String {
        // Signing in gives the session token that the lock and every item carry; the `!!` fails
        // the test at once if the profile or token is missing.
        val token = signIn(identifier).profile!!.session_token!!
        val cart = Cart()
        cart.facility_code = "F001"
        for (hour in hours) {
            val item = CartItem()
            item.reservation_resource_code = "PADEL2"
            // The date is tomorrow at run time, serialized by Utils, so the locked slot is always
            // in the future.
            item.reservation_date = Utils.getSerializedStringFromDate(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }.time)
            item.reservation_from_hour = hour
            // The end hour is the start hour's first two digits plus one, formatted with two
            // digits: "10:00" gives "11:00".
            item.reservation_to_hour = "%02d:00".format(hour.substring(0, 2).toInt() + 1)
            item.reservation_light_on = false
            item.reservation_type_code = "RT_PADEL"
            item.session_token = token
            // The safe call adds nothing when the cart's item list is null.
            cart.items?.add(item)
        }
        val model = LockViewModel(application)
        model.postCartLockReservation(null, "F001", "M_RESERVE", token, cart)
        // await blocks until the view model posts its result; `data!!` fails the test if the lock
        // returned no cart.
        val locked = model.postCartLockReservationLiveData.await().data!!
        // The purchase screens keep the same record. With two hours, AppData's item count is 2;
        // later tests check it after a removal.
        AppData.setCartInfoOrIncrementCartItems("F001", locked.cart_code!!, locked.items!!.size, application)
        return locked.cart_code!!
    }

    /** Opens the cart summary of a cart locked as lockCart does. */
    private fun openCart(identifier: String, vararg hours: String): Activity {
        lockCart(identifier, *hours)
        val activity = Robolectric.buildActivity(CartSummaryActivity::class.java).setup().get()
        // The summary loads the cart asynchronously, and an empty total means the reply has not
        // been shown yet.
        idleUntil { total(activity).isNotEmpty() }
        return activity
    }

    private fun total(activity: Activity) = activity.findViewById<TextView>(R.id.cronos__total_text_view)!!.text.toString()

    /**
     * Formats through the app's own currency string, so a total can be compared with the screen
     * text exactly, e.g. euros(8.0) for one hour.
     */
    private fun euros(value: Double) = application.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, value)

    /** Confirms and opens the screen the summary starts next. */
    private fun confirm(activity: Activity): Activity {
        activity.findViewById<Button>(R.id.cronos__confirm_button)!!.performClick()
        var next: Intent? = null
        // The next screen starts only after the summary's request returns, so this polls; reading
        // nextStartedActivity also consumes it.
        idleUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        // The started class is loaded by name and built with the same Intent, so the new screen
        // receives the summary's extras.
        return Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
    }

    /** Opens the result screen and waits for the cart's status it shows. */
    private fun resultText(result: Activity): String {
        assertEquals(CartResultActivity::class.java, result.javaClass)
        val text = result.findViewById<TextView>(R.id.cronos__result_text_view)!!
        // The status comes from a server reply, so the loop waits until the text is filled.
        idleUntil { text.text.isNotEmpty() }
        return text.text.toString()
    }

    @Test
    fun aWalletThatCoversTheCartPaysIt() {
        val summary = openCart("ana@example.com", "10:00")
        // The card is the default method; the wallet is chosen from the list of methods
        summary.findViewById<View>(R.id.cronos__payment_method_text_view)!!.performClick()
        // The request holds the Intent that was started for a result, which is needed to hand the
        // chosen method back below.
        val request = shadowOf(summary).nextStartedActivityForResult
        assertEquals(CartPaymentMethodsActivity::class.java.name, request.intent.component!!.className)
        val methods = Robolectric.buildActivity(CartPaymentMethodsActivity::class.java, request.intent).setup().get()
        val rows = methods.findViewById<LinearLayout>(R.id.cronos__cart_payment_methods_linear_layout)!!
        // single fails the test unless exactly one row's name contains "Monedero".
        val walletRow = (0 until rows.childCount).map { rows.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.cronos__cart_payment_method_name_text_view)!!.text.contains("Monedero") }
        walletRow.performClick()
        // Delivers the methods screen's result code and Intent to the summary, as the framework
        // would when that screen finishes.
        shadowOf(summary).receiveResult(request.intent, shadowOf(methods).resultCode, shadowOf(methods).resultIntent)
        // Clears what is already recorded, so confirm picks up only the screen that the confirm
        // button starts.
        shadowOf(summary).clearNextStartedActivities()

        // With the wallet chosen, confirming leads straight to the result screen, with no payment
        // page in between.
        assertEquals(application.getString(R.string.cronos__cart_status_confirmed), resultText(confirm(summary)))
        // After a confirmed purchase, AppData keeps no cart code.
        assertEquals(null, AppData.cart_code)
        val wallets = PersonViewModel(application)
        wallets.getWallets(null, "M_WALLETS", AppData.getSessionToken(application))
        // The wallet list is read again from the server and the MUNI wallet is picked; the balance
        // is compared within 0.001.
        assertEquals(42.0, wallets.getWalletsLiveData.await().data!!.single { it.company_code == "MUNI" }.balance, 0.001)
    }

    /** Drives the payment page as a WebView would: its redirect goes to the client. */
    private fun followPaymentPage(payment: Activity) {
        assertEquals(CartPaymentActivity::class.java, payment.javaClass)
        val webView = payment.findViewById<WebView>(R.id.cronos__web_view)!!
        // The page URL is opened directly with redirects off, so the stub's redirect target can be
        // read from the Location header instead of being followed.
        val connection = URL(shadowOf(webView).lastLoadedUrl).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val redirect = connection.getHeaderField("Location")
        connection.disconnect()
        // Reporting the redirect target as a started page is what makes the client react to the
        // billing answer.
        shadowOf(webView).webViewClient.onPageStarted(webView, redirect, null)
    }

    @Test
    fun aCardPaymentEndsAsTheBillingPageAnswers() {
        // Unpaid: the cart is cancelled and the result tells so
        var payment = confirm(openCart("ana@example.com", "10:00"))
        followPaymentPage(payment)
        var next: Intent? = null
        // In the unpaid case the result screen is started only after the cart is cancelled, so the
        // test polls for it.
        idleUntil { next = shadowOf(payment).nextStartedActivity; next != null }
        assertEquals(application.getString(R.string.cronos__cart_status_canceled),
            resultText(Robolectric.buildActivity(CartResultActivity::class.java, next).setup().get()))

        // Paid: the same slot, free again, is confirmed
        server.setCardPaymentPaid(true)
        // The same 10:00 slot can be locked again because the unpaid cart was cancelled.
        payment = confirm(openCart("ana@example.com", "10:00"))
        followPaymentPage(payment)
        // Here the result Intent is read without polling.
        next = shadowOf(payment).nextStartedActivity
        assertEquals(application.getString(R.string.cronos__cart_status_confirmed),
            resultText(Robolectric.buildActivity(CartResultActivity::class.java, next).setup().get()))
    }

    /** Fails the payment page's main frame, as a dropped connection does; the fragment then cancels the cart. */
    private fun failPaymentPage(payment: Activity) {
        val webView = payment.findViewById<WebView>(R.id.cronos__web_view)!!
        // The error is reported against the page's own last loaded URL, so it applies to the page
        // itself rather than to a subresource.
        shadowOf(webView).webViewClient.onReceivedError(webView, -6, "net::ERR_CONNECTION_RESET", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aFailedCancelShowsWhyAndLeavesThePaymentScreen() {
        // Paid, then the page fails before its redirect: the confirmed cart's cancel is refused
        server.setCardPaymentPaid(true)
        var payment = confirm(openCart("ana@example.com", "10:00"))
        (URL(shadowOf(payment.findViewById<WebView>(R.id.cronos__web_view)!!).lastLoadedUrl).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.responseCode
        failPaymentPage(payment)
        // The refusal arrives as an alert after the cancel request, so the test waits until one is
        // showing.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val refused = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("El carrito ya está confirmado; solicita la devolución",
            refused.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Dismissing the alert with its positive button is what finishes the payment screen.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { payment.isFinishing }

        // Unpaid, and the cancel cannot reach the server
        server.setCardPaymentPaid(false)
        AppData.resetCartInfo()
        // A new hour is used because the 10:00 cart from the first part is confirmed.
        payment = confirm(openCart("ana@example.com", "11:00"))
        // Binding port 0 and closing the socket gives a local port with nothing listening. It is
        // set after the lock and the payment page, so only the cancel goes there.
        AppData.cart_request_server = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        failPaymentPage(payment)
        // getLatestDialog still returns the first alert until a new one shows, so the wait also
        // requires a different dialog.
        idleUntil { ShadowDialog.getLatestDialog() !== refused && (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { payment.isFinishing }

        // Unpaid, and a gateway answers the cancel with an empty 503
        val gateway = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path answers 503; a length of -1 sends no body.
        gateway.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        gateway.start()
        AppData.resetCartInfo()
        payment = confirm(openCart("ana@example.com", "12:00"))
        AppData.cart_request_server = "http://127.0.0.1:${gateway.address.port}/"
        failPaymentPage(payment)
        idleUntil { payment.isFinishing }
        // The gateway is stopped before the assertion, so it does not outlive the test.
        gateway.stop(0)
        // An empty 503 shows error_027 as a toast.
        assertEquals(application.getString(R.string.cronos__error_027), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aBonusTicketDiscountIsAppliedAndUndone() {
        val summary = openCart("ana@example.com", "10:00")
        // One hour on PADEL2 costs 8 €.
        assertEquals(euros(8.0), total(summary))
        summary.findViewById<View>(R.id.cronos__cart_item_apply_bonus_ticket_discount_relative_layout)!!.performClick()
        // The list of bonus tickets exists only after the tap, so the test polls for it to be
        // inflated.
        idleUntil { summary.findViewById<LinearLayout>(R.id.cronos__cart_discount_bonus_tickets_linear_layout) != null }
        // Choosing the first ticket brings the total for this single hour down to zero.
        summary.findViewById<LinearLayout>(R.id.cronos__cart_discount_bonus_tickets_linear_layout)!!.getChildAt(0).performClick()
        idleUntil { total(summary) == euros(0.0) }

        // Tapping the applied discount removes it, and the total goes back to the price of the
        // hour.
        summary.findViewById<View>(R.id.cronos__cart_item_bonus_ticket_discount_relative_layout)!!.performClick()
        idleUntil { total(summary) == euros(8.0) }
    }

    @Test
    fun anItemIsRemovedFromThePendingCart() {
        val summary = openCart("ana@example.com", "10:00", "11:00")
        // Two hours at 8 € each give 16 €.
        assertEquals(euros(16.0), total(summary))
        summary.findViewById<View>(R.id.cronos__cancel_image_button)!!.performClick()
        (org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { total(summary) == euros(8.0) }
        // One row remains, and AppData's count drops from 2 to 1 along with it.
        assertEquals(1, summary.findViewById<LinearLayout>(R.id.cronos__cart_linear_layout)!!.childCount)
        assertEquals(1, AppData.cart_items)
    }

    /** Opens the cart list as SectionsView does, then the given cart's detail from its row. */
    private fun openDetail(cartCode: String): Fragment {
        // The extras SectionsView passes are given here: the menu code and the title.
        val intent = Intent(application, CartListActivity::class.java).putExtra("menuCode", "M_CARTS").putExtra("menuTitle", "Compras")
        val list = Robolectric.buildActivity(CartListActivity::class.java, intent).setup().get()
        val listView = list.findViewById<ListView>(R.id.cronos__carts_list_view)!!
        // The adapter is filled from a server reply; a null adapter counts as empty.
        idleUntil { (listView.adapter?.count ?: 0) > 0 }
        // single fails the test unless the cart code appears in exactly one row.
        val row = (0 until listView.adapter.count).single { (listView.adapter.getItem(it) as Cart).cart_code == cartCode }
        // A row view is built from the adapter so that the click carries a real view, with id 0.
        listView.performItemClick(listView.adapter.getView(row, null, listView), row, 0)
        // The Elvis operator binds before the comparison, so a missing fragment, view or layout
        // counts as zero rows.
        idleUntil { list.supportFragmentManager.findFragmentByTag("CartDetailFragment")?.view?.findViewById<LinearLayout>(R.id.cronos__cart_linear_layout)?.childCount ?: 0 > 0 }
        return list.supportFragmentManager.findFragmentByTag("CartDetailFragment")!!
    }

    /** Removes or refunds the detail's first item through its cancellation screen; the detail reads the cart again. */
    private fun cancelFirstItem(detail: Fragment): Cart {
        val items = detail.requireView().findViewById<LinearLayout>(R.id.cronos__cart_linear_layout)!!
        items.getChildAt(0).findViewById<View>(R.id.cronos__cancel_image_button)!!.performClick()
        val fragments = detail.requireActivity().supportFragmentManager
        idleUntil { fragments.findFragmentByTag("CartItemCancellationFragment")?.view != null }
        // The confirm button of the cancellation screen sends the removal or refund.
        fragments.findFragmentByTag("CartItemCancellationFragment")!!.requireView().findViewById<Button>(R.id.cronos__confirm_button)!!.performClick()
        idleUntil { fragments.findFragmentByTag("CartItemCancellationFragment") == null }
        // The first wait covers the cancellation screen closing; this one covers the detail
        // rebuilding its rows after it reads the cart again.
        idleUntil { items.childCount > 0 }
        val carts = CartsViewModel(application)
        // The cart code comes from the detail's arguments, and the server's copy is returned
        // rather than what the screen shows.
        carts.getCart(null, detail.requireArguments().getString("cart_code")!!, AppData.getSessionToken(application))
        return carts.getCartLiveData.await().data!!
    }

    @Test
    fun aCartDetailRemovesAPendingItemAndRefundsAConfirmedOne() {
        val pending = lockCart("ana@example.com", "10:00", "11:00")
        var detail = openDetail(pending)
        // Removing one of two pending items leaves one on the server, then one row in the detail
        // and a count of 1 in AppData.
        assertEquals(1, cancelFirstItem(detail).items!!.size)
        idleUntil { detail.requireView().findViewById<LinearLayout>(R.id.cronos__cart_linear_layout)!!.childCount == 1 }
        assertEquals(1, AppData.cart_items)

        // CART_SEED_2: PADEL1 in two days can be refunded
        detail = openDetail("CART_SEED_2")
        val cart = cancelFirstItem(detail)
        // A refunded item stays in the cart, flagged as cancelled; the second item is untouched.
        assertEquals(listOf(true, false), cart.items!!.map { it.cancelled == true })
        val status = detail.requireView().findViewById<LinearLayout>(R.id.cronos__cart_linear_layout)!!.getChildAt(0)
            .findViewById<TextView>(R.id.cronos__cart_item_confirmation_status_text_view)!!
        // The row's status label is updated asynchronously, so it is polled until it reads
        // cancelled.
        idleUntil { status.text == application.getString(R.string.cronos__cart_item_cancelled) }
    }
}
