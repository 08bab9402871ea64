/*
 * Fills the bonus ticket variant of TicketTypesFragment. The overrides give the base class its
 * layout, the container for rows and the LiveData of types, and say how to request the types and
 * how to draw each one. requestTypes picks the getBonusTicketTypes overload by whether an activity
 * code is present. typeView inflates one row per type, and a tap on it hands the type to
 * BonusTicketConditionsFragment under the key bonus_ticket_type.
 */
package es.i2a.cronos.fragment

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import es.i2a.cronos.R
import es.i2a.cronos.model.BonusTicketType
import es.i2a.cronos.service.AppData

/**
 * Entry point of facility menu type 5. Lists the bonus ticket types of the menu; a tap on one
 * hands it on to BonusTicketConditionsFragment, which picks its dates and locks the cart.
 */
class BonusTicketFragment : TicketTypesFragment<BonusTicketType>() {
    override val layoutId = R.layout.cronos__fragment_bonus_ticket
    override val typesLinearLayoutId = R.id.cronos__bonus_ticket_types_linear_layout
    /**
     * Declared with a getter, so the LiveData is looked up on entryBonusSeasonTicketsViewModel on
     * each access rather than stored.
     */
    override val typesLiveData get() = entryBonusSeasonTicketsViewModel.getBonusTicketTypesLiveData

    override fun requestTypes(facilityCode: String, menuCode: String, activityCode: String?, sessionToken: String?) {
        // Only null selects the overload without an activity code; an empty string is still sent
        // as a code.
        if (activityCode != null) {
            entryBonusSeasonTicketsViewModel.getBonusTicketTypes(AppData.getRequestServer(), facilityCode, menuCode, activityCode, sessionToken)
        } else {
            entryBonusSeasonTicketsViewModel.getBonusTicketTypes(AppData.getRequestServer(), facilityCode, menuCode, sessionToken)
        }
    }

    override fun typeView(type: BonusTicketType): View {
        // Inflated with no parent, so the row's root layout_ attributes are not applied when it is
        // added.
        @SuppressLint("InflateParams")
        val bonusTicketTypeView = requireActivity().layoutInflater.inflate(R.layout.cronos__bonus_ticket_type, null)
        val bonusTicketTypeImageView = bonusTicketTypeView.findViewById<ImageView>(R.id.cronos__bonus_ticket_type_image_view)
        val bonusTicketTypeNameTextView = bonusTicketTypeView.findViewById<TextView>(R.id.cronos__bonus_ticket_type_name_text_view)
        val bonusTicketTypeIdentificationRequiredTextView = bonusTicketTypeView.findViewById<TextView>(R.id.cronos__bonus_ticket_type_identification_required_text_view)

        bonusTicketTypeImageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.outline_confirmation_number_black_24))
        bonusTicketTypeNameTextView.text = type.bonus_ticket_type_name
        bonusTicketTypeView.contentDescription = type.bonus_ticket_type_name

        // Types that need identification are listed but cannot be picked here, as with entry
        // ticket types.
        if (type.identification_required) {
            bonusTicketTypeIdentificationRequiredTextView.visibility = View.VISIBLE
            bonusTicketTypeView.alpha = 0.5f
            // A disabled view does not deliver clicks, so the identification check in the listener
            // below guards the same rule a second time.
            bonusTicketTypeView.isEnabled = false
        } else {
            bonusTicketTypeIdentificationRequiredTextView.visibility = View.GONE
        }

        bonusTicketTypeView.setOnClickListener {
            if (!type.identification_required) {
                openConditions(BonusTicketConditionsFragment(), "bonus_ticket_type", type)
            }
        }
        return bonusTicketTypeView
    }
}
