package es.i2a.cronos.model

/** Possible ORIGIN_TYPEs **/
const val ORIGIN_TYPE_CASHBOX_ENTRY: Byte = 1
/**
 * Numeric codes carried in a Byte; the values are what gets stored or exchanged, so an existing
 * number must not be renumbered or reused.
 */
const val ORIGIN_TYPE_UNPAID_BANK_RECEIPT: Byte = 2
const val ORIGIN_TYPE_PENDING_PAYMENT_CASHBOX_ENTRY: Byte = 3
const val ORIGIN_TYPE_BOOKED_SERVICE: Byte = 4

/** Possible CONFIRMATION_STATUSs **/
const val CART_ITEM_CONFIRMATION_STATUS_PENDING: Byte = 1
const val CART_ITEM_CONFIRMATION_STATUS_SUCCESS: Byte = 2
const val CART_ITEM_CONFIRMATION_STATUS_ERROR: Byte = 3

/** Possible SERVICE_TYPEs **/
const val SERVICE_TYPE_DIRECT_SALE: Byte = 1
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
/**
 * Codes 17 and 18 are not defined here, so a lookup over this range must not assume every number
 * in between has a constant.
 */
const val SERVICE_TYPE_GOLF_RESERVATION: Byte = 19
const val SERVICE_TYPE_EVENT: Byte = 20
const val SERVICE_TYPE_ENTRY_TICKET_MOVEMENT: Byte = 21
const val SERVICE_TYPE_BONUS_TICKET_MOVEMENT: Byte = 22
const val SERVICE_TYPE_COMPETITION_ENROLLMENT: Byte = 23
const val SERVICE_TYPE_CLUB_MEMBER_ENROLLMENT: Byte = 24
const val SERVICE_TYPE_LODGING_RESERVATION: Byte = 25

const val RESERVATION_ATTENDANCE_ATTENDANCE: Byte = 1
const val RESERVATION_ATTENDANCE_UNEXCUSED_ABSENCE: Byte = 2
const val RESERVATION_ATTENDANCE_EXCUSED_ABSENCE: Byte = 3


/**
 * Kept at 1 to 5 so that each document type is a distinct Byte code.
 */
const val CART_ITEM_PERSON_ID_DOCUMENT_TYPE_NIF: Byte = 1
const val CART_ITEM_PERSON_ID_DOCUMENT_TYPE_NIE: Byte = 2
const val CART_ITEM_PERSON_ID_DOCUMENT_TYPE_PAS: Byte = 3
const val CART_ITEM_PERSON_ID_DOCUMENT_TYPE_CIF: Byte = 4
const val CART_ITEM_PERSON_ID_DOCUMENT_TYPE_OTR: Byte = 5
