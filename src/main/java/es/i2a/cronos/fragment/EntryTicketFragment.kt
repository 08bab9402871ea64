/*
 * Builds a facility's header and the entry ticket types of one menu, then passes the chosen types
 * on to the conditions screen. onCreateView reads the arguments, binds the views and attaches
 * listeners and the observer, and then calls load. load fills the header and either shows the
 * unavailability alert or requests the types, optionally for one activity only. Each successful
 * result rebuilds the type list, the quantity map and one amount picker per type. Each picker
 * reports changes through onQuantityChanged, which keeps the map and the Continue button in step.
 * Continue reads the map in the order the server listed the types.
 */
package es.i2a.cronos.fragment

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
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
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Activity
import es.i2a.cronos.model.EntryTicketType
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Profile
import es.i2a.cronos.modules.EntryTicketTypeAmountPickerView
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.I2AAPI
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.EntryBonusSeasonTicketsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.Locale

/**
 * Entry point of facility menu type 4. Lists the entry ticket types of the menu, each with an
 * amount picker, and hands the types with a positive quantity on to
 * EntryTicketConditionsFragment, which picks their dates and locks the cart.
 */
class EntryTicketFragment : BaseFragment(), EntryTicketTypeAmountPickerView.OnEntryTicketTypeAmountPickerListener {
    /**
     * It is used both for the types request and for the normative URL, and an empty string is sent
     * when it is null.
     */
    private var menu_code: String? = null

    /**
     * load dereferences this with !!, so the fragment requires a facility argument.
     */
    private var facility: Facility? = null

    private var selectedActivity: Activity? = null

    /**
     * It stays null only when the fragment has no arguments at all, since getBoolean returns false
     * for a missing key.
     */
    private var backToHome: Boolean? = null

    // Common UI components - facility.
    private lateinit var facilityImageView: ImageView
    private lateinit var moreInformationImageButton: ImageButton
    private lateinit var facilityNameTextView: TextView
    private lateinit var facilityAddressTextView: TextView
    private lateinit var seeLocationLinearLayout: LinearLayout
    private lateinit var alertDangerContainerLinearLayout: LinearLayout
    private lateinit var alertDangerTextView: TextView
    private lateinit var normativeLinearLayout: LinearLayout
    private lateinit var profilesHorizontalScrollView: HorizontalScrollView
    private lateinit var profilesLinearLayout: LinearLayout

    private lateinit var entryTicketTypesLinearLayout: LinearLayout
    private lateinit var continueButton: Button

    // Other.
    private var progressDialog: ProgressDialog? = null

    /**
     * The lazy delegate delays requireActivity until the first use after attachment; the ViewModel
     * is scoped to this fragment.
     */
    private val entryBonusSeasonTicketsViewModel by lazy {
        val application = requireActivity().application
        ViewModelProvider(this, ViewModelFactory(application))[EntryBonusSeasonTicketsViewModel::class.java]
    }

    /**
     * load resets this on every run, and the profile strip's callback sets it.
     */
    private var selectedProfile: Profile? = null

    // The types as the server listed them, and the quantity picked for each code; a quantity of
    // zero is kept as null, as ReservationEventRatesFragment does with its rates.
    private var entryTicketTypes: List<EntryTicketType>? = null
    /**
     * The map is keyed by entry_ticket_type_code, so two types sharing a code share one quantity.
     * It stays null until the first successful load, and onQuantityChanged changes nothing before
     * then.
     */
    private var entryTicketTypesQuantityHashMap: HashMap<String, Int?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val controlView = inflater.inflate(R.layout.cronos__fragment_entry_ticket, container, false) as ViewGroup

