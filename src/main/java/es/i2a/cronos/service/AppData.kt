/*
 * Holds process-wide, in-memory state for the current cart and for an optional external-system
 * login, and decides which session token, server and account to use. When extern_system is set,
 * the token and account come from extern_identity and extern_account. Otherwise they are read from
 * AccountPreferences, which rereads the stored file on each call. setCartInfo snapshots the token
 * and server at the moment a cart is set. Nothing here is persisted, so all values are lost when
 * the process ends.
 */
package es.i2a.cronos.service

import android.content.Context
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.ExternIdentity
import es.i2a.cronos.model.ExternSystem

object AppData {
    @get:JvmName("facility_code") @set:JvmName("facility_code") var facility_code: String? = null
    @get:JvmName("cart_code") @set:JvmName("cart_code") var cart_code: String? = null
    @get:JvmName("cart_items") @set:JvmName("cart_items") var cart_items: Int = 0
    /**
     * This is the token captured by setCartInfo, and it may differ from what getSessionToken
     * returns later.
     */
    @get:JvmName("cart_session_token") @set:JvmName("cart_session_token") var cart_session_token: String? = null
    @get:JvmName("cart_request_server") @set:JvmName("cart_request_server") var cart_request_server: String? = null
    @get:JvmName("extern_identity") @set:JvmName("extern_identity") var extern_identity: ExternIdentity? = null
    @get:JvmName("extern_system") @set:JvmName("extern_system") var extern_system: ExternSystem? = null
    @get:JvmName("extern_account") @set:JvmName("extern_account") var extern_account: Account? = null
    @get:JvmName("notificationsEnabled") @set:JvmName("notificationsEnabled") var notificationsEnabled: Boolean? = null
    @get:JvmName("notificationsMenuCode") @set:JvmName("notificationsMenuCode") var notificationsMenuCode: String? = null
    @get:JvmName("notificationsMenuTitle") @set:JvmName("notificationsMenuTitle") var notificationsMenuTitle: String? = null

    fun getFacility_code(): String? {
        return facility_code
    }

    fun setFacility_code(facility_code: String?) {
        AppData.facility_code = facility_code
    }

    fun getCart_code(): String? {
        return cart_code
    }

    fun setCart_code(cart_code: String?) {
        AppData.cart_code = cart_code
    }

    fun getCart_items(): Int {
        return cart_items
    }

    fun setCart_items(cart_items: Int) {
        AppData.cart_items = cart_items
    }

    fun getCart_session_token(): String? {
        return cart_session_token
    }

    fun setCart_session_token(cart_session_token: String?) {
        AppData.cart_session_token = cart_session_token
    }

    fun getCart_request_server(): String? {
        return cart_request_server
    }

    fun setCart_request_server(cart_request_server: String?) {
        AppData.cart_request_server = cart_request_server
    }

    fun getExtern_identity(): ExternIdentity? {
        return extern_identity
    }

    fun setExtern_identity(extern_identity: ExternIdentity?) {
        AppData.extern_identity = extern_identity
    }

    fun getExtern_system(): ExternSystem? {
        return extern_system
    }

    fun setExtern_system(extern_system: ExternSystem?) {
        AppData.extern_system = extern_system
    }

    fun getExtern_account(): Account? {
        return extern_account
    }

    fun setExtern_account(extern_account: Account?) {
        AppData.extern_account = extern_account
    }

    fun getNotificationsEnabled(): Boolean? {
        return notificationsEnabled
    }

    fun setNotificationsEnabled(notificationsEnabled: Boolean?) {
        AppData.notificationsEnabled = notificationsEnabled
    }

    fun getNotificationsMenuCode(): String? {
        return notificationsMenuCode
    }

    fun setNotificationsMenuCode(notificationsMenuCode: String?) {
        AppData.notificationsMenuCode = notificationsMenuCode
    }

    fun getNotificationsMenuTitle(): String? {
        return notificationsMenuTitle
    }

    fun setNotificationsMenuTitle(notificationsMenuTitle: String?) {
        AppData.notificationsMenuTitle = notificationsMenuTitle
    }

    fun setCartInfoOrIncrementCartItems(
        facility_code: String?,
        cart_code: String,
        cart_items: Int,
        context: Context
    ) {
        // Every cart field is replaced when no cart is held or the code differs; only for the same
        // cart is the count added to. Example: with cart A holding 2 items, a call for A with 3
        // gives 5, while a call for B with 1 gives cart B with 1 item and a newly captured token
        // and server. facility_code is not updated in the adding branch.
        if (Utils.stringIsNullOrEmpty(this.cart_code) || this.cart_code != cart_code)
            setCartInfo(facility_code, cart_code, cart_items, context)
        else
            this.cart_items += cart_items
    }

    fun setCartInfo(
        facility_code: String?,
        cart_code: String?,
        cart_items: Int,
        context: Context
    ) {
        this.facility_code = facility_code
        this.cart_code = cart_code
        this.cart_items = cart_items
        // The token and server are taken at this moment, so the login or external system must be
        // set first.
        this.cart_session_token = getSessionToken(context)
        this.cart_request_server = getRequestServer()
    }

    fun setCartInfoItems(cart_items: Int) {
        this.cart_items = cart_items
    }

    fun resetCartInfo() {
        facility_code = null
        cart_code = null
        cart_items = 0
        cart_session_token = null
        cart_request_server = null
    }

    fun setAssociatedAccount(
        extern_identity: ExternIdentity?,
        extern_system: ExternSystem?,
        context: Context
    ) {
        // Only the identity and system are set here. extern_account is set through
        // setExternAccount and is cleared along with them by resetAssociatedAccount.
        this.extern_identity = extern_identity
        this.extern_system = extern_system
    }

    fun setExternAccount(account: Account?) {
        this.extern_account = account
    }

    fun resetAssociatedAccount() {
        extern_identity = null
        extern_system = null
        extern_account = null
    }

    @get:JvmName("requestServer") val requestServer: String? get() = getRequestServer()

    fun getRequestServer(): String? {
        // Returns null when no external system is set or when it carries no request_server.
        return this.extern_system?.request_server
    }

    fun getSessionToken(context: Context): String? {
        // The branch depends only on extern_system. A system that is set without an identity
        // yields null and never falls back to the stored token.
        if (this.extern_system != null)
            return this.extern_identity?.extern_session_token
        else {
            val account: Account? = AccountPreferences(context).account
            return account?.profile?.session_token
        }
    }

    fun getAccount(context: Context?): Account? {
        if (this.extern_system != null) {
            // With an external system, extern_account is returned only while the identity holds a
            // session token; otherwise the result is null, with no fallback to the stored account.
            if (extern_identity != null && extern_identity?.extern_session_token != null) {
                return extern_account
            } else return null
        } else {
            // context must be non-null here; it is only used when no external system is set.
            val accountPref: AccountPreferences = AccountPreferences(context!!)
            return accountPref.account
        }
    }
}
