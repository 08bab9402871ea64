package es.i2a.cronos.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment

/**
 * Fragment that reports the result of the user's request to reset his password.
 *
 * Displays a success information and a button which finishes the password recovery process.
 */
class RecoveryPasswordSuccessFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // The cast assumes the layout root is a ViewGroup; a different root type throws
        // ClassCastException.
        val rootView = inflater.inflate(R.layout.cronos__fragment_recovery_password_success, container, false) as ViewGroup

        // Represent the graphic components of the this.rootView.
        val backImageButton: ImageButton = rootView.findViewById(R.id.cronos__toolbar_back_image_button)
        val titleTextView: TextView = rootView.findViewById(R.id.cronos__toolbar_title_text_view)
        val backToLoginButton: Button = rootView.findViewById(R.id.cronos__login_button)

        // The back arrow button is hidden.
        backImageButton.visibility = View.GONE

        // Set the name of the associated to the fragment.
        titleTextView.text = resources.getString(R.string.cronos__recovery_title)

        // Finish the activity and, therefore, the password recovery process.
        backToLoginButton.setOnClickListener {
            (context as BaseActivity?)?.finish()
        }

        return rootView
    }
}
