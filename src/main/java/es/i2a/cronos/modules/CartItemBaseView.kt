package es.i2a.cronos.modules

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import es.i2a.cronos.model.CartItem

/**
 * Holds the cart item and discount index for subclasses; both stay null until assigned.
 */
open class CartItemBaseView(private val c: Context, attrs: AttributeSet?) : LinearLayout(c, attrs) {
    var cartItem: CartItem? = null
    var discountIndex: Int? = null
}
