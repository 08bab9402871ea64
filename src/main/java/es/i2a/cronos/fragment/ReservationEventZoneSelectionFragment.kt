/*
 * Shows a single Zone, read from the arguments bundle under the key "zone", and asks the user to
 * confirm it. onCreateView fills in the name, availability, capacity and a colour swatch. It then
 * picks the message and buttons according to availability. Confirming pops the back stack and
 * hands the zone to the listener registered through setOnReservationEventZoneSelectionListener.
 * Cancelling only pops the back stack.
 */
package es.i2a.cronos.fragment

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Zone

class ReservationEventZoneSelectionFragment : BaseFragment() {
    /**
     * Set from the arguments in onCreateView. Every later use dereferences it with !!, so the
     * fragment needs a "zone" argument or it throws.
     */
    private var zone: Zone? = null

    private lateinit var cancelButton:Button
    private lateinit var confirmButton:Button

    /**
     * Optional. When null, confirming still closes the fragment, but no one receives the zone.
     */
    private var onReservationEventZoneSelectionListener: ReservationEventZoneSelectionFragment.OnReservationEventZoneSelectionListener? = null

    fun setOnReservationEventZoneSelectionListener(listener: OnReservationEventZoneSelectionListener?) {
        onReservationEventZoneSelectionListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        // The cast requires the layout root to be a ViewGroup.
        val view = inflater.inflate(
            R.layout.cronos__fragment_reservation_event_zone_selection,
            container,
            false
        ) as ViewGroup

        val zoneBackgroundColorView = view.findViewById<View>(R.id.cronos__zone_background_color_view)
        val zoneNameTextView = view.findViewById<TextView>(R.id.cronos__zone_name_text_view)
        val availabilityTextView = view.findViewById<TextView>(R.id.cronos__availability_text_view)
        val capacityTextView = view.findViewById<TextView>(R.id.cronos__capacity_text_view)
        val messageTextView = view.findViewById<TextView>(R.id.cronos__message_text_view)
        confirmButton = view.findViewById<Button>(R.id.cronos__confirm_button)
        cancelButton = view.findViewById<Button>(R.id.cronos__cancel_button)

        // Retrieves the extras passed to the fragment
        val extras = arguments
        // Without arguments or the key, zone stays null and the !! dereferences below throw
        // NullPointerException. zone.color must also be a string that Color.parseColor accepts,
        // such as "#RRGGBB", or it throws IllegalArgumentException.
        if (extras != null) {
            zone = extras.getParcelable("zone")
        }

        (zoneBackgroundColorView.background as GradientDrawable).setColor(Color.parseColor(zone!!.color))
        zoneNameTextView.text = zone!!.zone_name
        availabilityTextView.text = zone!!.availability.toString()
        capacityTextView.text = zone!!.capacity.toString()

        // A zone with availability 0 or less hides Confirm, paints the count in the danger colour
        // and relabels Cancel as Accept, so only dismissal remains. For example, availability 0
        // with capacity 20 gives that view, while availability 3 keeps both buttons with the
        // question text.
        if(zone!!.availability <= 0) {
            confirmButton.visibility = View.GONE
            ContextCompat.getColor(requireActivity().applicationContext, R.color.cronos__danger).let { availabilityTextView. setTextColor(it) }
            messageTextView.text = resources.getString(R.string.cronos__reservation_event_zone_selection_not_available_message)
            cancelButton.text = resources.getString(R.string.cronos__action_accept)
        } else {
            messageTextView.text = resources.getString(R.string.cronos__reservation_event_zone_selection_question)
            cancelButton.text = resources.getString(R.string.cronos__action_cancel)
        }

        // popBackStack is asynchronous, so the listener is notified while the pop is only queued
        // and this fragment may still be showing.
        confirmButton.setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
            onReservationEventZoneSelectionListener?.onZoneSelected(zone!!)
        }
        cancelButton.setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }

        return view
    }

    /**
     * Listener notified when a {@link Zone} is confirmed in the fragment.
     */
    interface OnReservationEventZoneSelectionListener {
        /**
         * Notifies the zone that has been selected/confirmed in the
         * fragment.
         * @param zone
         * Zone selected in the fragment.
         */
        fun onZoneSelected(zone: Zone)
    }
}
