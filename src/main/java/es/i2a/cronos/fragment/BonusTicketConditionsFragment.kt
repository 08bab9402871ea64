/*
 * Shows a facility, a chosen profile and the date conditions of a bonus ticket type, and turns the
 * user's choice into a cart lock request. onCreateView reads the arguments, fills the views and
 * works out the start, ending and redemption dates from the ticket type's validity and redemption
 * codes. Tapping a date container goes through onClick to one of three calendar launchers,
 * registered in init, whose callbacks write the picked date back into the matching field and
 * label. The continue button builds a Cart with one CartItem and posts it through LockViewModel.
 * setupViewModel turns the response into a progress dialog, a toast or navigation to the cart
 * summary.
 */
package es.i2a.cronos.fragment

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
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.CalendarPickerActivity
import es.i2a.cronos.activity.CartSummaryActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.BonusTicketType
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.LockViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.text.ParseException
import java.util.Date

class BonusTicketConditionsFragment : BaseFragment() {
    private lateinit var moreInformationImageButton: ImageButton
    private lateinit var seeLocationLinearLayout: LinearLayout

    /**
     * Filled only from the fragment arguments in onCreateView; a missing key leaves the field
     * null.
     */
    private var facility: Facility? = null
    private var profile: Profile? = null
    private var bonusTicketType: BonusTicketType? = null

    private lateinit var startDateTextView: TextView
    /**
     * Each date field is what gets serialized into the CartItem on continue; a picker callback can
     * overwrite it, and null means no date is sent.
     */
    private var startDate: Date? = null
    private lateinit var endingDateTextView: TextView
    private var endingDate: Date? = null
    private lateinit var redemptionDateTextView: TextView
    private var redemptionDate: Date? = null

    /**
     * Assigned in onCreateView, so it must not be touched before the view exists.
     */
    lateinit var continueButton: Button

    /**
     * Created once per fragment instance and reused across view recreations; being non-cancelable,
     * the user cannot dismiss it while a request runs.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Sent as the menu argument of the lock request, or an empty string when no menu_code argument
     * was passed.
     */
    private var menu_code: String? = null

