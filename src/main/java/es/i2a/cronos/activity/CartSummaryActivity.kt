/*
 * Shows a CartSummaryFragment with the soft keyboard hidden and needs no intent extras. Saved
 * state is cleared, so a recreated activity adds exactly one new fragment, and the back key is
 * ignored.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.CartSummaryFragment

class CartSummaryActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_cart_summary)

        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val cartSummaryFragment = CartSummaryFragment()

        supportFragmentManager
            .beginTransaction()
            .add(R.id.cronos__content_frame_layout, cartSummaryFragment, "CartSummaryFragment")
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    /**
     * The empty override consumes the back key, so pressing it neither pops fragments nor finishes
     * this activity.
     */
    override fun onBackPressed() {}
}
