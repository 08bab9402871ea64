/*
 * Shows one facility and one competition group as a header, then asks the view model for that
 * group's matches and lists them, one row view per match. onCreateView reads the arguments, fills
 * the header and wires the buttons. It then registers the LiveData observer in setupViewModel
 * before firing the request, so results come back through the observer. The observer drives a
 * shared progress dialog, shown while loading and dismissed on any other status. On success,
 * loadMatches rebuilds the match list or shows the empty placeholder.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Group
import es.i2a.cronos.model.Match
import es.i2a.cronos.modules.MatchesView
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CompetitionViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

class CompetitionMatchesFragment : BaseFragment() {

	private lateinit var moreInformationImageButton: ImageButton
	private lateinit var seeLocationLinearLayout: LinearLayout
	private lateinit var groupLinearLayout: LinearLayout
	private lateinit var groupImageView: ImageView
	private lateinit var groupNameTextView: TextView
	private lateinit var phaseNameTextView: TextView
	private lateinit var sportNameCategoryNameTextView: TextView
	private lateinit var competitionNameSeasonNameTextView: TextView
	private lateinit var matchesContainerLinearLayout: LinearLayout
	private lateinit var searchBarEditText: EditText

	/**
	 * Read from the "facility" argument and dereferenced with !! below, so the arguments must
	 * carry it or view creation throws.
	 */
	private var facility: Facility? = null
	/**
	 * Read from the "group" argument; like facility it is required, and its sets value is passed
	 * to every match row.
	 */
	private var group: Group? = null
	private var isFilteredMatches: Boolean? = null

	private lateinit var matchesLinearLayout: LinearLayout
	private lateinit var emptyElementRelativeLayout: RelativeLayout
	/**
	 * Passed to the matches request unchanged; null when the arguments lack "menu_code".
	 */
	private var menu_code: String? = null
	/**
	 * Kept in a field and only built when null, so one dialog instance is reused if the view is
	 * created again for the same fragment.
	 */
	private var progressDialog: ProgressDialog? = null

	var filteredArrayMatches: ArrayList<Group>? = null
	var matches: ArrayList<Match>? = null

	/**
	 * Created on first access and scoped to this fragment, with a factory built from the
	 * application.
	 */
	private val competitionViewModel: CompetitionViewModel by lazy {
		val factory = ViewModelFactory(requireActivity().application)
		ViewModelProvider(this, factory).get(CompetitionViewModel::class.java)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val rootView = inflater.inflate(R.layout.cronos__fragment_competition_matches, container, false) as ViewGroup

		val backButton = rootView.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
		moreInformationImageButton = rootView.findViewById<View>(R.id.cronos__more_information_image_button) as ImageButton
		val facilityImageView = rootView.findViewById<ImageView>(R.id.cronos__facility_image_view)
		val facilityNameTextView = rootView.findViewById<TextView>(R.id.cronos__facility_name_text_view)
		val facilityAddressTextView = rootView.findViewById<TextView>(R.id.cronos__facility_address_text_view)
		seeLocationLinearLayout = rootView.findViewById<View>(R.id.cronos__see_location_linear_layout) as LinearLayout
		groupLinearLayout = rootView.findViewById<View>(R.id.cronos__group_linear_layout) as LinearLayout
		groupImageView = rootView.findViewById<View>(R.id.cronos__group_image_view) as ImageView
		groupNameTextView = rootView.findViewById<View>(R.id.cronos__group_name_text_view) as TextView
		phaseNameTextView = rootView.findViewById<View>(R.id.cronos__phase_name_text_view) as TextView
		sportNameCategoryNameTextView = rootView.findViewById<View>(R.id.cronos__sport_name_category_name_text_view) as TextView
		competitionNameSeasonNameTextView = rootView.findViewById<View>(R.id.cronos__competition_name_season_name_text_view) as TextView
		matchesContainerLinearLayout = rootView.findViewById<View>(R.id.cronos__matches_container_linear_layout) as LinearLayout
		searchBarEditText = rootView.findViewById<View>(R.id.cronos__search_bar_edit_text) as EditText
		matchesLinearLayout = rootView.findViewById<View>(R.id.cronos__matches_linear_layout) as LinearLayout
		emptyElementRelativeLayout = rootView.findViewById<View>(R.id.cronos__empty_element_relative_layout) as RelativeLayout
		val bundle = arguments
		if (bundle != null) {
			menu_code = bundle.getString("menu_code")
			facility = bundle.getParcelable("facility")
			group = bundle.getParcelable("group")
		}

		//Progress Dialog
		if (progressDialog == null) {
			// Not cancelable, so the user cannot dismiss it while a request is running; only the
			// observer closes it.
			progressDialog = ProgressDialog(context)
			progressDialog!!.setMessage(getString(R.string.cronos__wait))
			progressDialog!!.setCancelable(false)
		}

		backButton.setOnClickListener {
			// Assumes the host context is a BaseActivity; the cast throws for any other host.
			if (context != null) {
				(context as BaseActivity).back()
			}
		}

		//More information button
		moreInformationImageButton.visibility = View.GONE
		if (moreInformationImageButton.hasOnClickListeners()) moreInformationImageButton.setOnClickListener(null)
		// Opens the facility's web address in whatever app handles ACTION_VIEW; the button is only
		// made visible further down when that address is non-empty.
		moreInformationImageButton.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facility!!.web))) }

		//See location button
		seeLocationLinearLayout.visibility = View.GONE
		if (seeLocationLinearLayout.hasOnClickListeners()) seeLocationLinearLayout.setOnClickListener(null)
		// Pushes a LocationFragment over the content frame with the facility's name, address and
		// location, and adds it to the back stack so Back returns here.
		seeLocationLinearLayout.setOnClickListener {
			val bundle = Bundle()
			bundle.putString("name", facility!!.name)
			bundle.putString("address", facility!!.address)
			bundle.putParcelable("location", facility!!.location)
			val locationFragment = LocationFragment()
			locationFragment.arguments = bundle
			requireActivity().supportFragmentManager.beginTransaction().add(R.id.cronos__content_frame_layout, locationFragment, "LocationFragment").addToBackStack(null).commit()
		}

		//Configure images
		val options = DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build()

		//Facility image
		try {
			// Errors are swallowed so a bad logo never stops the header from filling; a null logo
			// still yields a source string ending in "null".
			ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + facility?.logo, facilityImageView, options)
		} catch (e: Exception) {
		}

		//Facility
		facilityNameTextView.text = facility?.name
		facilityAddressTextView.text = facility?.address

		//See Location Button
		if (facility!!.location != null) seeLocationLinearLayout.visibility = View.VISIBLE

		//More Information Button
		if (!Utils.stringIsNullOrEmpty(facility!!.web)) moreInformationImageButton.visibility = View.VISIBLE

		//Group
		groupImageView.setImageDrawable(resources.getDrawable(R.drawable.round_emoji_events_black_24))
		groupNameTextView.text = group!!.group_name

		//All reader information
		var completeText = ""
		// Builds the accessibility description for the whole group block by appending each piece
		// of text without separators; it is assigned to the layout once all parts are added.
		completeText += group!!.group_name
		phaseNameTextView.text = group!!.phase!!.phase_name
		completeText += group!!.phase!!.phase_name
		// For example, sport "Football" and category "Junior" display as "Football / Junior".
		sportNameCategoryNameTextView.text = String.format("%1\$s / %2\$s", group!!.sport_name, group!!.category_name)
		completeText += String.format("%1\$s %2\$s", group!!.sport_name, group!!.category_name)
		phaseNameTextView.text = group!!.phase!!.phase_name
		completeText += group!!.phase!!.phase_name
		competitionNameSeasonNameTextView.text = String.format("%1\$s (%2\$s)", group!!.phase!!.competition.competition_name, group!!.phase!!.competition.season.season_name)
		completeText += String.format("%1\$s %2\$s", group!!.phase!!.competition.competition_name, group!!.phase!!.competition.season.season_name)
		groupLinearLayout.contentDescription = completeText
		emptyElementRelativeLayout.visibility = View.GONE
		matchesLinearLayout.visibility = View.VISIBLE

		// The observer is attached before the request is made, so the loading and result states of
		// this request reach it.
		setupViewModel()

		competitionViewModel.getMatches(
			AppData.requestServer,
			group?.group_code,
			facility?.code,
			menu_code,
			AppData.getSessionToken(requireContext())
		)

		return rootView
	}

	//ViewModel Requests
	private fun setupViewModel() {

		competitionViewModel.getMatchesLiveData.observe(
			viewLifecycleOwner,
			Observer<ResultWrapper<List<Match>>> {
				try {
					when (it.status) {
						// Any status other than LOADING falls into the else branch, whose finally
						// block closes the dialog even if handling the result throws.
						Status.LOADING -> progressDialog?.show()	//Mostramos el spinner de carga
						else -> {
							try {
								when (it.status) {

									Status.SUCCESS -> {
										// A null payload becomes an empty list, which loadMatches
										// turns into the empty placeholder.
										matches = ArrayList(it.data ?: emptyList())
										loadMatches(matches)
									}
									Status.BACKEND_ERROR -> Utils.toast(
										requireActivity(),
										it.error?.message,
										false
									) { _, _ ->

									}.show()
									Status.NETWORK_ERROR -> Utils.toast(
										requireActivity(),
										getString(R.string.cronos__error_020),
										false
									) { _, _ ->

									}.show()
									Status.UNKNOWN_ERROR -> Toast.makeText(
										context,
										getString(R.string.cronos__error_027),
										Toast.LENGTH_LONG
									).show()

									else -> {

									}
								}
							} finally {
								progressDialog?.dismiss()
							}
						}
					}
				} catch (ex: Exception) {
					// Catches anything thrown while handling a result, including by the
					// finally-protected branch, and reports it with the generic error message.
					Toast.makeText(
						context,
						getString(R.string.cronos__error_027),
						Toast.LENGTH_LONG
					).show()
				}
			})
	}

	//Display the matches screen
	private fun loadMatches(arrayMatches: ArrayList<Match>?) {
		var matchesView: MatchesView
		// Holds the match date number of the previous row; starting at 0 means the first match
		// counts as a new date unless its own number is 0.
		var matchDate = 0
		// Cleared first so a repeated success delivery replaces the rows instead of appending
		// duplicates.
		matchesLinearLayout!!.removeAllViews()
		if (arrayMatches != null && arrayMatches.size != 0) {
			for (match in arrayMatches) {
				matchesView = MatchesView(requireContext(), null)
				matchesLinearLayout!!.addView(matchesView)
				// Only adjacent matches are compared, so the list order decides grouping: date
				// numbers 1, 1, 2, 1 give false, true, false, false as the second init argument.
				if (matchDate != match.match_date.match_date_number) {
					matchesView.init(match, false, group!!.sets)
					matchDate = match.match_date.match_date_number
				} else matchesView.init(match, true, group!!.sets)
			}
			emptyElementRelativeLayout!!.visibility = View.GONE
			matchesLinearLayout!!.visibility = View.VISIBLE
		} else {
			// A null or empty list swaps the list for the empty-state layout.
			emptyElementRelativeLayout!!.visibility = View.VISIBLE
			matchesLinearLayout!!.visibility = View.GONE
		}
	}
}
