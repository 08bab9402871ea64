/*
 * Shows one consent of a person and lets the user grant or refuse it. onCreateView reads the codes
 * and session token from the arguments, wires views and listeners, creates the progress dialog,
 * registers both observers through setupViewModel and then asks PersonViewModel for the consent.
 * The fetch observer fills the person header, the consent type texts and the radio state.
 * checkConsentRadio keeps the two yes/no flags and their views mutually exclusive. Confirm
 * validates the choice and posts a reduced Consent built from the fetched one, and the update
 * observer finishes the activity on success.
 */
package es.i2a.cronos.fragment

import android.app.Application
import android.app.ProgressDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Consent
import es.i2a.cronos.model.ConsentType
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.PersonViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

class PersonDataConsentDetailFragment : BaseFragment() {

    /**
     * Scoped to this fragment, not the activity, so a new instance of the fragment gets its own
     * LiveData. Being lazy, requireActivity runs on first use inside onCreateView, when the
     * fragment is already attached.
     */
    private val personViewModel: PersonViewModel by lazy {
        val owner = this
        val application: Application = requireActivity().application
        val viewModelFactory = ViewModelFactory(application)
        ViewModelProvider(owner, viewModelFactory).get(PersonViewModel::class.java)
    }

    /**
     * Assigned in onCreateView and later used by the observers and checkConsentRadio, so neither
     * may run before the view is inflated.
     */
    private lateinit var avatarShapeableImageView: ShapeableImageView
    private lateinit var initialsTextView: TextView
    private lateinit var fullNameTextView: TextView

    private lateinit var consentTypeNameTitleTextView: TextView
    private lateinit var consentTypeNameTextView: TextView
    private lateinit var descriptionTextView: TextView

    private lateinit var consentTitleTextView: TextView

    private lateinit var consentYesRelativeLayout: RelativeLayout
    private lateinit var consentYesRadioImageView: ImageView

    private lateinit var consentNoRelativeLayout: RelativeLayout
    private lateinit var consentNoRadioImageView: ImageView

    /**
     * Created once in onCreateView. The LOADING branches show it and every other status hides it
     * again.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * This and the three codes below come only from the fragment arguments and are passed
     * unchanged to both view model calls.
     */
    private var sessionToken: String? = null

    private var consentCode: String? = null
    private var linkupCode: String? = null

    private var consentTypeCode: String? = null

    /**
     * Set by the fetch observer on SUCCESS and null until then. Confirm reads the codes and the
     * document format code from it.
     */
    private var consent: Consent? = null

    /**
     * Both flags start as null, and the row click listeners act only when a flag is exactly false.
     * So taps do nothing until the fetch result sets the flags, either to false in the no-consent
     * branch or through checkConsentRadio.
     */
    private var checkedConsentYesBool: Boolean? = null
    private var checkedConsentNoBool: Boolean? = null

