package es.i2a.cronos.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.FragmentTransaction
import es.i2a.cronos.R
import es.i2a.cronos.activity.AccessControlCardListActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.service.AppData

class CartDetailFragment : BaseFragment(), CartItemCancellationFragment.OnCartItemCancellationListener {

    private var cartData: Cart? = null
    private var cartDetailScrollView: ScrollView? = null
    private lateinit var refundLinearLayout: LinearLayout

    /**
     * The get throws for an out-of-range index; a null cartData or items gives a null item.
     */
    private fun onCancelCartItemButton(cartItemIndex: Int) {
        val cartItem: CartItem? = this.cartData?.items?.get(cartItemIndex)

        val args = Bundle()
        args.putString("cart_code", this.cartData?.cart_code)
        args.putParcelable("cart_item", cartItem)
        // The cast throws if images is null or not an ArrayList, and so does a null cartData; the
        // target needs an ArrayList of Parcelable.
        args.putParcelableArrayList("images", this.cartData?.images as ArrayList<out Parcelable>)
        val cartItemCancellationFragment = CartItemCancellationFragment()
        cartItemCancellationFragment.setOnCartItemCancellationListener(this)
        cartItemCancellationFragment.arguments = args

        val transaction: FragmentTransaction = this.requireActivity().supportFragmentManager.beginTransaction()
        // Added rather than replaced, so this fragment stays alive under the cancellation screen
        // and can receive onCartItemCancelled.
        transaction.add(R.id.cronos__content_frame_layout, cartItemCancellationFragment, "CartItemCancellationFragment")
        // Back navigation pops the cancellation screen and returns here.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    override fun onCartItemCancelled() {
        // Reset scroll and hide the refund section before reloading the cart after a cancellation.
        this.cartDetailScrollView?.scrollTo(0, 0)
        this.refundLinearLayout.visibility = View.GONE
        // A missing cart code falls back to an empty string instead of skipping the reload.
        this.cartsViewModel.getCart(AppData.requestServer, this.cartData?.cart_code ?: "", AppData.getSessionToken(this.requireContext()))
    }

    private fun onQrSelected(cartItem: CartItem) {
        val intent = Intent(context, AccessControlCardListActivity::class.java)
        val bundle = Bundle()
        bundle.putString("entryTicketNumber", cartItem.entry_ticket_number)
        bundle.putString("reservationCode", cartItem.reservation_code)
        bundle.putString("eventReservationNumber", cartItem.event_reservation_number)
        intent.putExtras(bundle)
        startActivity(intent)
    }

}
