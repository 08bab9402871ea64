package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/** Possible Cart Statusses **/
const val CART_STATUS_PENDING = 1.toByte()
/**
 * Cart statuses are Byte codes 1 to 5 and are compared by value, so their numbers must stay fixed.
 */
const val CART_STATUS_RESERVED = 2.toByte()
const val CART_STATUS_CONFIRMED = 3.toByte()
const val CART_STATUS_CANCELLED = 4.toByte()
const val CART_STATUS_EXPIRED = 5.toByte()

/**
 * A cart and its items. The app builds one with Cart(), sets cart_code and facility_code and adds
 * items, so items starts as an empty ArrayList rather than null; the lock endpoints answer with a
 * Cart as well. status is one of the CART_STATUS_* codes and date is a serialized date string.
 */
data class Cart(
    var cart_code: String? = null,
    var facility_code: String? = null,
    var facility_name: String? = null,
    var date: String? = null,
    var status: Byte? = null,
    var cancelled: Boolean? = null,
    var confirmation_completed: Boolean? = null,
    var total: Double? = null,
    var items: MutableList<CartItem>? = ArrayList(),
    var images: List<CartItemImage>? = null,
    // The ways the cart can be paid, listed by the server on a pending cart, and the payments and
    // refunds made on it.
    var payment_methods: List<PaymentMethod>? = null,
    var transactions: List<Transaction>? = null
) : Parcelable {

    /**
     * Reads in writeToParcel's order. Nullable numbers and booleans, and both lists, start with a
     * 0/1 flag; a list flag of 1 is followed by the count and then each element inline, so a null
     * list and an empty one stay distinct. Lists come back as ArrayList.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readByte(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        if (parcel.readInt() == 0) null else ArrayList<CartItem>().apply {
            repeat(parcel.readInt()) { add(CartItem.CREATOR.createFromParcel(parcel)) }
        },
        if (parcel.readInt() == 0) null else ArrayList<CartItemImage>().apply {
            repeat(parcel.readInt()) { add(CartItemImage.CREATOR.createFromParcel(parcel)) }
        },
        if (parcel.readInt() == 0) null else ArrayList<PaymentMethod>().apply {
            repeat(parcel.readInt()) { add(PaymentMethod.CREATOR.createFromParcel(parcel)) }
        },
        if (parcel.readInt() == 0) null else ArrayList<Transaction>().apply {
            repeat(parcel.readInt()) { add(Transaction.CREATOR.createFromParcel(parcel)) }
        }
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cart_code)
        parcel.writeString(facility_code)
        parcel.writeString(facility_name)
        parcel.writeString(date)
        // The properties are var, so each value is taken once through let for its null check.
        status?.let {
            parcel.writeInt(1)
            parcel.writeByte(it)
        } ?: parcel.writeInt(0)
        cancelled?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        confirmation_completed?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        total?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: parcel.writeInt(0)
        items?.let { list ->
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            list.forEach { it.writeToParcel(parcel, flags) }
        } ?: parcel.writeInt(0)
        images?.let { list ->
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            list.forEach { it.writeToParcel(parcel, flags) }
        } ?: parcel.writeInt(0)
        payment_methods?.let { list ->
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            list.forEach { it.writeToParcel(parcel, flags) }
        } ?: parcel.writeInt(0)
        transactions?.let { list ->
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            list.forEach { it.writeToParcel(parcel, flags) }
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Cart> {
        override fun createFromParcel(parcel: Parcel): Cart {
            return Cart(parcel)
        }

        override fun newArray(size: Int): Array<Cart?> {
            return arrayOfNulls(size)
        }
    }
}
