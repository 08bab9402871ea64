package es.i2a.cronos.fragment

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Consent
import es.i2a.cronos.model.PersonData
import es.i2a.cronos.model.PersonSearch
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import java.util.Locale

class PersonDataFragment : BaseFragment() {
    private lateinit var credentialsLinearLayout: LinearLayout
    private lateinit var bankAccountsLinearLayout: LinearLayout
    private lateinit var ageRangesLinearLayout: LinearLayout
    private lateinit var censusedValidityPeriodsLinearLayout: LinearLayout
    private lateinit var largeFamilyValidityPeriodsLinearLayout: LinearLayout
    private lateinit var handicappedValidityPeriodsLinearLayout: LinearLayout
    private lateinit var levelsLinearLayout: LinearLayout
    private lateinit var consentsLinearLayout: LinearLayout
    private lateinit var favoriteFacilitiesLinearLayout: LinearLayout
    private var profilesLinearLayout: LinearLayout? = null
    private lateinit var personDataLinearLayout: LinearLayout
    private var emptyElementRelativeLayout: RelativeLayout? = null
    private var personDataScrollView: ScrollView? = null

    private var selectedProfile: Profile? = null
    private var progressDialog: ProgressDialog? = null
    private var persons: ArrayList<PersonData>? = null
    @SuppressLint("UseCompatLoadingForDrawables", "ClickableViewAccessibility")
    private fun setupViewModel() {
        val postPersonSearchLiveData = personViewModel.postPersonDataSearchLiveData
        postPersonSearchLiveData.observe(viewLifecycleOwner, Observer { wrapper: ResultWrapper<List<PersonData>>? ->
            try {
                // LOADING only shows the dialog; every other status runs the inner block, whose
                // finally dismisses the dialog even when handling throws.
                when (wrapper!!.status) {
                    Status.LOADING -> {
                        if (progressDialog != null)
                            progressDialog!!.show()
                    }
                    else -> {
                        try {
                            when (wrapper.status!!){
                                Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false){dialog, which -> }.show()

                                Status.BACKEND_ERROR -> Utils.toast(requireActivity(), wrapper.error?.message, false){dialog, which -> }.show()
                                Status.SUCCESS -> {
                                    // The cast assumes the view model delivers an ArrayList; any
                                    // other List type throws ClassCastException, which the outer
                                    // catch reports as the generic error.
                                    persons = wrapper.data as ArrayList<PersonData>?

                                    if (persons?.size == 0){
                                        emptyElementRelativeLayout!!.visibility = View.VISIBLE
                                        personDataLinearLayout.visibility = View.GONE
                                    }
                                    else
                                        loadPerson()
                                }
                                Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                else -> {}
                            }
                        } finally {
                            if (progressDialog != null)
                                progressDialog!!.dismiss()
                        }
                    }
                }

            } catch (ex: Exception){
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })

        val getConsentLiveData = personViewModel.getConsentLiveData
        getConsentLiveData.observe(viewLifecycleOwner, Observer { wrapper: ResultWrapper<Consent>? ->
            try {
                when (wrapper!!.status) {
                    Status.LOADING -> {
                        if (progressDialog != null)
                            progressDialog!!.show()
                    }
                    else -> {
                        try {
                            when (wrapper?.status!!){
                                Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false){dialog, which -> }.show()
                                Status.BACKEND_ERROR -> Utils.toast(requireActivity(), wrapper.error?.message, false){dialog, which -> }.show()
                                Status.SUCCESS -> {
                                    val consent: Consent? = wrapper.data
                                    var position = 0

                                    // Find the row of the consent that was returned
                                    for (currentConsent in persons?.get(0)?.consents ?: emptyList()) {
                                        if (currentConsent.consent_code == consent?.consent_code) break

                                        if ((currentConsent.consent_type?.consent_type_code == consent?.consent_type?.consent_type_code) && (currentConsent.linkup_code == consent?.linkup_code)) break

                                        position++
                                    }

                                    val row = consentsLinearLayout.getChildAt(position)
                                    val consentedTextView : TextView? = (row as LinearLayout).findViewById(R.id.cronos__consented_text_view)

                                    // A null consented value is shown as "-", distinct from an
                                    // explicit yes or no.
                                    if (consent?.consented != null){
                                        if (consent.consented!!){
                                            consentedTextView!!.text = resources.getString(R.string.cronos__action_yes)
                                        } else{
                                            consentedTextView!!.text = resources.getString(R.string.cronos__action_no)
                                        }
                                    }else{
                                        consentedTextView!!.text = "-"
                                    }
                                }

                                Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                else -> {}

                            }
                        } finally {
                            if (progressDialog != null)
                                progressDialog!!.dismiss()
                        }
                    }
                }

            } catch (ex: Exception){
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun loadAuthorizedProfiles(account: Account, selectedProfilePosition: Int) {
        // Cleared first so that a selectedProfilePosition outside 0 until profiles.size leaves no
        // profile selected, and the following search then goes out with a null session token.
        selectedProfile = null

        profilesLinearLayout!!.removeAllViews()

        var position = 0

        val profiles: ArrayList<Profile> = ArrayList()
        // The account's own profile is always at index 0 and authorized profiles follow in their
        // given order, so position 0 selects the account holder; both values are force-unwrapped
        // and a null throws.
        profiles.add(account.profile!!)

        for (authorized_profile in account.authorized_profiles!!) {
            profiles.add(authorized_profile)
        }

        for (profile in profiles) {
            val layoutInflater: LayoutInflater = requireActivity().layoutInflater
            val rowView: View = layoutInflater.inflate(R.layout.cronos__row_profile, null)

            val profileAvatarShapeableImageView: ShapeableImageView = rowView.findViewById(R.id.cronos__profile_avatar_shapeable_image_view)
            val profileInitialsTextView: TextView = rowView.findViewById(R.id.cronos__profile_initials_text_view)
            val profileFirstnameTextView: TextView = rowView.findViewById(R.id.cronos__profile_first_name_text_view)

            if (profile.avatar != null) {
                try {
                    ImageLoader.getInstance().displayImage(
                        "base64://data:image/jpeg;base64," + profile.avatar,
                        profileAvatarShapeableImageView,
                        DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .resetViewBeforeLoading(true)
                            .cacheOnDisk(true)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .considerExifParams(true)
                            .build()
                    )
                } catch (ignore: Exception) {
                }
                profileAvatarShapeableImageView.visibility = View.VISIBLE
                profileInitialsTextView.visibility = View.GONE
            } else {
                // Initials are shown only when there is no avatar; an empty first or last name
                // makes substring(0, 1) throw, and avatar_color must be a colour string
                // Color.parseColor accepts or it throws too.
                val initials = profile.person_firstname!!.substring(0, 1).uppercase(Locale.getDefault()) + profile.person_lastname!!.substring(0, 1).uppercase(Locale.getDefault())
                profileInitialsTextView.text = initials

                val background = profileInitialsTextView.background
                (background as GradientDrawable).setColor(Color.parseColor(profile.avatar_color))

                profileAvatarShapeableImageView.visibility = View.GONE
                profileInitialsTextView.visibility = View.VISIBLE
            }

            profileFirstnameTextView.text = profile.person_firstname
            rowView.contentDescription = profile.person_firstname

            rowView.setOnClickListener {
                personDataScrollView?.scrollTo(0, 0)
                // The row's tag holds its index, so a tap rebuilds the whole profile list with
                // that row selected; selectedProfile must be set by this call before
                // getPersonSearch reads its session token.
                loadAuthorizedProfiles(account, it.tag as Int)
                getPersonSearch()
            }

            rowView.tag = position

            if (selectedProfilePosition == position) {
                selectedProfile = profile
                profileFirstnameTextView.setTextColor(Color.BLACK)
                rowView.isSelected = true
            } else {
                profileFirstnameTextView.setTextColor(ContextCompat.getColor(requireActivity().applicationContext, R.color.cronos__grey_555))
                rowView.isSelected = false
            }

            profilesLinearLayout!!.addView(rowView)

            position++
        }
    }

    /**
     * Every section is cleared before the new request, so switching profiles never mixes rows from
     * the previous person with the new response.
     */
    private fun getPersonSearch() {
        credentialsLinearLayout.removeAllViews()
        bankAccountsLinearLayout.removeAllViews()
        ageRangesLinearLayout.removeAllViews()
        censusedValidityPeriodsLinearLayout.removeAllViews()
        largeFamilyValidityPeriodsLinearLayout.removeAllViews()
        handicappedValidityPeriodsLinearLayout.removeAllViews()
        levelsLinearLayout.removeAllViews()
        consentsLinearLayout.removeAllViews()
        favoriteFacilitiesLinearLayout.removeAllViews()

        emptyElementRelativeLayout!!.visibility = View.GONE
        personDataLinearLayout.visibility = View.VISIBLE


        val search = PersonSearch()
        search.session_token = selectedProfile?.session_token

        // The request is skipped once the fragment is detached, as no observer could then show the
        // result.
        if (context != null){
            personViewModel.postPersonSearch(AppData.requestServer, selectedProfile?.session_token, search)
        }
    }
}
