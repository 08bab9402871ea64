package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.SignupFragment

/**
 * This activity is the host of an [SignupFragment] and serves only as a container;
 * this class _does not_ have any "view code."
 */
class SignupActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is the only container here that keeps its saved state, so the fragment manager may
        // restore an earlier fragment as well.
        setContentView(R.layout.cronos__activity_signup)

        // Mantiene el teclado oculto al abrir la pantalla
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val extras = intent.extras
        if (extras != null && savedInstanceState == null) {
            val signup = SignupFragment()

            signup.arguments = extras

            // Añadiendo el fragmento de registro
            supportFragmentManager.beginTransaction()
                .add(R.id.cronos__content_frame_layout, signup, "SignupFragment")
                .addToBackStack(null)
                .commit()
        }
    }
}
