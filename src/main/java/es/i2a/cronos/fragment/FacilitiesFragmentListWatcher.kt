/*
 * Rebuilds the facilities list on each text change: it asks the fragment to filter, then loads the
 * filtered or the full list into it, and shows a short error toast if any step throws.
 */
package es.i2a.cronos.fragment

import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import es.i2a.cronos.R

/**
 * TextWatcher to be used to refresh the facilities list.
 */
class FacilitiesFragmentListWatcher(private val fragment: FacilitiesFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        // Do nothing
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Do nothing
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        try {
            // Apply the filters
            fragment.filter()

            // The flag is nullable, and null counts as unfiltered, so the full list is loaded.
            if (fragment.isFilteredFacilities == true) {
                fragment.loadFacilities(fragment.filteredArrayFacilities)
            } else {
                fragment.loadFacilities(fragment.facilities)
            }

        } catch (e: Exception) {
            Toast.makeText(fragment.context, fragment.getString(R.string.cronos__error_022), Toast.LENGTH_SHORT).show()
        }

    }
}