        // Common UI components - facility.
        facilityImageView = controlView.findViewById(R.id.cronos__facility_image_view)
        // Back either finishes the activity or steps back within it, depending on backToHome.
        val backImageButton = controlView.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        moreInformationImageButton = controlView.findViewById(R.id.cronos__more_information_image_button)
        facilityNameTextView = controlView.findViewById(R.id.cronos__facility_name_text_view)
        facilityAddressTextView = controlView.findViewById(R.id.cronos__facility_address_text_view)
        seeLocationLinearLayout = controlView.findViewById(R.id.cronos__see_location_linear_layout)
        alertDangerContainerLinearLayout = controlView.findViewById(R.id.cronos__alert_danger_container_linear_layout)
        alertDangerTextView = controlView.findViewById(R.id.cronos__alert_danger_text_view)
        normativeLinearLayout = controlView.findViewById(R.id.cronos__normative_linear_layout)
        profilesHorizontalScrollView = controlView.findViewById(R.id.cronos__profiles_horizontal_scroll_view)
        profilesLinearLayout = controlView.findViewById(R.id.cronos__profiles_linear_layout)

        entryTicketTypesLinearLayout = controlView.findViewById(R.id.cronos__entry_ticket_types_linear_layout)
        continueButton = controlView.findViewById(R.id.cronos__continue_button)
        // Continue starts dimmed and disabled; onQuantityChanged enables it once any type has a
        // positive quantity.
        continueButton.alpha = 0.5f
        continueButton.isEnabled = false

        // Parameters.
        arguments?.let {
            // A missing menu_code is sent as an empty string in later requests.
            menu_code = it.getString("menu_code")
            facility = it.getParcelable<Facility>("facility")
            // Only FacilitiesFragment passes an activity; from the facility's own menu it is null
            // and the types of the whole menu are listed.
            selectedActivity = it.getParcelable<Activity>("activity")

            backToHome = it.getBoolean("backToHome")
        }

        // Attach listeners.
        backImageButton.setOnClickListener {
            // Going back to home finishes the whole activity; otherwise the activity's own back
            // step is used.
            if (backToHome == true) {
                (context as BaseActivity?)?.finish()
            } else {
                (context as BaseActivity?)?.back()
            }
        }

        // Hidden until load() finds a web address for the facility.
        moreInformationImageButton.visibility = View.GONE
        if (moreInformationImageButton.hasOnClickListeners()) {
            moreInformationImageButton.setOnClickListener(null)
        }

