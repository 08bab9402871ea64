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
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.viewModel.PersonViewModel
import es.i2a.cronos.viewModel.ViewModelFactory
import java.util.Locale

class PenaltyDetailFragment : BaseFragment() {
    private var profile: Profile? = null

    private var penaltyCanceledTextView: TextView? = null
    private var reservationLimitTitleTextView: TextView? = null
    private var reservationLimitTextView: TextView? = null
    private var reservationLimitMinutesTextView: TextView? = null
    private var penaltyWarningTextView: TextView? = null
    private var penaltyTypeNameTextView: TextView? = null
    private var startDayTextView: TextView? = null
    private var startDateTextView: TextView? = null
    private var startHourTextView: TextView? = null
    private var endingDayTextView: TextView? = null
    private var endingDateTextView: TextView? = null
    private var endingHourTextView: TextView? = null
    private var cartItemLinearLayout: LinearLayout? = null

    private var penalty_code: String? = null

    private var progressDialog: ProgressDialog? = null

    private var penaltyLinearLayout: LinearLayout? = null

    /**
     * Created lazily on first use, which is after the fragment is attached, so requireActivity is
     * available; the factory receives the application, not the activity.
     */
    private val personViewModel: PersonViewModel by lazy {
        val app = requireActivity().application
        val factory = ViewModelFactory(app)
        ViewModelProvider(this, factory).get(PersonViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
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
        // Both values are optional; a missing profile skips the header and sends no session token.
        arguments?.let {
            penalty_code = it.getString("penalty_code")
            profile = it.getParcelable("profile")
        }
        backImageButton.setOnClickListener {
            (context as BaseActivity?)?.back()
        }
        backImageButton.contentDescription = getString(R.string.cronos__action_back)
        profile?.let {
            if (it.avatar != null) {
                try {
                    // The avatar is handed to the loader as an inline base64 JPEG URI built from
                    // the profile field; any loader failure is swallowed, so the avatar view is
                    // still made visible below even if nothing was drawn.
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
                // each name; an empty or null first or last name throws here, and avatar_color
                // must parse as a color string or parseColor throws.
                initialsTextView.text = "${
                    profile!!.person_firstname!!.substring(0, 1).uppercase(
                        Locale.getDefault()
                    )
                }${
                    profile!!.person_lastname!!.substring(0, 1).uppercase(
                        Locale.getDefault()
                    )
                }"
                (initialsTextView.background as GradientDrawable).setColor(Color.parseColor(profile!!.avatar_color))
                avatarShapeableImageView.visibility = View.GONE
                initialsTextView.visibility = View.VISIBLE
            }
            fullNameTextView.text = String.format("%1\$s %2\$s", profile!!.person_firstname, profile!!.person_lastname)
            profileLinearLayout.visibility = View.VISIBLE
        }
        // The dialog is built once per fragment instance and reused across view recreation; it is
        // not cancelable, so only the loading observer or the connection observer can dismiss it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(getContext())
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }
        // Observers must be registered before the request starts so the loading flag and the
        // response are not missed; they are tied to viewLifecycleOwner so a recreated view does
        // not receive stale callbacks twice.
        setupViewModel()
        // The request is sent on every view creation; with no code in the arguments an empty
        // string is sent rather than skipping the call, and a missing profile sends a null token.
        personViewModel.getPenalty(AppData.getRequestServer(), penalty_code ?: "", profile?.session_token)
        return root
    }

