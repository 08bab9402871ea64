/*
 * Shows the activity list passed in the fragment arguments and returns the tapped entry to the
 * host activity as its result. onCreateView reads the "activities" list, wires the close button to
 * cancel, prepares a non-cancelable wait dialog, then calls load. load may prepend a filter row
 * and then attaches the adapter and click listener. Tapping a row puts that row's Activity under
 * the "activity" key in the result intent and finishes the host.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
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
import es.i2a.cronos.adapter.ActivityAdapter
import es.i2a.cronos.model.Activity

class ActivitiesFragment : BaseFragment(), AdapterView.OnItemClickListener {

    private var adapter: ActivityAdapter? = null

    private var activitiesListView: ListView? = null

    private var progressDialog: ProgressDialog? = null

    private var activities: ArrayList<Activity>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.cronos__fragment_activities, container, false) as ViewGroup

        val closeImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_close_image_button)
        val titleTextView = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)

        val swipeRefreshLayout: SwipeRefreshLayout = view.findViewById(R.id.cronos__activities_swipe_refresh_layout)
        activitiesListView = view.findViewById(R.id.cronos__activities_list_view)

        arguments?.let {
            // load dereferences this list with !!, so the arguments must carry an "activities"
            // list.
            activities = it.getParcelableArrayList<Activity>("activities")
        }

        closeImageButton.setOnClickListener {
            // Cancelling sets the result with no data intent.
            requireActivity().setResult(RESULT_CODE_CANCEL)
            requireActivity().finish()
        }

        titleTextView.text = resources.getString(R.string.cronos__activities_title)

        // The null check keeps one dialog per fragment instance when the view is recreated.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        load()

        return view
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, l: Long) {
        // Positions index the adapter's list, so position 0 returns the prepended filter entry
        // itself.
        val activity = adapter?.getItem(position)
        val returnIntent = Intent()
        val data = Bundle()
        data.putParcelable("activity", activity)
        returnIntent.putExtras(data)
        requireActivity().setResult(RESULT_CODE_OK, returnIntent)
        requireActivity().finish()
    }

    private fun load() {
        // A first entry with a non-null activity_code means the filter row is absent, so one is
        // prepended; this keeps a second load from adding it twice. An empty list also gets one.
        if (activities!!.isEmpty() || activities!![0].activity_code != null) {
            //... Inicializamos un Registro
            val allActivitiesEntry = Activity()
            allActivitiesEntry.activity_name = resources.getString(R.string.cronos__activities_filter)
            //... Lo añadimos a la lista
            activities!!.add(0, allActivitiesEntry)
        }
        // The adapter gets the same list object, including any prepended row.
        adapter = ActivityAdapter(requireContext(), activities!!)
        activitiesListView!!.adapter = adapter
        activitiesListView!!.onItemClickListener = this
    }

    companion object {
        /**
         * setResult gets these values; 1 is not Activity.RESULT_OK (-1), so callers must compare
         * against these constants.
         */
        const val RESULT_CODE_CANCEL = 0

        const val RESULT_CODE_OK = 1
    }
}
