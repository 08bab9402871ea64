/*
 * Hosts a FacilitiesFragment and forwards only the menu_code extra to it, in a fresh Bundle. The
 * fragment is added even when the intent has no extras, in which case its menu_code is null. Saved
 * state is cleared, so each creation adds one new fragment.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.FacilitiesFragment

class FacilitiesActivity: BaseActivity() {
    /**
     * Stays null when the intent has no extras or no menu_code entry, and is passed on as null in
     * that case.
     */
    var menu_code: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_facilities)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val extras = intent.extras

        if(extras != null){
            menu_code = extras.getString("menu_code")
        }

        val bundle = Bundle()
        bundle.putString("menu_code", menu_code)

        val facilitiesFragment = FacilitiesFragment()
        facilitiesFragment.arguments = bundle

        supportFragmentManager
            .beginTransaction()
            .add(R.id.cronos__content_frame_layout, facilitiesFragment, "FacilitiesFragment")
            .commit()
        }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }
}
