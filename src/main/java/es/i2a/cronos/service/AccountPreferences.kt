/*
 * Stores one Account as JSON in a private SharedPreferences file together with a format version.
 * The Context constructor reads the account back. The Context-and-account constructor writes
 * version 2 first and then the account, both with synchronous commits. A read that finds a lower
 * or missing version wipes the file and leaves account null.
 */
package es.i2a.cronos.service

import android.content.Context
import com.google.gson.Gson
import es.i2a.cronos.model.Account

class AccountPreferences {
    private val PREF = "Settings.I2A.AccountPrefs"
    private val PREF_VERSION = 2
    private val PREF_VERSION_KEY = "Version"
    private val ACCOUNT_KEY = "Account"
    var account: Account? = null

    constructor() {

    }

    constructor(ctx: Context) {
        load(ctx)
    }

    constructor(ctx: Context, account: Account?) {
        this.account = account;
        saveVersion(ctx, PREF_VERSION)
        save(ctx)
    }

    private fun load(ctx: Context) {
        val sharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // A missing version reads as 0, so a file never written through the three-argument
        // constructor is treated as outdated.
        val versionPreferences: Int = sharedPreferences.getInt(PREF_VERSION_KEY, 0)
        var account: Account? = null

        // Data stored by an older format version is discarded
        if (versionPreferences < PREF_VERSION) {
            this.account = null
            clean(ctx)
            return
        } else {
            if (sharedPreferences.contains(ACCOUNT_KEY)) {
                val gson = Gson()
                val string: String? = sharedPreferences.getString(ACCOUNT_KEY, "")

                try {
                    // A parse failure is swallowed, which leaves account null, the same as when
                    // nothing was saved.
                    account = gson.fromJson(string, Account::class.java)
                } catch (ex: Exception) {

                }
                this.account = account
            }
        }

    }

    private fun save(ctx: Context) {
        val sharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        val accountJson = Gson().toJson(this.account)
        editor.putString(ACCOUNT_KEY, accountJson)
        editor.commit()
    }

    private fun saveVersion(ctx: Context, version: Int) {
        val sharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt(PREF_VERSION_KEY, version)
        editor.commit()
    }

    companion object {
        private fun clean(ctx: Context) {
            // This must name the same file as PREF. Clearing the file also removes the version
            // key.
            val prefs = ctx.getSharedPreferences("Settings.I2A.AccountPrefs", Context.MODE_PRIVATE)
            prefs.edit().clear().commit()
        }
    }
}
