/*
 * Maps menu entry kinds and information content kinds to Byte codes, as top-level constants that
 * JvmName exposes to Java as static fields of WidgetMenuKt. Information types have two codes, and
 * menu types run from 1 to 55 with no gaps.
 */
@file:JvmName("WidgetMenuKt")

package es.i2a.cronos.model

/**
 * Information codes are only 1 and 2, the same numbers as MENU_TYPE_SUBMENU and
 * MENU_TYPE_INFORMATION, so a bare Byte does not show which set it belongs to.
 */
const val INFORMATION_TYPE_HTML_CONTENT = 1.toByte()
const val INFORMATION_TYPE_URL = 2.toByte()

/**
 * Menu type codes are consecutive from 1 to 55, so a new one must take an unused number. Because
 * these are Bytes, any value past 127 would wrap to a negative number when converted with
 * toByte().
 */
const val MENU_TYPE_SUBMENU = 1.toByte()
const val MENU_TYPE_INFORMATION= 2.toByte()
const val MENU_TYPE_WALLET_RECHARGE = 3.toByte()
const val MENU_TYPE_ENTRY_TICKET = 4.toByte()
const val MENU_TYPE_BONUS_TICKET = 5.toByte()
const val MENU_TYPE_SEASON_TICKET = 6.toByte()
const val MENU_TYPE_RESERVATION = 7.toByte()
const val MENU_TYPE_CLASSES = 8.toByte()
const val MENU_TYPE_EVENT = 9.toByte()
const val MENU_TYPE_ACCESS_CONTROL_CAPACITY = 10.toByte()
const val MENU_TYPE_CanjeBonos = 11.toByte()
const val MENU_TYPE_MATCHES_CONSULTATION = 12.toByte()
const val MENU_TYPE_CLASSIFICATIONS_CONSULTATION = 13.toByte()
const val MENU_TYPE_AltaEquipos = 14.toByte()
const val MENU_TYPE_PagarEquipos = 15.toByte()
const val MENU_TYPE_RESERVATION_CONSULTATION= 16.toByte()
const val MENU_TYPE_AltaListasPreinscripcion = 17.toByte()
const val MENU_TYPE_AltaClases = 18.toByte()
const val MENU_TYPE_AltaClasesDesdeListaEspera = 19.toByte()
const val MENU_TYPE_AltaListasEspera = 20.toByte()
const val MENU_TYPE_PagarClases = 21.toByte()
const val MENU_TYPE_AltaSocios = 22.toByte()
const val MENU_TYPE_PagarSocios = 23.toByte()
const val MENU_TYPE_AltaGolf = 24.toByte()
const val MENU_TYPE_VentaReservas = 25.toByte()
const val MENU_TYPE_PagoApuntesPendientes = 26.toByte()
const val MENU_TYPE_PagoRecibosImpagados = 27.toByte()
const val MENU_TYPE_AutovisionadoEventos = 28.toByte()
const val MENU_TYPE_IDENTIFIED_ACCESS = 29.toByte()
const val MENU_TYPE_GUEST_ACCESS = 30.toByte()
const val MENU_TYPE_CuentaDocumentosPersonales = 31.toByte()
const val MENU_TYPE_CuentaNotasPersonales = 32.toByte()
const val MENU_TYPE_ACCOUNT_WALLETS = 33.toByte()
const val MENU_TYPE_ACCOUNT_ENTRY_TICKET = 34.toByte()
const val MENU_TYPE_CuentaMovimientosEntradas = 35.toByte()
const val MENU_TYPE_ACCOUNT_BONUS_TICKET = 36.toByte()
const val MENU_TYPE_CuentaMovimientosBonos = 37.toByte()
const val MENU_TYPE_ACCOUNT_SEASON_TICKET = 38.toByte()
const val MENU_TYPE_ACCOUNT_RESERVATION = 39.toByte()
const val MENU_TYPE_ACCOUNT_Niveles = 40.toByte()
const val MENU_TYPE_ACCOUNT_PreinscripcionesClases = 41.toByte()
const val MENU_TYPE_ACCOUNT_Clases = 42.toByte()
const val MENU_TYPE_ACCOUNT_ListasEspera = 43.toByte()
const val MENU_TYPE_ACCOUNT_Socios = 44.toByte()
const val MENU_TYPE_ACCOUNT_Equipos = 45.toByte()
const val MENU_TYPE_ACCOUNT_EVENT = 46.toByte()
const val MENU_TYPE_ACCOUNT_CuentaAlojamientos = 47.toByte()
const val MENU_TYPE_ACCOUNT_CuentaRecibos = 48.toByte()
const val MENU_TYPE_ACCOUNT_CARTS = 49.toByte()
const val MENU_TYPE_ACCOUNT_LOGGED_ACCESSES = 50.toByte()
const val MENU_TYPE_ACCOUNT_CARDS = 51.toByte()
const val MENU_TYPE_ACCOUNT_PENALTIES = 52.toByte()
const val MENU_TYPE_AdjuntarDocumentosPersonales = 53.toByte()
const val MENU_TYPE_ACCOUNT_PERSON_DATA = 54.toByte()
/**
 * At 55 this is the highest menu code, so the next new menu type would take 56.
 */
const val MENU_TYPE_ACCOUNT_NOTIFICATIONS = 55.toByte()
