/*
 * Hosts a FacilityFragment built from the intent extras, with the soft keyboard hidden. On back it
 * calls AppData.resetAssociatedAccount and then BaseActivity's back(), so the associated-account
 * state held by AppData is reset each time this screen is left with the back key. Saved state is
 * cleared, so recreation adds a new fragment.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.FacilityFragment
import es.i2a.cronos.service.AppData

class FacilityActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_facility)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val extras = intent.extras

        if(extras != null){
            val fragment = FacilityFragment()
            fragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, fragment, "FacilityFragment")
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    override fun onBackPressed() {
        backButton()
    }

    private fun backButton() {
        AppData.resetAssociatedAccount()

        back()
    }
}
