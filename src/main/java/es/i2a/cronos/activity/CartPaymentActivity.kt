package es.i2a.cronos.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.CartPaymentFragment

/**
 * Hosts the cart payment fragment under a toolbar that has a title and a close button. onCreate
 * looks up the toolbar views. The public toolbar methods then let the fragment hide or show the
 * bar, set the title, or remove the close button. The system back press is ignored, so the close
 * button is the exit this activity itself provides.
 */
class CartPaymentActivity : BaseActivity() {

    /**
     * These three views are null until onCreate has called findViewById. The toolbar methods
     * dereference them with !!, so they must only be called after onCreate.
     */
    private var toolbarRelativeLayout: RelativeLayout? = null
    private var toolbarTitleTextView: TextView? = null
    private var toolbarCloseImageButton: ImageButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set view
        setContentView(R.layout.cronos__activity_cart_payment)

        // Set toolbar
        toolbarRelativeLayout = findViewById(R.id.cronos__toolbar_relative_layout)
        toolbarTitleTextView = findViewById(R.id.cronos__toolbar_title_text_view)
        toolbarCloseImageButton = findViewById(R.id.cronos__toolbar_close_image_button)
        // Closing leaves the payment unmade; the cart stays pending for another try
        toolbarCloseImageButton?.setOnClickListener { finish() }

        // Without extras no fragment is added. If a key is missing, getString yields null, and
        // that null is passed on to the fragment.
        intent.extras?.let { extras->
            // Only the cart code and the payment URL are passed on to the fragment
            val cartPaymentFragmentBundle = Bundle()
            cartPaymentFragmentBundle.putString("cart_code", extras.getString("cart_code"))
            cartPaymentFragmentBundle.putString("payment_url", extras.getString("payment_url"))

            val cartPaymentFragment = CartPaymentFragment()
            cartPaymentFragment.arguments = cartPaymentFragmentBundle
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    cartPaymentFragment,
                    "CartPaymentFragment"
                )
                .commit()
        }
    }

    /**
     * Because the bundle is emptied, the payment fragment is not restored on recreation, and
     * onCreate creates it again from the intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    /* Toolbar */

    fun hideToolbar() {
        toolbarRelativeLayout!!.visibility = View.GONE
    }

    fun showToolbar() {
        toolbarRelativeLayout!!.visibility = View.VISIBLE
    }

    /**
     * Sets the title and makes the title view visible in one step, including when the title is
     * null.
     */
    fun setToolbarTitleTextView(strTitle: String?) {
        toolbarTitleTextView!!.text = strTitle
        toolbarTitleTextView!!.visibility = View.VISIBLE
    }

    /**
     * Once the button is gone and back is ignored, this activity offers no way to close itself.
     */
    fun hideToolbarCloseImageButton() {
        toolbarCloseImageButton!!.visibility = View.GONE
    }

    override fun onBackPressed() {
        // Nothing for the moment
    }
}
