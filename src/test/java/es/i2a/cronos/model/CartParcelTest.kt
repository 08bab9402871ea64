/*
 * Builds a filled CartItem and Cart, plus default-constructed ones, and checks that each comes
 * back from a Parcel round trip equal to the original; roundTrip also asserts that every written
 * byte was read. The bare copies check that lists left null come back null rather than empty.
 */
package es.i2a.cronos.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Parcel round trips of the cart fields the summary, detail and cancellation screens read. */
@RunWith(RobolectricTestRunner::class)
class CartParcelTest {

    /**
     * The same ticket is used twice in the discount, as the chosen one and inside its list, so
     * both nested paths are written.
     */
    private val bonusTicket = BonusTicket("BTK1", "B0000001", "BT10", "Bono 10", 3, 2, false)

    /**
     * A 3.5 item with a discount of 3.5 ends at 0.0, and the discount's control holds a bonus
     * ticket, so nested parcelables are covered.
     */
    private fun item() = CartItem(
        cart_code = "C1", facility_name = "Polideportivo", confirmation_status = CART_ITEM_CONFIRMATION_STATUS_SUCCESS,
        cancelled = false, final_amount = 0.0, entry_ticket_type_name = "Gimnasio", entry_ticket_number = "E1",
        cart_item_code = "ITEM1", service_type = SERVICE_TYPE_ENTRY_TICKET, initial_amount = 3.5,
        discounts = listOf(
            Discount("BONUS", "Descuento con bono", 3.5, 3.5, 0.0, DiscountControlBonusTicket(bonusTicket, listOf(bonusTicket)))
        ),
        event_zone_name = "Platea"
    )

    @Test
    fun cartItemKeepsCodeServiceTypeAmountsAndDiscounts() {
        val item = item()
        // assertEquals compares with equals, so every field set here must survive the trip.
        assertEquals(item, roundTrip(item, CartItem.CREATOR))

        val bare = CartItem()
        val copy = roundTrip(bare, CartItem.CREATOR)
        assertEquals(bare, copy)
        assertNull(copy.discounts)
    }

    @Test
    fun cartKeepsPaymentMethodsAndTransactions() {
        // The trailing nulls leave the optional payment fields empty, so their null branches are
        // written too.
        val wallet = PaymentMethod(
            "PM_WALLET", "Monedero", PAYMENT_METHOD_TYPE_WALLET, "Monedero - MUNI", false,
            "P001", 50.0, 46.5, false, null, null, null, null, null
        )
        val transaction = Transaction(
            "T1", TRANSACTION_TYPE_PAYMENT, TRANSACTION_STATUS_SUCCESS, false, 3.5, 3.5, 0.0,
            "PM_WALLET", "Monedero", PAYMENT_METHOD_TYPE_WALLET, null, null, null, null, null
        )
        val cart = Cart(
            cart_code = "C1", facility_name = "Polideportivo", status = CART_STATUS_CONFIRMED, total = 3.5,
            items = arrayListOf(item()), images = arrayListOf(),
            payment_methods = arrayListOf(wallet), transactions = arrayListOf(transaction)
        )
        // The cart nests the full item, so the whole item encoding is checked again inside the
        // lists.
        assertEquals(cart, roundTrip(cart, Cart.CREATOR))

        val copy = roundTrip(Cart(), Cart.CREATOR)
        assertNull(copy.payment_methods)
        assertNull(copy.transactions)
    }
}