    /**
     * Scoped to this fragment, so the LiveData and any request in flight belong to this screen
     * only.
     */
    private val lockViewModel: LockViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(requireActivity().application)
        )[LockViewModel::class.java]
    }

    private lateinit var calendarPickerActivityLauncherForStartDate: ActivityResultLauncher<Intent>
    private lateinit var calendarPickerActivityLauncherForEndingDate: ActivityResultLauncher<Intent>
    private lateinit var calendarPickerActivityLauncherForRedemptionDate: ActivityResultLauncher<Intent>

    /**
     * Activity result launchers must be registered before the fragment is created, which is why
     * all three are set up in the initializer rather than in onCreateView.
     */
    init {
        calendarPickerActivityLauncherForStartDate =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == CalendarPickerFragment.RESULT_CODE_OK) {
                    val data: Intent? = result.data
                    val bundle = data?.extras

                    try {
                        // If the result has no extras or no "date" key, startDate becomes null; if
                        // parsing throws, the assignment is skipped and the previous startDate is
                        // kept.
                        startDate = bundle?.getString("date")?.let {
                            Utils.getDateFromSerializedString(it)
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    // The label falls back to the current date when startDate ended up null, so it
                    // can show a date that will not be sent on continue.
                    startDateTextView.text =
                        context?.let { Utils.getFullDate(it, startDate ?: Date()) }
                }
            }
        calendarPickerActivityLauncherForEndingDate =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == CalendarPickerFragment.RESULT_CODE_OK) {
                    val data: Intent? = result.data
                    val bundle = data?.extras

                    try {
                        // Same handling as the start date: a missing "date" clears endingDate, and
                        // a parse failure keeps the old value.
                        endingDate = bundle?.getString("date")?.let {
                            Utils.getDateFromSerializedString(it)
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    endingDateTextView.text =
                        context?.let { Utils.getFullDate(it, endingDate ?: Date()) }
                }
            }
        calendarPickerActivityLauncherForRedemptionDate =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == CalendarPickerFragment.RESULT_CODE_OK) {
                    val data: Intent? = result.data
                    val bundle = data?.extras

                    try {
                        // Same handling as the start date, applied to the redemption date.
                        redemptionDate = bundle?.getString("date")?.let {
                            Utils.getDateFromSerializedString(it)
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    redemptionDateTextView.text =
                        context?.let { Utils.getFullDate(it, redemptionDate ?: Date()) }
                }
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching, as the fragment host attaches the returned view itself.
        val view = inflater.inflate(R.layout.cronos__fragment_bonus_ticket_conditions, container, false) as ViewGroup

        val facilityImageView = view.findViewById<ImageView>(R.id.cronos__facility_image_view)
        val toolbarBackImageButton =
            view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        moreInformationImageButton =
            view.findViewById(R.id.cronos__more_information_image_button)
        val facilityNameTextView = view.findViewById<TextView>(R.id.cronos__facility_name_text_view)
        val facilityAddressTextView =
            view.findViewById<TextView>(R.id.cronos__facility_address_text_view)
        seeLocationLinearLayout = view.findViewById(R.id.cronos__see_location_linear_layout)

        val profileLinearLayout =
            view.findViewById<LinearLayout>(R.id.cronos__profile_linear_layout)
        val avatarShapeableImageView =
            view.findViewById<ShapeableImageView>(R.id.cronos__avatar_shapeable_image_view)
        val initialsTextView = view.findViewById<TextView>(R.id.cronos__initials_text_view)
        val fullNameTextView = view.findViewById<TextView>(R.id.cronos__full_name_text_view)

        val bonusTicketTypeNameTextView =
            view.findViewById<TextView>(R.id.cronos__bonus_ticket_type_name_text_view)
        val startDateContainerRelativeLayout =
            view.findViewById<RelativeLayout>(R.id.cronos__start_date_container_relative_layout)
        startDateTextView = view.findViewById(R.id.cronos__start_date_text_view)
        val endingDateTitleTextView =
            view.findViewById<TextView>(R.id.cronos__ending_date_title_text_view)
        val endingDateContainerRelativeLayout =
            view.findViewById<RelativeLayout>(R.id.cronos__ending_date_container_relative_layout)
        endingDateTextView = view.findViewById(R.id.cronos__ending_date_text_view)
        val redemptionDateLinearLayout =
            view.findViewById<LinearLayout>(R.id.cronos__redemption_date_linear_layout)
        val redemptionDateContainerRelativeLayout =
            view.findViewById<RelativeLayout>(R.id.cronos__redemption_date_container_relative_layout)
        redemptionDateTextView =
            view.findViewById(R.id.cronos__redemption_date_text_view)

        continueButton = view.findViewById(R.id.cronos__continue_button)

        // First of all we take the parameters passed to the fragment
        arguments?.also {
            menu_code = it.getString("menu_code")
            facility = it.getParcelable("facility")
            profile = it.getParcelable("profile")
            bonusTicketType = it.getParcelable("bonus_ticket_type")
        }

        // The null check keeps a single dialog when the view is rebuilt, because the dialog lives
        // in a field and not in the view.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context).apply {
                this.setMessage(getString(R.string.cronos__wait))
                this.setCancelable(false)
            }
        }

        toolbarBackImageButton.setOnClickListener {
            val baseActivity = context as BaseActivity?

            baseActivity?.back()
        }

        // Hidden by default and shown further down only when the facility has a non-empty web
        // value, so the click handler's facility!! is reached only in that case.
        moreInformationImageButton.visibility = View.GONE
        if (moreInformationImageButton.hasOnClickListeners()) {
            moreInformationImageButton.setOnClickListener(null)
        }
        moreInformationImageButton.setOnClickListener {
            requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facility!!.web)))
        }
        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }
        // LocationFragment is added on top of this one, not replacing it, and put on the back
        // stack, so going back returns to these conditions with their state intact.
        seeLocationLinearLayout.setOnClickListener {
            val bundle = Bundle().apply {
                this.putString("name", facility!!.name)
                this.putString("address", facility!!.address)
                this.putParcelable("location", facility!!.location)
            }
            val fragment = LocationFragment().apply {
                this.arguments = bundle
            }
            requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.cronos__content_frame_layout, fragment, "LocationFragment")
                .addToBackStack(null).commit()
        }

        // The fragment itself is the listener, and onClick picks the calendar launcher by view id.
        startDateContainerRelativeLayout.setOnClickListener(this)
        endingDateContainerRelativeLayout.setOnClickListener(this)
        redemptionDateContainerRelativeLayout.setOnClickListener(this)

        //region Facility
        val options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .build()
        try {
            ImageLoader.getInstance()
                .displayImage(
                    "base64://" + "data:image/jpeg;base64," + facility?.logo,
                    facilityImageView,
                    options
                )
        } catch (ignored: Exception) {

        }

        facilityNameTextView.text = facility?.name
        facilityAddressTextView.text = facility?.address

        // A facility argument is required: facility!! throws here if it was not passed.
        if (facility!!.location != null) {
            seeLocationLinearLayout.visibility = View.VISIBLE
        }

        if (!Utils.stringIsNullOrEmpty(facility!!.web)) {
            moreInformationImageButton.visibility = View.VISIBLE
        }
        //endregion

        //region Profile
        if (AppData.getAccount(context) != null && profile != null) {
            // The avatar is a Base64 string
            if (profile!!.avatar != null) {
                // The avatar is loaded only when it is present; otherwise the else branch shows
                // the initials bubble instead.
                try {
                    ImageLoader.getInstance()
                        .displayImage(
                            "base64://" + "data:image/jpeg;base64," + profile?.avatar,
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

                avatarShapeableImageView.visibility = View.VISIBLE
                initialsTextView.visibility = View.GONE
            } else {
                // Takes the uppercased first letter of each name, e.g. "ana" and "ruiz" give "AR";
                // an empty name makes substring throw, and a null one appends the text "null".
                initialsTextView.text = StringBuilder()
                    .append(profile?.person_firstname?.substring(0, 1)?.uppercase())
                    .append(profile?.person_lastname?.substring(0, 1)?.uppercase())
                    .toString()
                (initialsTextView.background as GradientDrawable).setColor(
                    Color.parseColor(
                        profile?.avatar_color
                    )
                )

                avatarShapeableImageView.visibility = View.GONE
                initialsTextView.visibility = View.VISIBLE
            }
            fullNameTextView.text = String.format(
                "%1\$s %2\$s",
                profile?.person_firstname,
                profile?.person_lastname
            )

            // The profile row appears only when an account is stored and a profile argument was
            // passed; otherwise it keeps its layout visibility.
            profileLinearLayout.visibility = View.VISIBLE
        }
        //endregion

        bonusTicketTypeNameTextView.text = bonusTicketType?.bonus_ticket_type_name

        // A missing start_date is passed as an empty string; if parsing throws, startDate stays
        // null and the label below stays empty.
        try {
            startDate =
                Utils.getDateFromSerializedString(bonusTicketType?.start_date ?: "")
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // The start date is always read-only here. This must come after setOnClickListener, which
        // makes a view clickable again.
        startDateContainerRelativeLayout.alpha = 0.5f
        startDateContainerRelativeLayout.isClickable = false
        startDateTextView.text = context?.let { it1 -> startDate?.let { Utils.getFullDate(it1, it) } }

        // Validity 1 means an open-ended ticket: the label reads undefined, no ending date is
        // sent, and the picker is disabled.
        when (bonusTicketType?.validity) {
            1.toByte() -> {
                endingDateTitleTextView.text =
                    requireActivity().resources.getString(R.string.cronos__datatype_datetime_ending)
                endingDateTextView.text =
                    requireActivity().resources.getString(R.string.cronos__cart_item_bonus_ticket_ending_date_undefined);

                endingDate = null

                endingDateContainerRelativeLayout.alpha = 0.5f
                endingDateContainerRelativeLayout.isClickable = false
            }

            // For validity 2 and 3, a fixed ending_date from the type is shown read-only; with
            // none, it defaults to today and stays editable. Any other validity value leaves
            // endingDate null and the container clickable.
            2.toByte(),
            3.toByte() -> {

                if (bonusTicketType?.ending_date != null) {
                    try {
                        endingDate =
                            Utils.getDateFromSerializedString(bonusTicketType?.ending_date!!)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }

                    endingDateContainerRelativeLayout.alpha = 0.5f
                    endingDateContainerRelativeLayout.isClickable = false
                } else {
                    endingDate = Date()
                }

                endingDateTextView.text = context?.let { it1 -> endingDate?.let { Utils.getFullDate(it1, it) } }
            }
        }

        // Redemption 1 hides the redemption row, and 2 leaves it visible. redemptionDate is still
        // computed below and sent either way.
        when (bonusTicketType?.redemption) {
            1.toByte() -> {
                redemptionDateLinearLayout.visibility = View.GONE
            }

            2.toByte() -> {

            }
        }

        // A fixed redemption date is shown read-only; otherwise it starts at today and can be
        // picked.
        if (bonusTicketType?.redemption_date != null) {
            try {
                redemptionDate = Utils.getDateFromSerializedString(bonusTicketType?.redemption_date!!)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            redemptionDateContainerRelativeLayout.alpha = 0.5f
            redemptionDateContainerRelativeLayout.isClickable = false
        } else {
            redemptionDate = Date()
        }

        redemptionDateTextView.text =
            context?.let { it1 -> redemptionDate?.let { Utils.getFullDate(it1, it) } }

        // Each tap builds a new Cart for the current facility and the stored cart code, so
        // repeated taps send repeated lock requests.
        continueButton.setOnClickListener {
            val cart = Cart().also {
                it.facility_code = facility?.code
                it.cart_code = AppData.cart_code
            }
            // Uses the passed profile's session token when there is one, else the account
            // profile's token; with no stored account the item gets a null token.
            val session_token =
                AppData.getAccount(context)?.let { account ->
                    if (profile != null) profile?.session_token else account.profile?.session_token
                }

            val cartItem = CartItem().apply {
                this.session_token = session_token
                this.bonus_ticket_type_code = bonusTicketType?.bonus_ticket_type_code
                this.bonus_ticket_start_date = startDate?.let { Utils.getSerializedStringFromDate(it) }
                // Dates are serialized only when set, so an open-ended ticket sends a null ending
                // date.
                this.bonus_ticket_ending_date = if (endingDate != null) Utils.getSerializedStringFromDate(
                    endingDate!!
                ) else null
                this.bonus_ticket_redemption_date = if (redemptionDate != null) Utils.getSerializedStringFromDate(
                    redemptionDate!!
                ) else null
            }
            // The item is added only if Cart already has an items list; with a null list the
            // request is posted with no items.
            cart.items?.add(cartItem)
            // Missing facility or menu codes are sent as empty strings rather than blocking the
            // request.
            lockViewModel.postCartLockBonusTicket(
                AppData.requestServer,
                facility?.code ?: "",
                menu_code ?: "",
                AppData.getSessionToken(requireContext()),
                cart
            )
        }

        // Called after the views exist because the observer uses viewLifecycleOwner, which is only
        // available once the view is created.
        setupViewModel()

        return view
    }

    private fun setupViewModel() {
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed and
        // is added again if the view is rebuilt.
        lockViewModel.postCartLockBonusTicketLiveData.observe(viewLifecycleOwner) { wrapper ->
            try {
                when (wrapper.status) {
                    // LOADING only shows the dialog; every other status goes through the inner
                    // try, whose finally block always dismisses it, even if a handler throws.
                    Status.LOADING -> progressDialog?.show()
                    else -> try {
                        when (wrapper.status) {
                            Status.SUCCESS -> {
                                // Records the cart code returned by the server and its item count
                                // (0 when absent), so later screens can show the cart size.
                                AppData.setCartInfoOrIncrementCartItems(
                                    facility?.code,
                                    wrapper.data?.cart_code ?: "",
                                    wrapper.data?.items?.size ?: 0,
                                    requireActivity().applicationContext
                                )
                                // The host activity is finished after starting the summary, so
                                // back from the summary does not return to this flow.
                                val intent = Intent(context, CartSummaryActivity::class.java)
                                startActivity(intent)
                                val baseActivity = context as BaseActivity?

                                baseActivity?.finish()
                            }
                            // The backend's own message is shown; a network failure or an unknown
                            // status gets a fixed string resource instead.
                            Status.BACKEND_ERROR ->
                                Utils.toast(
                                    requireActivity(),
                                    wrapper.error?.message,
                                    false
                                ) { _, _ -> }.show()
                            Status.NETWORK_ERROR ->
                                Utils.toast(
                                    requireActivity(),
                                    getString(R.string.cronos__error_020),
                                    false
                                ) { _, _ -> }.show()
                            Status.UNKNOWN_ERROR ->
                                Toast.makeText(
                                    context,
                                    getString(R.string.cronos__error_027),
                                    Toast.LENGTH_LONG
                                ).show()
                            else -> {}
                        }
                    } finally {
                        progressDialog?.dismiss()
                    }
                }
            } catch (e: Exception) {
                // Any exception from the handlers, including requireActivity on a detached
                // fragment, ends here as a generic error toast instead of a crash.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * Each date container opens the calendar picker seeded with its current date, or today when
     * unset; the chosen value comes back through the matching launcher from init.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.cronos__start_date_container_relative_layout ->
                calendarPickerActivityLauncherForStartDate.launch(
                    Intent(
                        context,
                        CalendarPickerActivity::class.java
                    ).apply {
                        val bundle =
                            Bundle().apply {
                                // The seed date is serialized with the same Utils format that the
                                // result callback parses back.
                                putString(
                                    "date",
                                    Utils.getSerializedStringFromDate(startDate ?: Date())
                                )
                            }
                        putExtras(bundle)
                    })
            R.id.cronos__ending_date_container_relative_layout ->
                calendarPickerActivityLauncherForEndingDate.launch(
                    Intent(
                        context,
                        CalendarPickerActivity::class.java
                    ).apply {
                        val bundle =
                            Bundle().apply {
                                // Seeds the picker with the ending date, or today for open-ended
                                // or unset tickets.
                                putString(
                                    "date",
                                    Utils.getSerializedStringFromDate(endingDate ?: Date())
                                )
                            }
                        putExtras(bundle)
                    })
            R.id.cronos__redemption_date_container_relative_layout ->
                calendarPickerActivityLauncherForRedemptionDate.launch(
                    Intent(
                        context,
                        CalendarPickerActivity::class.java
                    ).apply {
                        val bundle =
                            Bundle().apply {
                                // Seeds the picker with the redemption date, or today if it is
                                // unset.
                                putString(
                                    "date",
                                    Utils.getSerializedStringFromDate(redemptionDate ?: Date())
                                )
                            }
                        putExtras(bundle)
                    })
            else -> super.onClick(v)
        }
    }
}
