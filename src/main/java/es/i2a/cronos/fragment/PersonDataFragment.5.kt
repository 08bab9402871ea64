package es.i2a.cronos.fragment

import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.ContactEmail
import es.i2a.cronos.model.ContactMobilePhoneNumber
import es.i2a.cronos.model.PersonData
import es.i2a.cronos.service.Utils
import java.util.ArrayList

class PersonDataFragment : BaseFragment() {

    private lateinit var emailTextView: TextView
    private lateinit var emailVerifiedTextView: TextView
    private lateinit var mobilePhoneNumberTextView: TextView
    private lateinit var mobilePhoneNumberVerifiedTextView: TextView
    private lateinit var emailVerifiedRelativeLayout: RelativeLayout
    private lateinit var mobilePhoneNumberVerifiedRelativeLayout: RelativeLayout
    private lateinit var verifyEmailButton: Button
    private lateinit var verifyMobilePhoneNumberButton: Button
    private var persons: ArrayList<PersonData>? = null
    private var allowVerifyingEmail: Boolean? = null
    private var allowVerifyingMobilePhoneNumber: Boolean? = null

    /**
     * Stores the email and its verified state on the first person and refreshes the email row.
     */
    private fun updateEmail(email: String?, verified: Boolean) {
        // A missing email gets an empty ContactEmail first so the address and verified flag below
        // have an object to land on.
        if (persons!![0].person?.email == null) {
            persons!![0].person?.email = ContactEmail()
        }
        // A null email is stored as "", so the model never holds null here while the text view
        // shows "-".
        persons!![0].person?.email?.email = email ?: ""
        persons!![0].person?.email?.setVerified(verified)

        // Text UI
        emailTextView.text = if (Utils.stringIsNullOrEmpty(email)) "-" else email
        if (verified) {
            // context?.resources returns null text when detached, but requireContext on the next
            // line throws then, so this must run while attached.
            emailVerifiedTextView.text = context?.resources?.getString(R.string.cronos__verified)
            emailVerifiedTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__success))
        } else {
            emailVerifiedTextView.text = context?.resources?.getString(R.string.cronos__not_verified)
            emailVerifiedTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__danger))
        }

        // Visibility of the verification row and button
        if (Utils.stringIsNullOrEmpty(persons!![0].person?.email?.email)) {
            emailVerifiedRelativeLayout.visibility = View.GONE
        } else {
            emailVerifiedRelativeLayout.visibility = View.VISIBLE
            // The button shows only when verifying is explicitly allowed and the address is
            // unverified; a null allowVerifyingEmail counts as not allowed.
            verifyEmailButton.visibility = if (allowVerifyingEmail == true && !verified) View.VISIBLE else View.GONE
        }
    }

    /**
     * Stores the mobile phone number and its verified state on the first person and refreshes
     * the mobile phone number row.
     */
    private fun updateMobilePhoneNumber(mobilePhoneNumber: String?, verified: Boolean) {
        // Only the first person in persons is read or written; persons must be non-null and
        // non-empty, or the !! and [0] throw. If person itself is null, the ?. chain skips every
        // store silently.
        if (persons!![0].person?.mobile_phone_number == null) {
            persons!![0].person?.mobile_phone_number = ContactMobilePhoneNumber()
        }
        persons!![0].person?.mobile_phone_number?.mobile_phone_number = mobilePhoneNumber ?: ""
        persons!![0].person?.mobile_phone_number?.setVerified(verified)

        // Text UI
        mobilePhoneNumberTextView.text = if (Utils.stringIsNullOrEmpty(mobilePhoneNumber)) "-" else mobilePhoneNumber
        if (verified) {
            mobilePhoneNumberVerifiedTextView.text = context?.resources?.getString(R.string.cronos__verified)
            mobilePhoneNumberVerifiedTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__success))
        } else {
            mobilePhoneNumberVerifiedTextView.text = context?.resources?.getString(R.string.cronos__not_verified)
            mobilePhoneNumberVerifiedTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__danger))
        }

        // Visibility of the verification row and button
        if (Utils.stringIsNullOrEmpty(persons!![0].person?.mobile_phone_number?.mobile_phone_number)) {
            mobilePhoneNumberVerifiedRelativeLayout.visibility = View.GONE
        } else {
            mobilePhoneNumberVerifiedRelativeLayout.visibility = View.VISIBLE
            // A null allowVerifyingMobilePhoneNumber hides the button, as with email.
            verifyMobilePhoneNumberButton.visibility = if (allowVerifyingMobilePhoneNumber == true && !verified) View.VISIBLE else View.GONE
        }
    }

}