    private fun setupViewModel() {
        personViewModel.getPenaltyMessage().observe(
            viewLifecycleOwner
        ) { message: String? ->
            (context as? BaseActivity)?.showAlertDialog(
                getString(R.string.cronos__sorry), message
            )
        }
        personViewModel.getPenaltyConnection().observe(
            viewLifecycleOwner
        ) { _: String? ->
            if (progressDialog?.isShowing() == true) {
                progressDialog!!.dismiss()
            }
            (context as? BaseActivity)?.showAlertDialog(
                getString(R.string.cronos__sorry), getString(R.string.cronos__no_connection)
            )
        }
        personViewModel.isPenaltyLoading().observe(
            viewLifecycleOwner
        ) { loading: Boolean ->
            if (loading) {
                progressDialog?.show()
            } else if (progressDialog?.isShowing() == true) {
                progressDialog!!.dismiss()
            }
        }
        personViewModel.getPenaltyResponse().observe(
            viewLifecycleOwner
        ) { penaltyResponse ->
            if (penaltyResponse.penalty_type_name.isNullOrBlank()) {
                penaltyTypeNameTextView?.visibility = View.GONE
            } else {
                penaltyTypeNameTextView?.text = penaltyResponse.penalty_type_name
                penaltyTypeNameTextView?.visibility = View.VISIBLE
            }
            // The three branches are exclusive and checked in order: a canceled penalty wins over
            // a reservation limit, and only when neither flag is true are the start and end dates
            // shown. Each branch sets every view it touches, because the same views are reused if
            // a later response arrives.
            if (penaltyResponse.penalty_canceled == true) {
                startDayTextView?.setText(R.string.cronos__canceled)
                startDateTextView?.visibility = View.GONE
                startHourTextView?.visibility = View.GONE
                endingDayTextView?.visibility = View.GONE
                endingDateTextView?.visibility = View.GONE
                endingHourTextView?.visibility = View.GONE
                penaltyCanceledTextView?.setText(R.string.cronos__your_penalty_has_been_canceled)
                penaltyCanceledTextView?.visibility = View.VISIBLE
                penaltyWarningTextView?.let {
                    it.text = getString(R.string.cronos__make_8_6_days_without_reservations_to_cancel_your_penalty)
                    it.visibility = View.VISIBLE
                }
                reservationLimitTitleTextView?.visibility = View.GONE
                reservationLimitTextView?.visibility = View.GONE
                reservationLimitMinutesTextView?.visibility = View.GONE
            } else if (penaltyResponse.reservation_limit == true) {
                startDayTextView?.setText(R.string.cronos__reservation_limit_date)
                // INVISIBLE rather than GONE keeps the start date and hour space reserved, so the
                // limit title row keeps its position; the ending fields are removed entirely.
                startDateTextView?.visibility = View.INVISIBLE
                startHourTextView?.visibility = View.INVISIBLE
                endingDayTextView?.visibility = View.GONE
                endingDateTextView?.visibility = View.GONE
                endingHourTextView?.visibility = View.GONE
                penaltyWarningTextView?.let {
                    it.text = proccessBasicHtml(penaltyResponse.warning)
                    it.visibility = View.VISIBLE
                }
                reservationLimitTitleTextView?.visibility = View.VISIBLE
                reservationLimitTextView?.text = proccessBasicHtml(penaltyResponse.reservation_limit_text)
                reservationLimitTextView?.visibility = View.VISIBLE
                reservationLimitMinutesTextView?.visibility = View.VISIBLE
                penaltyCanceledTextView?.visibility = View.GONE
            } else {
                // Without a start day the whole penalty block is hidden, and the other date fields
                // are left as they were.
                if (penaltyResponse.start_day.isNullOrBlank()) {
                    penaltyLinearLayout?.visibility = View.GONE
                } else {
                    startDayTextView?.text = penaltyResponse.start_day
                    if (penaltyResponse.start_date.isNullOrBlank()) {
                        startDateTextView?.visibility = View.GONE
                    } else {
                        startDateTextView?.text = penaltyResponse.start_date
                        startDateTextView?.visibility = View.VISIBLE
                    }
                    if (penaltyResponse.start_hour.isNullOrBlank()) {
                        startHourTextView?.visibility = View.GONE
                    } else {
                        startHourTextView?.text = penaltyResponse.start_hour
                        startHourTextView?.visibility = View.VISIBLE
                    }
                    // Ending date and hour are only updated when an ending day exists; otherwise
                    // only the day view is hidden and the date and hour views keep their previous
                    // visibility.
                    if (penaltyResponse.ending_day.isNullOrBlank()) {
                        endingDayTextView?.visibility = View.GONE
                    } else {
                        endingDayTextView?.text = penaltyResponse.ending_day
                        if (penaltyResponse.ending_date.isNullOrBlank()) {
                            endingDateTextView?.visibility = View.GONE
                        } else {
                            endingDateTextView?.text = penaltyResponse.ending_date
                            endingDateTextView?.visibility = View.VISIBLE
                        }
                        if (penaltyResponse.ending_hour.isNullOrBlank()) {
                            endingHourTextView?.visibility = View.GONE
                        } else {
                            endingHourTextView?.text = penaltyResponse.ending_hour
                            endingHourTextView?.visibility = View.VISIBLE
                        }
                    }
                }
                penaltyCanceledTextView?.visibility = View.GONE
                reservationLimitTitleTextView?.visibility = View.GONE
                reservationLimitTextView?.visibility = View.GONE
                reservationLimitMinutesTextView?.visibility = View.GONE
                // Unlike the limit branch, the plain-penalty branch hides the warning when it is
                // null or blank instead of showing empty text.
                penaltyWarningTextView?.let {
                    if (!penaltyResponse.warning.isNullOrBlank()) {
                        it.text = proccessBasicHtml(penaltyResponse.warning)
                        it.visibility = View.VISIBLE
                    } else {
                        it.visibility = View.GONE
                    }
                }
            }
            // A null cart item hides its section; otherwise the shared drawing routine fills the
            // layout and clicks open the plaza screen.
            if (penaltyResponse.cart_item == null) {
                cartItemLinearLayout?.visibility = View.GONE
            } else {
                AppData.drawCartItemLinearLayout(
                    getContext(), cartItemLinearLayout, null, penaltyResponse.cart_item,
                    object: ItemListener {
                        override fun onItemClick(code: String?) {
                            // A null code is ignored so no navigation happens without a plaza to
                            // show.
                            if (code == null) {
                                return
                            }
                            val arguments = Bundle()
                            arguments.putString(Definitions.BUNDLE_PLAZA_CODE, code)
                            // The profile is passed along so the next screen keeps the same
                            // session token and person data.
                            arguments.putParcelable(Definitions.BUNDLE_PROFILE, profile)
                            (requireContext() as? BaseActivity)?.goTo(PlazaFragment::class.java, arguments)
                        }
                    })
                cartItemLinearLayout?.visibility = View.VISIBLE
            }
        }
    }

}
