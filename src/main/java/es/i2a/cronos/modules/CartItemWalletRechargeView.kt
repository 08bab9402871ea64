/*
 * Builds a cart row for a wallet recharge. The constructor inflates the layout and keeps its child
 * views, and init() fills the icon, type name and amount from cartItem after the base class has
 * drawn its part.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import es.i2a.cronos.R

/**
 * Cart row for a wallet recharge, inflated from cronos__cart_item_wallet_recharge. The shared
 * parts of the row are shown by CartItemBaseView.init().
 */
class CartItemWalletRechargeView(private val c: Context, attrs: AttributeSet?) : CartItemBaseView(c, attrs) {

    var walletRechargeImageView: ImageView? = null
    var walletRechargeTypeNameTextView: TextView? = null
    var walletRechargeAmountTitleTextView: TextView? = null
    var walletRechargeAmountTextView: TextView? = null
    var separatorWalletRechargeView: View? = null

    /**
     * The inflated views become children of this row, so the lookups below find them; an id not in
     * the layout leaves its field null.
     */
    init {
        orientation = VERTICAL
        (c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.cronos__cart_item_wallet_recharge, this, true)
        walletRechargeImageView = findViewById(R.id.cronos__wallet_recharge_image_view)
        walletRechargeTypeNameTextView = findViewById(R.id.cronos__wallet_recharge_type_name_text_view)
        walletRechargeAmountTitleTextView = findViewById(R.id.cronos__wallet_recharge_amount_title_text_view)
        walletRechargeAmountTextView = findViewById(R.id.cronos__wallet_recharge_amount_text_view)
        separatorWalletRechargeView = findViewById(R.id.cronos__separator_wallet_recharge_view)
    }

    override fun init() {
        super.init()
        // With no cart item the recharge views keep what they last showed.
        val item = cartItem ?: return
        walletRechargeImageView?.setImageDrawable(resources.getDrawable(R.drawable.outline_account_balance_wallet_black_24))
        walletRechargeTypeNameTextView?.text = item.wallet_recharge_type_name
        walletRechargeAmountTitleTextView?.text = resources.getString(R.string.cronos__cart_item_wallet_recharge_amount)
        // The amount text comes from the amount helper applied to wallet_recharge_amount, shown
        // beneath the fixed title set just above.
        walletRechargeAmountTextView?.text = amount(item.wallet_recharge_amount)
    }
}
