/*
 * Fills in the season ticket variant of the shared ticket-types screen: its layout and row
 * container, the ViewModel stream it observes, the request it makes and the row each type becomes.
 * TicketTypesFragment calls requestTypes from load and typeView for each type of a successful
 * result.
 */
package es.i2a.cronos.fragment

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import es.i2a.cronos.R
import es.i2a.cronos.model.SeasonTicketType
import es.i2a.cronos.service.AppData

/**
 * Entry point of facility menu type 6. Lists the season ticket types of the menu; a tap on one
 * hands it on to SeasonTicketConditionsFragment, which picks its dates and locks the cart.
 */
class SeasonTicketFragment : TicketTypesFragment<SeasonTicketType>() {
    override val layoutId = R.layout.cronos__fragment_season_ticket
    override val typesLinearLayoutId = R.id.cronos__season_ticket_types_linear_layout
    /**
     * A getter, so every read goes to the ViewModel; the base class observes this stream, so
     * requestTypes must use the calls whose results arrive in it.
     */
    override val typesLiveData get() = entryBonusSeasonTicketsViewModel.getSeasonTicketTypesLiveData

    override fun requestTypes(facilityCode: String, menuCode: String, activityCode: String?, sessionToken: String?) {
        // A null code, which the base class also sends in place of an empty one, picks the
        // overload without an activity.
        if (activityCode != null) {
            entryBonusSeasonTicketsViewModel.getSeasonTicketTypes(AppData.getRequestServer(), facilityCode, menuCode, activityCode, sessionToken)
        } else {
            entryBonusSeasonTicketsViewModel.getSeasonTicketTypes(AppData.getRequestServer(), facilityCode, menuCode, sessionToken)
        }
    }

    override fun typeView(type: SeasonTicketType): View {
        @SuppressLint("InflateParams")
        val seasonTicketTypeView = requireActivity().layoutInflater.inflate(R.layout.cronos__season_ticket_type, null)
        val seasonTicketTypeImageView = seasonTicketTypeView.findViewById<ImageView>(R.id.cronos__season_ticket_type_image_view)
        val seasonTicketTypeNameTextView = seasonTicketTypeView.findViewById<TextView>(R.id.cronos__season_ticket_type_name_text_view)

        // No per-type icon is read; every row shows the same drawable.
        seasonTicketTypeImageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.outline_local_activity_black_24))
        seasonTicketTypeNameTextView.text = type.season_ticket_type_name
        seasonTicketTypeView.contentDescription = type.season_ticket_type_name

        seasonTicketTypeView.setOnClickListener {
            // The type goes under "season_ticket_type", the key under which the conditions screen
            // receives it.
            openConditions(SeasonTicketConditionsFragment(), "season_ticket_type", type)
        }
        return seasonTicketTypeView
    }
}
