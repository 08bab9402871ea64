package es.i2a.cronos.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * The listener lives only in a field, not in arguments. A fragment re-created by the system has it
 * null, so the date then goes to the parent fragment or activity that implements the listener.
 */
class DatePickerFragment : DialogFragment() {
    private var listener: DatePickerDialog.OnDateSetListener? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the current date as the default date in the picker
        val calendar = Calendar.getInstance()
        val year = calendar[Calendar.YEAR]
        // Calendar.MONTH is zero-based (January is 0), which is what DatePickerDialog expects.
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        return DatePickerDialog(
            requireActivity(),
            listener ?: parentFragment as? DatePickerDialog.OnDateSetListener ?: activity as? DatePickerDialog.OnDateSetListener,
            year, month, day
        )
    }

    companion object {
        fun newInstance(listener: DatePickerDialog.OnDateSetListener): DatePickerFragment {
            val f = DatePickerFragment()
            f.listener = listener
            return f
        }
    }
}