    companion object {
        const val RESULT_CODE_CANCEL = 0
        /**
         * Passed to Activity.setResult when the update succeeds. Its value, 1, is not
         * Activity.RESULT_OK (-1), so callers must compare against this constant.
         */
        const val RESULT_CODE_OK = 1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(
            R.layout.cronos__fragment_person_data_consent_detail,
            container,
            false
        ) as ViewGroup

        val backToolbarImageButton = view.findViewById<ImageButton>(
            R.id.cronos__toolbar_back_image_button
        )
        val titleToolbarTextView = view.findViewById<TextView>(
            R.id.cronos__toolbar_title_text_view
        )

        avatarShapeableImageView = view.findViewById(R.id.cronos__avatar_shapeable_image_view)
        initialsTextView = view.findViewById(R.id.cronos__initials_text_view)
        fullNameTextView = view.findViewById(R.id.cronos__full_name_text_view)

        consentTypeNameTitleTextView = view.findViewById(
            R.id.cronos__consent_type_name_title_text_view
        )
        consentTypeNameTextView = view.findViewById(R.id.cronos__consent_type_name_text_view)
        descriptionTextView = view.findViewById(R.id.cronos__description_text_view)

        consentTitleTextView = view.findViewById(R.id.cronos__consent_title_text_view)

        consentYesRelativeLayout = view.findViewById(R.id.cronos__consent_yes_relative_layout)
        consentYesRadioImageView = view.findViewById(R.id.cronos__consent_yes_radio_image_view)

        consentNoRelativeLayout = view.findViewById(R.id.cronos__consent_no_relative_layout)
        consentNoRadioImageView = view.findViewById(R.id.cronos__consent_no_radio_image_view)

        val confirmButton = view.findViewById<Button>(R.id.cronos__confirm_button)

        // consent_type_code must be among the arguments, because it is later unwrapped with !! for
        // the fetch. The other three values may be null.
        arguments?.let {
            consentCode = arguments?.getString("consent_code")
            consentTypeCode = arguments?.getString("consent_type_code")
            linkupCode = arguments?.getString("linkup_code")
            sessionToken = arguments?.getString("session_token")
        }

        //*****************************************************************
        // TOOLBAR
        //*****************************************************************
        backToolbarImageButton.visibility = View.VISIBLE
        // Relies on the host being a BaseActivity. If it is not, the safe cast yields null and the
        // tap does nothing.
        backToolbarImageButton.setOnClickListener {
            (context as BaseActivity?)?.back()
        }
        backToolbarImageButton.contentDescription = getString(R.string.cronos__action_back)

        titleToolbarTextView.text = resources.getString(R.string.cronos__consent_consented)

        // Tapping the row that is already checked does nothing, because its flag is then true, not
        // false.
        consentYesRelativeLayout.setOnClickListener {
            if (checkedConsentYesBool == false) {
                checkConsentRadio(true)
            }
        }

        consentNoRelativeLayout.setOnClickListener {
            if (checkedConsentNoBool == false) {
                checkConsentRadio(false)
            }
        }

        // Validation runs in a fixed order: first a choice must exist, then a yes must meet the
        // format rule, and only then is the request sent.
        confirmButton.setOnClickListener {
            // Validar que haya seleccionado si o no
            if (checkedConsentYesBool != true && checkedConsentNoBool != true) {
                Utils.toast(
                    requireActivity(),
                    getString(R.string.cronos__cronos__consent_consented_required),
                    false
                ) { _: DialogInterface?, _: Int -> }.show()
                return@setOnClickListener
            }

            // Validar que si ha seleccionado que si, que consent_type.document_format_code=0
            if (checkedConsentYesBool == true) {
                // The code is compared as a string, so a null value (for example before the fetch
                // succeeds) or "1" blocks a yes answer. A no answer skips this check.
                val document_format_code = consent?.consent_type?.document_format_code
                if (document_format_code != "0") {
                    Utils.toast(
                        requireActivity(),
                        getString(R.string.cronos__cronos__consent_consent_type_document_format_code_required),
                        false
                    ) { _: DialogInterface?, _: Int -> }.show()
                    return@setOnClickListener
                }
            }

            // Safe to unwrap here, because the dialog is created further down in onCreateView,
            // before any click can happen.
            progressDialog!!.show()

            // Añadir el nuevo consentimiento
            val updatedConsent = Consent()
            // Only the two codes, the type code and the answer are sent. The names, person and
            // description of the fetched consent are left out.
            updatedConsent.consent_code = consent?.consent_code
            updatedConsent.linkup_code = consent?.linkup_code

            val consentType = ConsentType()
            consentType.consent_type_code = consent?.consent_type?.consent_type_code

            updatedConsent.consent_type = consentType

            // Validation above guarantees that exactly one flag is true, so choosing no sends
            // false.
            updatedConsent.consented = checkedConsentYesBool ?: false

            personViewModel.postConsentUpdate(
                AppData.requestServer,
                sessionToken,
                updatedConsent
            )
        }

        // The dialog must exist before setupViewModel and the fetch, because the observers show
        // and hide it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Observers are registered before the fetch starts, so the LOADING state and the result
        // reach this view's lifecycle owner.
        setupViewModel()
        //******************************************************************************************
        //GET CONSENT
        //******************************************************************************************
        personViewModel.getConsent(
            AppData.requestServer,
            consentCode,
            linkupCode,
            consentTypeCode!!,
            sessionToken
        )
        return view
    }