        // The facility's web address is opened in whatever app handles ACTION_VIEW; the button is
        // visible only when load finds a non-empty web address.
        moreInformationImageButton.setOnClickListener {
            requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facility!!.web)))
        }

        // Hidden until load() finds a location for the facility.
        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }

        // The map screen is added over this one with a back stack entry, so this screen and its
        // picked quantities stay underneath.
        seeLocationLinearLayout.setOnClickListener {
            val locationBundle = Bundle()
            locationBundle.putString("name", facility!!.name)
            locationBundle.putString("address", facility!!.address)
            locationBundle.putParcelable("location", facility!!.location)

            val locationFragment = LocationFragment()
            locationFragment.arguments = locationBundle

            this.requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, locationFragment, locationFragment.javaClass.simpleName)
                .addToBackStack(null)
                .commit()
        }

        if (normativeLinearLayout.hasOnClickListeners()) {
            normativeLinearLayout.setOnClickListener(null)
        }

        // The normative page URL is built from the server, the menu, the facility code and the
        // session token, with empty strings for missing codes.
        normativeLinearLayout.setOnClickListener {
            val normativeBundle = Bundle()
            normativeBundle.putString("navigationTitle", resources.getString(R.string.cronos__normative))
            normativeBundle.putString(
                "url",
                I2AAPI.getNormativeUrl(
                    AppData.getRequestServer(),
                    menu_code ?: "",
                    facility?.code ?: "",
                    AppData.getSessionToken(requireContext()),
                ),
            )

            val normativeFragment = NormativeFragment()
            normativeFragment.arguments = normativeBundle

            this.requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, normativeFragment, normativeFragment.javaClass.simpleName)
                .addToBackStack(null)
                .commit()
        }

        continueButton.setOnClickListener {
            // Only the types with a positive quantity go on, in the order the server listed them,
            // with their quantities at the same index.
            val selectedEntryTicketTypes = ArrayList<EntryTicketType>()
            val selectedEntryTicketTypesQuantity = ArrayList<Int>()
            // For example, types A, B and C with A at 2, B at null and C at 1 give the types [A,
            // C] with the quantities [2, 1].
            for (entryTicketType in entryTicketTypes ?: listOf()) {
                val quantity = entryTicketTypesQuantityHashMap?.get(entryTicketType.entry_ticket_type_code)
                if (quantity != null && quantity > 0) {
                    selectedEntryTicketTypes.add(entryTicketType)
                    selectedEntryTicketTypesQuantity.add(quantity)
                }
            }

            // The button is already disabled when nothing is picked, so this only guards against a
            // click with no quantities.
            if (selectedEntryTicketTypes.isEmpty()) {
                return@setOnClickListener
            }

            val entryTicketConditionsBundle = Bundle()
            entryTicketConditionsBundle.putString("menu_code", menu_code)
            entryTicketConditionsBundle.putParcelable("facility", facility)
            // selectedProfile is null when the account has no authorized profiles; the
            // conditions screen then uses the account's own profile.
            entryTicketConditionsBundle.putParcelable("profile", selectedProfile)
            entryTicketConditionsBundle.putParcelableArrayList("entry_ticket_types", selectedEntryTicketTypes)
            entryTicketConditionsBundle.putIntegerArrayList("entry_ticket_types_quantity", selectedEntryTicketTypesQuantity)

            val entryTicketConditionsFragment = EntryTicketConditionsFragment()
            entryTicketConditionsFragment.arguments = entryTicketConditionsBundle

            // replace rather than add, as WalletRechargeFragment does with its conditions, so
            // this screen is rebuilt when the user comes back.
            this.requireActivity().supportFragmentManager
                .beginTransaction()
                .replace(R.id.cronos__content_frame_layout, entryTicketConditionsFragment, entryTicketConditionsFragment.javaClass.simpleName)
                .addToBackStack(null)
                .commit()
        }

        // Created once per fragment instance and reused when the view is recreated.
        if (progressDialog == null) {
            // The dialog is shown while the types load and dismissed when any other status
            // arrives.
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Observers are attached before load() so the first result is not missed.
        setupViewModel()

        load()

        return controlView
    }

    private fun setupViewModel() {
        // A LOADING status returns early and leaves the dialog up. Every other status goes through
        // the inner try, whose finally dismisses the dialog even if building the pickers throws.
        // The outer catch then shows the generic error.
        entryBonusSeasonTicketsViewModel.getEntryTicketTypesLiveData.observe(viewLifecycleOwner) {
            try {
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                        return@observe
                    }
                    else -> try {
                        when (it.status) {
                            Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            // A network error shows a fixed text, while a backend error shows the
                            // server's own message.
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->
                            }.show()
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), it.error?.message, false) { _, _ ->
                            }.show()
                            Status.SUCCESS -> {
                                // The pickers and the quantities are rebuilt on each success, so
                                // counts from an earlier load never carry over.
                                entryTicketTypes = it.data ?: listOf()
                                entryTicketTypesQuantityHashMap = HashMap()
                                entryTicketTypesLinearLayout.removeAllViews()

                                continueButton.alpha = 0.5f
                                continueButton.isEnabled = false

                                // The pickers are added in the server's order, which is also the
                                // order Continue uses.
                                for (entryTicketType in entryTicketTypes!!) {
                                    val entryTicketTypeAmountPickerView = EntryTicketTypeAmountPickerView(requireContext(), null)
                                    entryTicketTypeAmountPickerView.setOnEntryTicketTypeListener(this)
                                    // Reports the starting quantity of 0, so every type is in the
                                    // map before any click.
                                    entryTicketTypeAmountPickerView.init(entryTicketType, true)
                                    entryTicketTypesLinearLayout.addView(entryTicketTypeAmountPickerView)
                                }
                            }
                            else -> { }
                        }
                    } finally {
                        progressDialog?.dismiss()
                    }
                }
            } catch (exception: Exception) {
                // Any exception, including one from the error toasts, ends up as the generic
                // error.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * A quantity of zero is stored as null. Continue is enabled while any type has a positive
     * quantity, and disabled otherwise.
     */
    override fun onQuantityChanged(entryTicketType: EntryTicketType?, quantity: Int) {
        // A picker that reports no type is ignored.
        if (entryTicketType == null) {
            return
        }

        // For example, lowering a type from 1 to 0 stores null for its code, which is then skipped
        // both here and by Continue.
        entryTicketTypesQuantityHashMap?.set(entryTicketType.entry_ticket_type_code, if (quantity == 0) null else quantity)

        // For example, the map {A: null, B: 3} enables the button, while {A: null, B: null}
        // disables it.
        val anyQuantity = entryTicketTypesQuantityHashMap?.values?.any { it != null && it > 0 } == true
        continueButton.alpha = if (anyQuantity) 1.0f else 0.5f
        continueButton.isEnabled = anyQuantity
    }

    @SuppressLint("SetTextI18n")
    private fun load() {
        // A profile picked during an earlier load is cleared, and the strip sets a new one.
        selectedProfile = null

        // The old pickers are cleared at once, before the new types arrive, so stale rows are
        // never shown.
        entryTicketTypesLinearLayout.removeAllViews()

        // The logo is cached in memory and on disk and decoded as RGB_565, which uses two bytes
        // per pixel instead of four.
        val options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .build()

        try {
            // The logo is loaded as base64 JPEG data through the loader's base64 scheme, and any
            // failure leaves the image view as reset.
            ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64,${facility?.logo}", facilityImageView, options)
        }
        catch (exception: Exception) {
            /* Nothing! */
        }

        facilityNameTextView.text = facility?.name
        facilityAddressTextView.text = facility?.address

        // Requires facility to have been passed in the arguments; without it this throws.
        if (facility!!.location != null) {
            seeLocationLinearLayout.visibility = View.VISIBLE
        }

        // The web button is shown only for a non-empty web address, which is what its click
        // handler needs.
        if (!Utils.stringIsNullOrEmpty(facility!!.web)) {
            moreInformationImageButton.visibility = View.VISIBLE
        }

        // Only an explicit false hides the content; a null available is treated as open.
        if (facility?.available == false) {
            // The alert shows the facility's availability text, and all booking content is hidden.
            alertDangerContainerLinearLayout.visibility = View.VISIBLE
            alertDangerTextView.text = facility?.availability

            normativeLinearLayout.visibility = View.GONE

            profilesHorizontalScrollView.visibility = View.GONE

            entryTicketTypesLinearLayout.visibility = View.GONE

            continueButton.visibility = View.GONE
        }
        else {
            alertDangerContainerLinearLayout.visibility = View.GONE

            normativeLinearLayout.visibility = View.VISIBLE

            // The account stored in AppData decides whether profiles can be chosen.
            val account = AppData.getAccount(context)

            // The profile strip is shown only when there is at least one authorized profile
            // besides the account's own.
            if (account != null && account.authorized_profiles != null && account.authorized_profiles!!.isNotEmpty()) {
                // The strip reports the chosen profile through this callback, which stores it for
                // Continue.
                loadAuthorizedProfiles(profilesLinearLayout, account, 0) { selectedProfile = it }

                profilesHorizontalScrollView.visibility = View.VISIBLE
            }
            else {
                profilesHorizontalScrollView.visibility = View.GONE
            }

            entryTicketTypesLinearLayout.visibility = View.VISIBLE

            continueButton.visibility = View.VISIBLE

            // With an activity the types of that activity only are asked for; the result arrives
            // through the observer set up in setupViewModel.
            if (!Utils.stringIsNullOrEmpty(selectedActivity?.activity_code)) {
                // This call sends the activity code to narrow the types to that activity.
                entryBonusSeasonTicketsViewModel.getEntryTicketTypes(
                    AppData.getRequestServer(),
                    facility?.code ?: "",
                    menu_code ?: "",
                    selectedActivity?.activity_code,
                    AppData.getSessionToken(requireContext())
                )
            } else {
                // Without an activity code, the overload without an activity asks for all the
                // types of the menu.
                entryBonusSeasonTicketsViewModel.getEntryTicketTypes(
                    AppData.getRequestServer(),
                    facility?.code ?: "",
                    menu_code ?: "",
                    AppData.getSessionToken(requireContext())
                )
            }
        }
    }
}
