/*
 * Shows the classification types passed under "classification_types" in a ListView and returns the
 * tapped one to the hosting activity. onCreateView binds the views and reads the arguments before
 * calling load(), which builds the adapter and registers the fragment as the item click listener.
 * A tap parcels the item under "classification_type", sets RESULT_CODE_OK and finishes; close sets
 * RESULT_CODE_CANCEL.
 */
package es.i2a.cronos.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.adapter.ClassificationTypeAdapter
import es.i2a.cronos.model.ClassificationType

class CompetitionClassificationsTypesFragment : BaseFragment(), AdapterView.OnItemClickListener {
    var classificationTypes: ArrayList<ClassificationType>? = null
    private var adapter: ClassificationTypeAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.cronos__fragment_competition_classification_types, container, false) as ViewGroup
        val closeImageButton = root.findViewById<ImageButton>(R.id.cronos__toolbar_close_image_button)
        val titleTextView = root.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        val classificationTypesSwipeRefreshLayout = root.findViewById<SwipeRefreshLayout>(R.id.cronos__classification_types_swipe_refresh_layout)
        // This lateinit field must be assigned before load() runs, or load() throws
        // UninitializedPropertyAccessException.
        classificationTypesListView = root.findViewById<View>(R.id.cronos__classification_types_list_view) as ListView
        arguments?.let {
            // Stays null when the argument is absent, and load() then shows an empty list.
            classificationTypes = it.getParcelableArrayList("classification_types")
        }
        closeImageButton.setOnClickListener {
            requireActivity().setResult(RESULT_CODE_CANCEL)
            requireActivity().finish()
        }

        titleTextView.text = resources.getString(R.string.cronos__group_supported_classification_types)
        load()
        return root
    }

    private fun load() {
        // Without a context the adapter stays null, so the list has no adapter.
        adapter = context?.let { ClassificationTypeAdapter(it, classificationTypes ?: emptyList()) }
        classificationTypesListView.adapter = adapter
        classificationTypesListView.onItemClickListener = this
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // With a null adapter this yields null, and a null extra is returned.
        val classificationType = adapter?.getItem(position)
        val data = Intent()
        val bundle = Bundle()
        bundle.putParcelable("classification_type", classificationType)
        data.putExtras(bundle)
        requireActivity().setResult(RESULT_CODE_OK, data)
        requireActivity().finish()
    }

    private lateinit var classificationTypesListView: ListView

    companion object {
        /**
         * OK is 1 rather than Activity.RESULT_OK (-1), so callers must check against these
         * constants.
         */
        const val RESULT_CODE_OK = 1
        const val RESULT_CODE_CANCEL = 0
    }
}