    /**
     * Both observers follow the same pattern. LOADING shows the dialog and returns early. Any
     * other status is handled inside an inner try whose finally hides the dialog. Any exception,
     * including a null wrapper, ends in a generic error toast.
     */
    private fun setupViewModel() {
        //******************************************************************************************
        // GET CONSENT
        //******************************************************************************************
        personViewModel.getConsentLiveData.observe(viewLifecycleOwner) { wrapper ->
            try {
                // LOADING is handled outside the inner try so that its early return skips the
                // finally. That keeps the dialog visible until a final status arrives.
                when (wrapper!!.status) {
                    Status.LOADING -> {
                        if (progressDialog != null) {
                            progressDialog!!.show()
                        }

                        return@observe
                    }
                    else -> {}
                }

                try {
                    when (wrapper!!.status) {
                        Status.SUCCESS -> {
                            // Recuperar el consentimiento solicitado
                            consent = wrapper.data

                            // Without a person, the avatar, initials and name views keep their
                            // layout defaults, while the consent type and radio state are still
                            // filled.
                            if (consent?.person != null) {

                                //INITIALS AND NAME
                                if (consent?.person?.avatar == null) {
                                    // Takes the upper-cased first letter of each name, so "ana"
                                    // and "lopez" give "AL". An empty or null name throws here,
                                    // and the outer catch turns that into the generic error toast.
                                    val shortName = (consent?.person?.firstname!!
                                        .substring(0, 1).uppercase()) + consent?.person?.lastname!!
                                        .substring(0, 1).uppercase()
                                    initialsTextView.text = shortName

                                    // Assumes the initials background is a GradientDrawable.
                                    // parseColor accepts values such as "#3F51B5" and throws on a
                                    // null or malformed colour, which the outer catch also
                                    // handles.
                                    val bgShape = initialsTextView.background as GradientDrawable
                                    bgShape.setColor(Color.parseColor(consent?.person?.avatar_color))

                                    avatarShapeableImageView.visibility = View.GONE
                                    initialsTextView.visibility = View.VISIBLE
                                } else {
                                    try {
                                        val imageLoader = ImageLoader.getInstance()
                                        // The stored avatar string is prefixed to form a base64
                                        // data URI for ImageLoader. The image is cached in memory
                                        // and on disk, downsampled, and decoded as RGB_565 to save
                                        // memory.
                                        imageLoader.displayImage(
                                            "base64://data:image/jpeg;base64," + consent?.person?.avatar,
                                            avatarShapeableImageView,
                                            DisplayImageOptions.Builder()
                                                .cacheInMemory(true)
                                                .resetViewBeforeLoading(true)
                                                .cacheOnDisk(true)
                                                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                                .bitmapConfig(Bitmap.Config.RGB_565)
                                                .considerExifParams(true)
                                                .build()
                                        )
                                    } catch (ignored: Exception) {
                                    }
                                    // The avatar view is shown even if the loader call threw,
                                    // since that exception is ignored above.
                                    avatarShapeableImageView.visibility = View.VISIBLE
                                    initialsTextView.visibility = View.GONE
                                }

                                // naming
                                val fullName = String.format(
                                    "%1\$s %2\$s",
                                    consent?.person?.firstname,
                                    consent?.person?.lastname
                                )
                                // With "Ana" and "López" this shows "Ana López". A missing part is
                                // formatted as the text "null".
                                fullNameTextView.text = fullName
                            }

                            consentTypeNameTextView.text = consent?.consent_type?.consent_type_name

                            // The description view is hidden when the text is null or empty, so no
                            // blank gap remains.
                            if (!Utils.stringIsNullOrEmpty(consent?.consent_type?.description)) {
                                descriptionTextView.visibility = View.VISIBLE
                                descriptionTextView.text = consent?.consent_type?.description
                            } else {
                                descriptionTextView.visibility = View.GONE
                            }


                            // Recuperar el check del consentimiento
                            if (consent?.consent_code != null) {

                                // An existing consent (one with a code) sets the radios from its
                                // consented value. If consented is null, the flags stay null and
                                // the rows ignore taps.
                                if (consent?.consented != null) {
                                    if (consent?.consented == true) {
                                        checkConsentRadio(true)
                                    } else {
                                        checkConsentRadio(false)
                                    }
                                }
                            } else {
                                // Desseleccionar boton de consentimiento
                                checkedConsentYesBool = false
                                // No stored consent yet: both flags become false, which enables
                                // both rows and makes confirm require a choice.
                                checkedConsentNoBool = false
                                consentYesRelativeLayout.isSelected = false
                                consentNoRelativeLayout.isSelected = false

                                consentYesRadioImageView.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context as BaseActivity,
                                        R.drawable.baseline_radio_button_unchecked_black_24
                                    )
                                )
                                consentNoRadioImageView.setImageDrawable(
                                    ContextCompat.getDrawable(
                                        context as BaseActivity,
                                        R.drawable.baseline_radio_button_unchecked_black_24
                                    )
                                )
                            }
                        }

                        // A network failure keeps the user on this screen with an error dialog.
                        // The dialog is dismissed in the finally.
                        Status.NETWORK_ERROR -> {
                            Utils.toast(
                                requireActivity(),
                                getString(R.string.cronos__error_020),
                                false
                            ) { _: DialogInterface?, _: Int -> }.show()
                        }

                        Status.BACKEND_ERROR -> Utils.toast(
                            requireActivity(),
                            wrapper.error?.message,
                            false
                        ) { _: DialogInterface?, _: Int -> }.show()

                        Status.UNKNOWN_ERROR -> Toast.makeText(
                            context,
                            getString(R.string.cronos__error_027),
                            Toast.LENGTH_LONG
                        ).show()

                        else -> {}
                    }
                } finally {
                    // Runs for every status except LOADING, including after an exception in the
                    // SUCCESS branch, before the outer catch shows its toast.
                    if (progressDialog != null) {
                        progressDialog!!.dismiss()
                    }
                }
            } catch (ignored: Exception) {
                // Also reached when wrapper is null, because the !! above throws.
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        //******************************************************************************************
        // POST CONSENT UPDATE
        //******************************************************************************************
        personViewModel.postConsentUpdateLiveData.observe(viewLifecycleOwner) { wrapper ->
            try {
                // Same LOADING split as in the fetch observer. The dialog shown by confirm stays
                // up until the update finishes.
                when (wrapper!!.status) {
                    Status.LOADING -> {
                        if (progressDialog != null) {
                            progressDialog!!.show()
                        }

                        return@observe
                    }
                    else -> {}
                }

                try {
                    when (wrapper!!.status) {
                        Status.SUCCESS -> {
                            // Closes the whole host activity, not just this fragment, and returns
                            // RESULT_CODE_OK to whoever started it.
                            requireActivity().setResult(RESULT_CODE_OK)
                            requireActivity().finish()
                        }

                        // On any failure the screen and the user's choice stay as they are, so
                        // confirm can be pressed again.
                        Status.NETWORK_ERROR -> {
                            Utils.toast(
                                requireActivity(),
                                getString(R.string.cronos__error_020),
                                false
                            ) { _: DialogInterface?, _: Int -> }.show()
                        }

                        // Shows the server's own error message. If the error or its message is
                        // null, the dialog text is null.
                        Status.BACKEND_ERROR -> Utils.toast(
                            requireActivity(),
                            wrapper.error?.message,
                            false
                        ) { _: DialogInterface?, _: Int -> }.show()

                        Status.UNKNOWN_ERROR -> Toast.makeText(
                            context,
                            getString(R.string.cronos__error_027),
                            Toast.LENGTH_LONG
                        ).show()

                        else -> {}
                    }
                } finally {
                    if (progressDialog != null) {
                        progressDialog!!.dismiss()
                    }
                }
            } catch (ignored: Exception) {
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * true checks the yes row and false checks the no row. The matching flag becomes true and the
     * other becomes false, and both selection states and radio drawables are updated to match. It
     * casts the context to BaseActivity to load the drawables.
     */
    private fun checkConsentRadio(isCheckConsentRadioBool: Boolean) {
        if (isCheckConsentRadioBool) {
            checkedConsentYesBool = true
            checkedConsentNoBool = false

            consentYesRelativeLayout.isSelected = true
            consentNoRelativeLayout.isSelected = false

            consentYesRadioImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    context as BaseActivity,
                    R.drawable.baseline_radio_button_checked_black_24
                )
            )
            consentNoRadioImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    context as BaseActivity,
                    R.drawable.baseline_radio_button_unchecked_black_24
                )
            )

        } else {
            checkedConsentNoBool = true
            checkedConsentYesBool = false

            consentNoRelativeLayout.isSelected = true
            consentYesRelativeLayout.isSelected = false

            consentNoRadioImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    context as BaseActivity,
                    R.drawable.baseline_radio_button_checked_black_24
                )
            )
            consentYesRadioImageView.setImageDrawable(
                ContextCompat.getDrawable(
                    context as BaseActivity,
                    R.drawable.baseline_radio_button_unchecked_black_24
                )
            )
        }
    }
}
