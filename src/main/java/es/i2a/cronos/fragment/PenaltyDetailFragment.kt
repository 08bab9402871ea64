/*
 * Loads one penalty for the profile passed in the fragment arguments and shows it on a detail
 * screen. onCreateView binds the views, fills the profile header, prepares a progress dialog and
 * registers the LiveData observer, and only then asks PersonViewModel for the penalty. The
 * observer shows the dialog while loading. On any other status it either fills the penalty views,
 * builds a single spoken description and renders the related cart item through loadCartItem, or
 * shows an error, and then dismisses the dialog. The lateinit views are shared by these steps, so
 * they must be bound before the observer runs.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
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
import es.i2a.cronos.adapter.ReservationAdapter
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.Penalty
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.PersonViewModel
import es.i2a.cronos.viewModel.ViewModelFactory
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Expects optional arguments "penalty_code" (a String) and "profile" (a Parcelable Profile); if a
 * key is missing, the matching field stays null.
 */
class PenaltyDetailFragment : BaseFragment() {
    /**
     * Read from the arguments on each onCreateView. When it is null, the header is left as the
     * layout defines it, and a null session token goes to the request.
     */
    private var profile: Profile? = null

    /**
     * Assigned only in onCreateView; the observer writes to them, so it must never run before they
     * are bound, which registering it with viewLifecycleOwner after binding ensures.
     */
    private lateinit var penaltyTypeNameTextView: TextView
    private lateinit var penaltyLinearLayout: LinearLayout
    private lateinit var penaltyWarningTextView: TextView
    private lateinit var penaltyCanceledTextView: TextView
    private lateinit var startDateTextView: TextView
    private lateinit var startDayTextView: TextView
    private lateinit var startHourTextView: TextView
    private lateinit var endingDayTextView: TextView
    private lateinit var endingDateTextView: TextView
    private lateinit var endingHourTextView: TextView
    private lateinit var reservationLimitTextView: TextView
    /**
     * These nullable views are written with safe calls, except cartItemLinearLayout, which
     * loadCartItem dereferences with !! when a cart item is present.
     */
    private var reservationLimitTitleTextView: TextView? = null
    private var reservationLimitMinutesTextView: TextView? = null
    private var cartItemLinearLayout: LinearLayout? = null

    /**
     * Sent as the penalty identifier; a null value is replaced by an empty string at the request.
     */
    private var penalty_code: String? = null

    private var progressDialog: ProgressDialog? = null

