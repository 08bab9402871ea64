package es.i2a.cronos.activity

import android.content.Context
import android.os.Bundle
import android.view.WindowManager

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.LoginFragment

/**
 * Hosts a LoginFragment, which takes no arguments.
 */
class LoginActivity: BaseActivity() {

    var context: Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_login)

        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // The saved state is not cleared here, so after recreation the restored fragment is kept
        // and no new one is added.
        if (savedInstanceState == null) {
            val loginFragment = LoginFragment()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, loginFragment, "LoginFragment")
                .commit()
        }
    }

}
