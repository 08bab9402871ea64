/*
 * Hosts a CartResultFragment that receives the launching intent's extras unchanged as its
 * arguments. When the intent has no extras, nothing is added and the content frame stays empty.
 * Saved state is discarded, so a recreated activity builds the fragment again from the intent
 * instead of restoring it.
 */
package es.i2a.cronos.activity

import android.content.Context
import android.os.Bundle

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.CartResultFragment

class CartResultActivity: BaseActivity() {

    var context: Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_cart_result)

        val extras = intent.extras

        if (extras != null) {
            val cartResultFragment = CartResultFragment()
            cartResultFragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, cartResultFragment, "CartResultFragment")
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Clearing after super drops the fragment state super just wrote, so onCreate adds one
        // fresh fragment rather than a duplicate beside a restored copy.
        outState.clear()
    }
}