    /**
     * Created on first access in setupViewModel, when the fragment is attached; requireActivity
     * would throw otherwise. Being scoped to the fragment, the same instance and its LiveData
     * survive view recreation.
     */
    private val personViewModel: PersonViewModel by lazy {
        val app = requireActivity().application
        val factory = ViewModelFactory(app)
        ViewModelProvider(this, factory).get(PersonViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.cronos__fragment_penalty_detail, container, false) as ViewGroup
        val backImageButton = root.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val profileLinearLayout = root.findViewById<LinearLayout>(R.id.cronos__profile_linear_layout)
        val avatarShapeableImageView = root.findViewById<ShapeableImageView>(R.id.cronos__avatar_shapeable_image_view)
        val initialsTextView = root.findViewById<TextView>(R.id.cronos__initials_text_view)
        val fullNameTextView = root.findViewById<TextView>(R.id.cronos__full_name_text_view)
        penaltyLinearLayout = root.findViewById(R.id.cronos__penalty_linear_layout)
        penaltyTypeNameTextView = root.findViewById(R.id.cronos__penalty_type_name_text_view)
        penaltyCanceledTextView = root.findViewById(R.id.cronos__penalty_canceled_text_view)
        reservationLimitTitleTextView = root.findViewById(R.id.cronos__reservation_limit_title_text_view)
        reservationLimitTextView = root.findViewById(R.id.cronos__reservation_limit_text_view)
        reservationLimitMinutesTextView = root.findViewById(R.id.cronos__reservation_limit_minutes_text_view)
        penaltyWarningTextView = root.findViewById(R.id.cronos__penalty_warning_text_view)
        startDayTextView = root.findViewById(R.id.cronos__start_day_text_view)
        startDateTextView = root.findViewById(R.id.cronos__start_date_text_view)
        startHourTextView = root.findViewById(R.id.cronos__start_hour_text_view)
        endingDayTextView = root.findViewById(R.id.cronos__ending_day_text_view)
        endingDateTextView = root.findViewById(R.id.cronos__ending_date_text_view)
        endingHourTextView = root.findViewById(R.id.cronos__ending_hour_text_view)
        cartItemLinearLayout = root.findViewById(R.id.cronos__cart_item_linear_layout)
        arguments?.let {
            penalty_code = it.getString("penalty_code")
            profile = it.getParcelable("profile")
        }
        // The host must be a BaseActivity, or the cast throws when the button is tapped; a null
        // context makes the tap do nothing.
        backImageButton.setOnClickListener {
            (context as BaseActivity?)?.back()
        }
        backImageButton.contentDescription = getString(R.string.cronos__action_back)
        profile?.let {
            if (it.avatar != null) {
                // Any failure while starting the image load is swallowed, and the avatar view is
                // still shown instead of the initials.
                try {
                    // The stored avatar is placed after a base64 JPEG data prefix. The options
                    // cache the result in memory and on disk, downsample by a whole-number factor
                    // and decode to RGB_565, which uses two bytes per pixel instead of four.
                    ImageLoader.getInstance().displayImage(
                        "base64://data:image/jpeg;base64,${profile?.avatar}",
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
                } catch (_: Exception) {}
                avatarShapeableImageView.visibility = View.VISIBLE
                initialsTextView.visibility = View.GONE
            } else {
                // Only reached when avatar is null, so initials come from the first character of
                // each name; an empty or null first or last name adds none, and avatar_color
                // must parse as a color string or parseColor throws.
                initialsTextView.text = "${
                    profile!!.person_firstname.orEmpty().take(1).uppercase(
                        Locale.getDefault()
                    )
                }${
                    profile!!.person_lastname.orEmpty().take(1).uppercase(
                        Locale.getDefault()
                    )
                }"
                (initialsTextView.background as GradientDrawable).setColor(Color.parseColor(profile!!.avatar_color))
                avatarShapeableImageView.visibility = View.GONE
                initialsTextView.visibility = View.VISIBLE
            }
            // Positional format arguments join first and last name with one space, so "Ana" and
            // "Ruiz" give "Ana Ruiz"; a null name is printed as the text "null".
            fullNameTextView.text = String.format("%1\$s %2\$s", profile!!.person_firstname, profile!!.person_lastname)
            profileLinearLayout.visibility = View.VISIBLE
        }
        // The dialog is built once per fragment instance and reused across view recreation; it is
        // not cancelable, so only the penalty observer can dismiss it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(getContext())
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }
        // The observer must be registered before the request starts so the loading status and the
        // response are not missed; they are tied to viewLifecycleOwner so a recreated view does
        // not receive stale callbacks twice.
        setupViewModel()
        // Sends the server, the code and the profile's session token, which may be null; the
        // result arrives only through the observer registered above.
        personViewModel.getPenalty(AppData.getRequestServer(), penalty_code ?: "", profile?.session_token)
        return root
    }

    /**
     * Each call adds another observer, so it is called once per view creation. LiveData hands a
     * new observer its latest value at once, so a result kept from an earlier view is drawn again
     * right away.
     */
    private fun setupViewModel() {
        personViewModel.getPenaltyLiveData.observe(viewLifecycleOwner) {
            try {
                // LOADING is kept out of the inner try so the finally block below dismisses the
                // dialog only for a final status.
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    else -> {
                        // The finally block closes the dialog even when drawing a success throws;
                        // that exception then reaches the outer catch, which shows the generic
                        // error.
                        try {
                            when (it.status) {
                                Status.SUCCESS -> {
                                    // A SUCCESS with null data throws here and ends in the generic
                                    // error toast.
                                    val penalty: Penalty = it.data!!
                                    penaltyTypeNameTextView.text =
                                        penalty.penalty_type.penalty_type_name
                                    // Collects the text a screen reader will speak for the whole
                                    // penalty. Pieces are concatenated as they come, some without
                                    // a separator, for example ", " plus the type name plus the
                                    // cancelled label.
                                    var textToDescribe =
                                        ", " + penalty.penalty_type.penalty_type_name
                                    // The cancelled label is shown or hidden on every success, so
                                    // a redelivered result never keeps a stale label.
                                    if (penalty.canceled) {
                                        penaltyCanceledTextView.visibility =
                                            View.VISIBLE
                                        penaltyCanceledTextView.setText(resources.getString(R.string.cronos__cart_item_cancelled))
                                        textToDescribe += resources.getString(R.string.cronos__cart_item_cancelled)
                                    } else {
                                        penaltyCanceledTextView.visibility =
                                            View.GONE
                                    }
                                    // The number and its minutes unit go into separate views,
                                    // while the description joins the limit title, the number and
                                    // the unit with spaces.
                                    reservationLimitTextView.text =
                                        penalty.reservation_limit.toString()
                                    reservationLimitMinutesTextView?.text =
                                        resources.getString(R.string.cronos__datatype_datetime_minutes)
                                    textToDescribe += resources.getString(R.string.cronos__penalty_reservation_limit) + " " +
                                            penalty.reservation_limit +
                                            " " +
                                            resources.getString(R.string.cronos__datatype_datetime_minutes)
                                    // A warning is labelled and coloured with the warning colour;
                                    // anything else gets the penalty label in the danger colour.
                                    // The label is added to the description in both cases.
                                    if (penalty.warning) {
                                        penaltyWarningTextView.text =
                                            resources.getString(R.string.cronos__penalty_warning)
                                        penaltyWarningTextView.setTextColor(
                                            ContextCompat.getColor(
                                                requireContext(),
                                                R.color.cronos__warning
                                            )
                                        )
                                        textToDescribe += resources.getString(R.string.cronos__penalty_warning)
                                    } else {
                                        penaltyWarningTextView.text =
                                            resources.getString(R.string.cronos__penalty)
                                        penaltyWarningTextView.setTextColor(
                                            ContextCompat.getColor(
                                                requireContext(),
                                                R.color.cronos__danger
                                            )
                                        )
                                        textToDescribe += resources.getString(R.string.cronos__penalty)
                                    }
                                    textToDescribe += ", " +
                                            resources.getString(R.string.cronos__datatype_datetime_start)
                                    // day of week name
                                    val dayFormat = SimpleDateFormat("EEEE")

                                    // date
                                    val dateFormat = SimpleDateFormat("dd MMM yyyy")
                                    // If the start date fails to parse, the day, date and hour
                                    // views keep their earlier text, and the description gets the
                                    // start label with no date after it.
                                    try {
                                        val startDate: Date =
                                            Utils.getDateFromSerializedString(
                                                penalty.start_date
                                            )
                                        startDayTextView.text = dayFormat.format(startDate)
                                        startDateTextView.text =
                                            dateFormat.format(startDate)
                                        // The hour is shown exactly as received, with no parsing
                                        // or reformatting.
                                        startHourTextView.text =
                                            penalty.start_hour

                                        textToDescribe += " " +
                                                dayFormat.format(startDate) + " " +
                                                dateFormat.format(startDate) + " " +
                                                penalty.start_hour

                                        val strDate = DateFormat.getDateInstance(
                                            DateFormat.SHORT
                                        ).format(startDate)
                                        println(strDate)
                                    } catch (e: ParseException) {
                                        e.printStackTrace()
                                    }
                                    // The ending label is appended whether or not the start date
                                    // parsed, and the end date is handled the same way in its own
                                    // try.
                                    textToDescribe += ", " +
                                            resources.getString(R.string.cronos__datatype_datetime_ending)
                                    try {
                                        val endDate: Date =
                                            Utils.getDateFromSerializedString(
                                                penalty.ending_date
                                            )
                                        endingDayTextView.text = dayFormat.format(endDate)
                                        endingDateTextView.text =
                                            dateFormat.format(endDate)
                                        endingHourTextView.text =
                                            penalty.ending_hour


                                        textToDescribe += " " +
                                                dayFormat.format(endDate) + " " +
                                                dateFormat.format(endDate) + " " +
                                                penalty.ending_hour

                                        val strDate = DateFormat.getDateInstance(
                                            DateFormat.SHORT
                                        ).format(endDate)
                                        println(strDate)
                                    } catch (e: ParseException) {
                                        e.printStackTrace()
                                    }
                                    // Set on the container so a screen reader can announce the
                                    // whole penalty as one item instead of field by field.
                                    penaltyLinearLayout.contentDescription =
                                        textToDescribe

                                    // load cart item
                                    loadCartItem(penalty.item)
                                }
                                // A network failure shows a fixed message through the app's own
                                // toast helper, whose callback does nothing.
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(
                                        requireActivity(),
                                        getString(R.string.cronos__error_020),
                                        false
                                    ) { _, _ ->

                                    }.show()
                                }
                                // Uses the same generic message as the outer catch.
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(
                                        context,
                                        getString(R.string.cronos__error_027),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                // Shows the backend's own error message, which may be null when
                                // the result carries no error.
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(
                                        requireActivity(),
                                        it.error?.message,
                                        false
                                    ) { _, _ ->

                                    }.show()
                                }
                                else -> {
                                }
                            }
                        } finally {
                            // Runs for every non-loading status, including the empty else branch,
                            // so the dialog opened on LOADING is always closed.
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (ex: java.lang.Exception) {
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Shows the cart item the penalty comes from, the reservation that was missed, drawn as a row
     * of the reservation list. A null cart item hides its section.
     */
    private fun loadCartItem(cartItem: CartItem?) {
        // Clearing first keeps a redelivered result from stacking a second row under the first.
        cartItemLinearLayout?.removeAllViews()
        if (cartItem == null) {
            cartItemLinearLayout?.visibility = View.GONE
        } else {
            // Reuses the reservation list's row layout by asking a one-item adapter for position 0
            // with no view to recycle; the container is passed as the parent so the row gets
            // matching layout parameters.
            val cartItemView = ReservationAdapter(requireContext(), listOf(cartItem)).getView(0, null, cartItemLinearLayout!!)
            cartItemLinearLayout?.addView(cartItemView)
            cartItemLinearLayout?.visibility = View.VISIBLE
        }
    }
}
