/*
 * Hosts CartPaymentMethodsFragment with the intent extras as its arguments, and closes the screen
 * on any back press.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.CartPaymentMethodsFragment

class CartPaymentMethodsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cronos__activity_cart_payment_methods)
        // Without extras the frame stays empty. The fragment is put on the back stack, but the
        // overridden back handling never pops it.
        intent.extras?.let { extras->
            val cartPaymentMethodsFragment = CartPaymentMethodsFragment()
            cartPaymentMethodsFragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    cartPaymentMethodsFragment,
                    "CartPaymentMethodsFragment"
                )
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Clearing the saved state stops fragment restoration, so onCreate adds a new fragment after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    override fun onBackPressed() {
        backButton()
    }

    private fun backButton() {
        finish()
    }
}
