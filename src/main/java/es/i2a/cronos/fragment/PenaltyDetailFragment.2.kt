package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Penalty
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Shows one penalty's type, state, reservation limit and start/end period, and builds a single
 * spoken description of the same facts for the layout's content description.
 */
class PenaltyDetailFragment : BaseFragment() {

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
    private var progressDialog: ProgressDialog? = null

    private fun setupViewModel() {
        // Observing with viewLifecycleOwner stops updates once the fragment's view is destroyed,
        // so the lateinit views are only touched while they exist.
        getPersonViewModel().getPenaltyLiveData.observe(viewLifecycleOwner) {
            try {
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    else -> {
                        // Every non-loading status ends in this try, so the finally always
                        // dismisses the dialog that LOADING showed, even when filling the views
                        // throws.
                        try {
                            when (it.status) {
                                Status.SUCCESS -> {
                                    // A SUCCESS result is expected to carry a Penalty; a null or
                                    // other type throws here and reaches the outer catch, which
                                    // shows the generic error toast.
                                    val penalty: Penalty = it.data!! as Penalty
                                    penaltyTypeNameTextView.text =
                                        penalty.penalty_type.penalty_type_name
                                    // This text mirrors each visible field in the same order as
                                    // the screen, so accessibility services read the whole penalty
                                    // as one item.
                                    var textToDescribe =
                                        ", " + penalty.penalty_type.penalty_type_name
                                    // Visibility is set on both branches because the same views
                                    // are refilled each time the live data emits.
                                    if (penalty.canceled) {
                                        penaltyCanceledTextView.visibility =
                                            View.VISIBLE
                                        penaltyCanceledTextView.setText(resources.getString(R.string.cronos__cart_item_cancelled))
                                        textToDescribe += resources.getString(R.string.cronos__cart_item_cancelled)
                                    } else {
                                        penaltyCanceledTextView.visibility =
                                            View.GONE
                                    }
                                    reservationLimitTextView.text =
                                        penalty.reservation_limit.toString()
                                    // The limit is read as a number of minutes, for example a
                                    // limit of 30 adds the limit label, " 30 " and the minutes
                                    // word.
                                    textToDescribe += resources.getString(R.string.cronos__penalty_reservation_limit) + " " +
                                            penalty.reservation_limit +
                                            " " +
                                            resources.getString(R.string.cronos__datatype_datetime_minutes)
                                    // A warning and a penalty share one text view, told apart by
                                    // both the label and the warning or danger colour.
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
                                    // A start date that fails to parse leaves the start views with
                                    // their earlier text and the description without a start date,
                                    // but the rest of the screen is still filled.
                                    try {
                                        val startDate: Date =
                                            Utils.getDateFromSerializedString(
                                                penalty.start_date
                                            )
                                        startDayTextView.text = dayFormat.format(startDate)
                                        startDateTextView.text =
                                            dateFormat.format(startDate)
                                        startHourTextView.text =
                                            penalty.start_hour

                                        // The same formatters are used here as on screen, so the
                                        // spoken date always matches the shown one.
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
                                    textToDescribe += ", " +
                                            resources.getString(R.string.cronos__datatype_datetime_ending)
                                    // The end date is parsed in its own try, so a bad end date
                                    // does not drop a start date that parsed.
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
                                    // The description is assigned only after every part is added,
                                    // so it holds all the pieces that parsed.
                                    penaltyLinearLayout.contentDescription =
                                        textToDescribe

                                    // load cart item
                                    loadCartItem(penalty.item)
                                }
                                // Network, unknown and backend errors each get their own message;
                                // the empty click listeners give the toasts nothing to do when
                                // tapped.
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(
                                        requireActivity(),
                                        getString(R.string.cronos__error_020),
                                        false
                                    ) { _, _ ->

                                    }.show()
                                }
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(
                                        context,
                                        getString(R.string.cronos__error_027),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                Status.BACKEND_ERROR -> {
                                    // The backend's own error message is shown as it is and may be
                                    // null when no error object came back.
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

}
