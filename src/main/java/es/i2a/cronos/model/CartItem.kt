/*
 * Defines byte code tables for item origin, confirmation status, service type, attendance and
 * identity document type, and CartItem, a cart line that copies itself into and out of an Android
 * Parcel. writeToParcel writes every field in one fixed sequence, and the private Parcel
 * constructor, reached through CREATOR.createFromParcel, reads them back in that same sequence, so
 * a field added, removed or moved on one side must be matched on the other. Strings go in
 * directly, while nullable numbers and booleans carry a 0/1 presence flag and discounts is written
 * as flag, count and each Discount inline. Cart writes and reads its items through these same two
 * methods.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/** Possible ORIGIN_TYPEs **/
const val ORIGIN_TYPE_CASHBOX_ENTRY: Byte = 1
const val ORIGIN_TYPE_UNPAID_BANK_RECEIPT: Byte = 2
const val ORIGIN_TYPE_PENDING_PAYMENT_CASHBOX_ENTRY: Byte = 3
const val ORIGIN_TYPE_BOOKED_SERVICE: Byte = 4

/** Possible CONFIRMATION_STATUSs **/
const val CART_ITEM_CONFIRMATION_STATUS_PENDING: Byte = 1
/**
 * confirmation_status holds one of these three codes; in a parcel it travels as a presence flag
 * followed by one byte.
 */
const val CART_ITEM_CONFIRMATION_STATUS_SUCCESS: Byte = 2
const val CART_ITEM_CONFIRMATION_STATUS_ERROR: Byte = 3

/** Possible SERVICE_TYPEs **/
const val SERVICE_TYPE_DIRECT_SALE: Byte = 1
/**
 * service_type holds one of these codes. The values run 1 to 16 and then 19 to 25, so 17 and 18
 * have no constant here, and a range check over these codes has to allow that gap.
 */
const val SERVICE_TYPE_WALLET_RECHARGE: Byte = 2
const val SERVICE_TYPE_ENTRY_TICKET: Byte = 3
const val SERVICE_TYPE_BONUS_TICKET: Byte = 4
const val SERVICE_TYPE_SEASON_TICKET: Byte = 5
const val SERVICE_TYPE_HEALTH_CARE_APPOINTMENT: Byte = 6
const val SERVICE_TYPE_COMPETITION_PAYMENT: Byte = 7
const val SERVICE_TYPE_RESERVATION: Byte = 8
const val SERVICE_TYPE_ACTIVITY_ENROLLMENT: Byte = 9
const val SERVICE_TYPE_ACTIVITY_PAYMENT: Byte = 10
const val SERVICE_TYPE_MEMBER_ENROLLMENT: Byte = 11
const val SERVICE_TYPE_MEMBER_PAYMENT: Byte = 12
const val SERVICE_TYPE_BOAT_DOCKING_QUOTA: Byte = 13
const val SERVICE_TYPE_BOX_OFFICE_QUOTA: Byte = 14
const val SERVICE_TYPE_CASHBOX_EXTRA_INPUT: Byte = 15
const val SERVICE_TYPE_CASHBOX_EXTRA_OUTPUT: Byte = 16
const val SERVICE_TYPE_GOLF_RESERVATION: Byte = 19
const val SERVICE_TYPE_EVENT: Byte = 20
const val SERVICE_TYPE_ENTRY_TICKET_MOVEMENT: Byte = 21
const val SERVICE_TYPE_BONUS_TICKET_MOVEMENT: Byte = 22
const val SERVICE_TYPE_COMPETITION_ENROLLMENT: Byte = 23
const val SERVICE_TYPE_CLUB_MEMBER_ENROLLMENT: Byte = 24
const val SERVICE_TYPE_LODGING_RESERVATION: Byte = 25

/**
 * Both reservation_attendance and event_reservation_attendance take one of these three codes.
 */
const val RESERVATION_ATTENDANCE_ATTENDANCE: Byte = 1
const val RESERVATION_ATTENDANCE_UNEXCUSED_ABSENCE: Byte = 2
const val RESERVATION_ATTENDANCE_EXCUSED_ABSENCE: Byte = 3


const val CART_ITEM_PERSON_ID_DOCUMENT_TYPE_NIF: Byte = 1
const val CART_ITEM_PERSON_ID_DOCUMENT_TYPE_NIE: Byte = 2
const val CART_ITEM_PERSON_ID_DOCUMENT_TYPE_PAS: Byte = 3
const val CART_ITEM_PERSON_ID_DOCUMENT_TYPE_CIF: Byte = 4
const val CART_ITEM_PERSON_ID_DOCUMENT_TYPE_OTR: Byte = 5

/**
 * One line of a cart. Only the fields of its own kind are set: the common ones, then those of the
 * wallet recharge, entry ticket, bonus ticket, season ticket, reservation or event it stands for.
 * The app builds items with CartItem() and sets the fields it sends on a lock; session_token is the
 * token of the person the item is for. Dates are serialized date strings and hours are plain
 * strings. confirmation_status is one of the CART_ITEM_CONFIRMATION_STATUS_* codes and both
 * attendance fields one of the RESERVATION_ATTENDANCE_* codes.
 */
