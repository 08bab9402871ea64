/*
 * Shows the sign-up success screen. It inflates the layout, turns the toolbar into a back-only bar
 * with an empty title, and gives the alert box a rounded, bordered background built in code.
 * Pressing back asks the hosting BaseActivity to start LoginActivity through startActivityFinish.
 */
package es.i2a.cronos.fragment

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.activity.LoginActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.service.Utils

internal class SignupSuccessFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.cronos__fragment_signup_success, container, false) as ViewGroup
        val backImageButton:ImageButton = view.findViewById(R.id.cronos__toolbar_back_image_button)
        val textViewToolbarTitle:TextView = view.findViewById(R.id.cronos__toolbar_title_text_view)
        val alertLinearLayout:LinearLayout = view.findViewById(R.id.alert_linear_layout)

        backImageButton.visibility = View.VISIBLE
        // requireContext() is cast to BaseActivity, so the fragment must be hosted by one or the
        // click throws ClassCastException.
        backImageButton.setOnClickListener {
            (requireContext() as BaseActivity).startActivityFinish(LoginActivity::class.java)
        }
        backImageButton.contentDescription = getString(R.string.cronos__action_back)
        textViewToolbarTitle.text = ""

        // Alert warning background
        val shape = GradientDrawable()
        // The corner radius and stroke width are given in dp and passed through Utils.dpToPx
        // before being used as pixel values.
        shape.cornerRadius = Utils.dpToPx(4).toFloat()
        shape.setStroke(Utils.dpToPx(1), Color.parseColor("#ffeeba"))
        shape.setColor(Color.parseColor("#fff3cd"))

        alertLinearLayout.background = shape

        return view
    }

}
