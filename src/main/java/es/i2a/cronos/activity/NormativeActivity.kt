/*
 * Hosts a NormativeFragment that receives the intent's extras as arguments, and adds nothing when
 * there are none.
 */
package es.i2a.cronos.activity

import android.os.Bundle

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.NormativeFragment

class NormativeActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_normative)

        val extras = intent.extras

        if (extras != null) {
            val normativeFragment = NormativeFragment()
            normativeFragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, normativeFragment, "NormativeFragment")
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Removing what super saved means recreation goes through the extras path again and adds
        // one fresh fragment rather than restoring the old one.
        outState.clear()
    }
}
