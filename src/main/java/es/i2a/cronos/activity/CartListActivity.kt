/*
 * Hosts CartListFragment in the content frame and passes it the launching intent's extras as
 * arguments.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.CartListFragment

class CartListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cronos__activity_cart_list)
        // If the intent has no extras, the frame stays empty.
        intent.extras?.let { extras->
            val cartListFragment = CartListFragment()
            cartListFragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    cartListFragment,
                    "CartListFragment"
                )
                .commit()
        }
    }

    /**
     * Clearing the saved state keeps the fragment from being restored, so onCreate adds it again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }
}
