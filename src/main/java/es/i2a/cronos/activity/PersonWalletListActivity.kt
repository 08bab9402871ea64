/*
 * Hosts a PersonWalletListFragment whose arguments are the intent extras. The fragment is added
 * only when extras exist, and no back-stack entry is made.
 */
package es.i2a.cronos.activity

import android.os.Bundle

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.PersonWalletListFragment

class PersonWalletListActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_person_wallet_list)

        val extras = intent.extras

        if (extras != null) {
            val fragment = PersonWalletListFragment()
            fragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout,
                    fragment,
                    "PersonWalletListFragment")
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Clearing after super drops the saved fragment, so recreation adds exactly one new
        // fragment from the same extras.
        outState.clear()
    }
}