data class CartItem(
    // Common
    var cart_code:                      String? = null,
    var facility_code:                  String? = null,
    var facility_name:                  String? = null,
    var session_token:                  String? = null,
    var person_firstname:               String? = null,
    var person_lastname:                String? = null,
    var confirmation_status:            Byte? = null,
    var cancelled:                      Boolean? = null,
    var final_amount:                   Double? = null,

    // Wallet recharge
    var wallet_recharge_type_code:      String? = null,
    var wallet_recharge_amount:         Double? = null,

    // Entry ticket
    var entry_ticket_type_code:         String? = null,
    var entry_ticket_type_name:         String? = null,
    var entry_ticket_start_date:        String? = null,
    var entry_ticket_ending_date:       String? = null,
    var entry_ticket_number:            String? = null,
    var entry_ticket_used:              Boolean? = null,

    // Bonus ticket
    var bonus_ticket_type_code:         String? = null,
    var bonus_ticket_type_name:         String? = null,
    var bonus_ticket_start_date:        String? = null,
    var bonus_ticket_ending_date:       String? = null,
    var bonus_ticket_redemption_date:   String? = null,
    var bonus_ticket_number:            String? = null,
    var bonus_ticket_start_balance:     Int? = null,
    var bonus_ticket_balance:           Int? = null,

    // Season ticket
    var season_ticket_type_code:        String? = null,
    var season_ticket_type_name:        String? = null,
    var season_ticket_start_date:       String? = null,
    var season_ticket_ending_date:      String? = null,

    // Reservation
    var reservation_code:               String? = null,
    var reservation_type_code:          String? = null,
    var reservation_type_name:          String? = null,
    var reservation_resource_code:      String? = null,
    var reservation_resource_name:      String? = null,
    var reservation_date:               String? = null,
    var reservation_from_hour:          String? = null,
    var reservation_to_hour:            String? = null,
    var reservation_light_on:           Boolean? = null,
    var reservation_attendance:         Byte? = null,

    // Event
    var rate_code:                      String? = null,
    var rate_name:                      String? = null,
    var event_session_code:             String? = null,
    var event_session_date:             String? = null,
    var event_session_from_hour:        String? = null,
    var event_session_to_hour:          String? = null,
    var event_zone_code:                String? = null,
    var event_zone_numbered:            Boolean? = null,
    var event_zone_row:                 Int? = null,
    var event_zone_column:              Int? = null,
    var event_name:                     String? = null,
    var event_room_name:                String? = null,
    var event_enclosure_multiple_rooms: Boolean? = null,
    var event_reservation_number:       String? = null,
    var event_reservation_attendance:   Byte? = null,

    // Common, as the server prices the item: the cart screens pick the row by service_type and
    // cancel, refund or discount the item by cart_item_code
    var cart_item_code:                 String? = null,
    var service_type:                   Byte? = null,
    var initial_amount:                 Double? = null,
    var discounts:                      List<Discount>? = null,
    var wallet_recharge_type_name:      String? = null,
    var event_zone_name:                String? = null
) : Parcelable {

    /**
     * Reads in writeToParcel's order: strings as they are, and every nullable number or boolean
     * as a 0/1 flag followed by the value only when the flag is 1.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readByte(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readDouble(),

        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),

        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,

        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),

        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),

        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readByte(),

        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readByte(),

        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readByte(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        if (parcel.readInt() == 0) null else ArrayList<Discount>().apply {
            // Each Discount is rebuilt by its own CREATOR, which must read exactly the values
            // Discount.writeToParcel wrote, or every string after discounts is read from the wrong
            // place. A flag of 1 with a count of 0 gives an empty list, which stays distinct from
            // null.
            repeat(parcel.readInt()) { add(Discount.CREATOR.createFromParcel(parcel)) }
        },
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Field order must match the Parcel constructor. The properties are var, so each value is
     * taken once through let for its null check.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Strings need no flag of their own, because writeString and readString carry null
        // themselves; a null person_lastname comes back as null.
        parcel.writeString(cart_code)
        parcel.writeString(facility_code)
        parcel.writeString(facility_name)
        parcel.writeString(session_token)
        parcel.writeString(person_firstname)
        parcel.writeString(person_lastname)
        // A present byte is written as Int 1 and then the byte, so status 2 becomes 1 and then 2,
        // and null becomes a single 0. The reader checks that Int before it calls readByte, so the
        // two sides stay aligned.
        confirmation_status?.let {
            parcel.writeInt(1)
            parcel.writeByte(it)
        } ?: parcel.writeInt(0)
        cancelled?.let {
            parcel.writeInt(1)
            // Booleans go out as Int 1 or 0 after the presence flag, so true, false and null are
            // written as 1,1 then 1,0 then just 0, and the reader turns the second Int back into a
            // Boolean with != 0.
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        final_amount?.let {
            parcel.writeInt(1)
            // A final_amount of 12.5 is written as Int 1 and then the Double 12.5. For null only
            // the 0 is written, and the reader then skips readDouble.
            parcel.writeDouble(it)
        } ?: parcel.writeInt(0)

        // The wallet recharge group is one plain string followed by the amount as a flagged
        // Double.
        parcel.writeString(wallet_recharge_type_code)
        wallet_recharge_amount?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: parcel.writeInt(0)

        parcel.writeString(entry_ticket_type_code)
        parcel.writeString(entry_ticket_type_name)
        parcel.writeString(entry_ticket_start_date)
        parcel.writeString(entry_ticket_ending_date)
        parcel.writeString(entry_ticket_number)
        entry_ticket_used?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)

        parcel.writeString(bonus_ticket_type_code)
        parcel.writeString(bonus_ticket_type_name)
        parcel.writeString(bonus_ticket_start_date)
        parcel.writeString(bonus_ticket_ending_date)
        parcel.writeString(bonus_ticket_redemption_date)
        parcel.writeString(bonus_ticket_number)
        // Each balance has its own flag, so a balance of 0 (flag 1, value 0) stays distinct from
        // an unknown balance (flag 0).
        bonus_ticket_start_balance?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        bonus_ticket_balance?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)

        // The season ticket group is four plain strings and writes no flags.
        parcel.writeString(season_ticket_type_code)
        parcel.writeString(season_ticket_type_name)
        parcel.writeString(season_ticket_start_date)
        parcel.writeString(season_ticket_ending_date)

        parcel.writeString(reservation_code)
        parcel.writeString(reservation_type_code)
        parcel.writeString(reservation_type_name)
        parcel.writeString(reservation_resource_code)
        parcel.writeString(reservation_resource_name)
        parcel.writeString(reservation_date)
        parcel.writeString(reservation_from_hour)
        parcel.writeString(reservation_to_hour)
        // The reservation group ends with the light flag as a flagged boolean and then the
        // attendance code as a flagged byte, in the same order the constructor reads them.
        reservation_light_on?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        reservation_attendance?.let {
            parcel.writeInt(1)
            parcel.writeByte(it)
        } ?: parcel.writeInt(0)

        parcel.writeString(rate_code)
        parcel.writeString(rate_name)
        parcel.writeString(event_session_code)
        parcel.writeString(event_session_date)
        parcel.writeString(event_session_from_hour)
        parcel.writeString(event_session_to_hour)
        parcel.writeString(event_zone_code)
        event_zone_numbered?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        // Row and column are flagged separately, so a row can be sent without a column, and each
        // one comes back as null or as its number.
        event_zone_row?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        event_zone_column?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(event_name)
        parcel.writeString(event_room_name)
        event_enclosure_multiple_rooms?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(event_reservation_number)
        // event_reservation_attendance closes the event group as a flagged byte. The fields after
        // it are the server-priced ones.
        event_reservation_attendance?.let {
            parcel.writeInt(1)
            parcel.writeByte(it)
        } ?: parcel.writeInt(0)

        // The priced fields follow the event group in this order: cart_item_code, service_type,
        // initial_amount and discounts, and then wallet_recharge_type_name and event_zone_name
        // last, although those two belong with earlier groups. Moving any of them means moving the
        // matching read in the Parcel constructor too.
        parcel.writeString(cart_item_code)
        service_type?.let {
            parcel.writeInt(1)
            parcel.writeByte(it)
        } ?: parcel.writeInt(0)
        initial_amount?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: parcel.writeInt(0)
        // A null list writes a single 0. A list of two discounts writes 1, then 2, then each
        // discount's own fields through its writeToParcel with the same flags.
        discounts?.let { list ->
            parcel.writeInt(1)
            parcel.writeInt(list.size)
            list.forEach { it.writeToParcel(parcel, flags) }
        } ?: parcel.writeInt(0)
        parcel.writeString(wallet_recharge_type_name)
        parcel.writeString(event_zone_name)
    }

    // Returns 0, which declares no special contents such as file descriptors among the values
    // written.
    override fun describeContents(): Int {
        return 0
    }

    // The companion is named CREATOR, so Android finds it as the static CREATOR field when it
    // unparcels a CartItem. Cart also calls CartItem.CREATOR.createFromParcel directly for each of
    // its items.
    companion object CREATOR : Parcelable.Creator<CartItem> {
        override fun createFromParcel(parcel: Parcel): CartItem {
            return CartItem(parcel)
        }

        /**
         * Gives an array of nulls of the requested size, which the Parcel fills when it reads
         * arrays of CartItem.
         */
        override fun newArray(size: Int): Array<CartItem?> {
            return arrayOfNulls(size)
        }
    }
}
