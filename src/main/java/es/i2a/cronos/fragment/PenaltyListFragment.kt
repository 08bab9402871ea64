/*
 * Shows the penalties for a menu entry, with a horizontal strip for switching between the
 * account's own profile and its authorized profiles. onCreateView binds the views and reads the
 * menuCode and menuTitle arguments. It then wires the toolbar, search bar and swipe refresh, and
 * registers the view model observer before picking a profile and sending the first request. Every
 * request passes the selected profile's session token to PersonViewModel.getPenalties, and results
 * come back through getPenaltiesLiveData. On success the observer builds a new PenaltyAdapter and
 * reapplies the search text, and tapping a row opens PenaltyDetailFragment with the penalty code
 * and the selected profile.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.adapter.PenaltyAdapter
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.PersonViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.Locale

/**
 * The fragment is its own list click listener; it is set on the ListView each time a successful
 * result builds a new adapter.
 */
class PenaltyListFragment : BaseFragment(), AdapterView.OnItemClickListener {
    /** Elements */
    private lateinit var profilesHorizontalScrollView: HorizontalScrollView
    /**
     * These views are assigned in onCreateView, so no method that reads them may run before it.
     */
    private lateinit var profilesLinearLayout: LinearLayout
    private lateinit var penaltiesListView: ListView
    private lateinit var emptyElementRelativeLayout: RelativeLayout
    private lateinit var searchBarEditText: EditText

    /** Progress dialog */
    private var progressDialog: ProgressDialog? = null

    /** View model */
    private val personViewModel: PersonViewModel by lazy {
        // The view model is created on first access, which happens in setupViewModel during
        // onCreateView, and is scoped to this fragment; requireActivity needs the fragment
        // attached at that moment.
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(PersonViewModel::class.java)
    }

    /** Adapter */
    private var adapter: PenaltyAdapter? = null

    /** Menu data */
    private var menuCode: String? = null
    /**
     * Both values come from the fragment arguments; a missing menuCode is sent as an empty string
     * by getPenalties.
     */
    private var menuTitle: String? = null

    /** Data */
    private var selectedProfile: Profile? = null

    /**
     * -------------------------------------------------------------------
     * onCreateView(...)
     * -------------------------------------------------------------------
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the view
        val view = inflater.inflate(R.layout.cronos__fragment_penalty_list, container, false) as ViewGroup

        // Elements
        val toolbarBackImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val toolbarTitleTextView = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        profilesHorizontalScrollView = view.findViewById(R.id.cronos__profiles_horizontal_scroll_view)
        profilesLinearLayout = view.findViewById(R.id.cronos__profiles_linear_layout)
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.cronos__penalties_swipe_refresh_layout)
        penaltiesListView = view.findViewById(R.id.cronos__penalties_list_view)
        emptyElementRelativeLayout = view.findViewById(R.id.cronos__empty_element_relative_layout)
        searchBarEditText = view.findViewById(R.id.cronos__search_bar_edit_text)

        // Get arguments
        arguments?.let {
            // Arguments absent from the bundle leave these fields null.
            menuCode = it.getString("menuCode")
            menuTitle = it.getString("menuTitle")
        }

        // Configure the toolbar
        val currentActivity = context as BaseActivity
        // The check compares the host activity's simple class name. Outside an activity named
        // MainActivity, a back button appears that finishes the whole activity. Inside it,
        // INVISIBLE, unlike GONE, still keeps the button's space in the toolbar.
        if (currentActivity::class.java.simpleName != "MainActivity") {
            toolbarBackImageButton.visibility = View.VISIBLE
            toolbarBackImageButton.setOnClickListener {
                (context as BaseActivity).finish()
            }
            toolbarBackImageButton.contentDescription = getString(R.string.cronos__action_back)
        } else {
            toolbarBackImageButton.visibility = View.INVISIBLE
        }
        // A null menuTitle leaves the title empty.
        toolbarTitleTextView.text = menuTitle

        // Configure events of the search bar
        searchBarEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The Done key runs the filter and returns true to consume the event; any other
                // action returns false so default handling goes on.
                filter()
                return@setOnEditorActionListener true
            }
            false
        }
        searchBarEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Both onTextChanged and afterTextChanged call filter, so each edit filters twice with
            // the same text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { filter() }
            override fun afterTextChanged(s: Editable) { filter() }
        })

        // Configure the swipe refresh layout
        swipeRefreshLayout.setOnRefreshListener {
            // The refresh spinner is cleared right after the request is sent, not when the result
            // arrives; the progress dialog driven by the LOADING status shows the wait instead.
            getPenalties()
            swipeRefreshLayout.isRefreshing = false
        }

        // Create progress dialog to show the loading status
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context).apply {
                setMessage(getString(R.string.cronos__wait))
                setCancelable(false)
            }
        }

        // Configure view model
        setupViewModel()

        // Get account
        val account = AppData.getAccount(context)
        // With at least one authorized profile, the strip is built and index 0, the account's own
        // profile, is selected. Otherwise the strip is hidden and selectedProfile becomes
        // account.profile, which is null when there is no account, so the request then carries a
        // null token.
        if (account != null && account.authorized_profiles != null && account.authorized_profiles!!.size > 0) {
            // This must run before getPenalties below, because it sets selectedProfile, whose
            // session token goes into the request.
            loadAuthorizedProfiles(account, 0)
            profilesHorizontalScrollView.visibility = View.VISIBLE
        } else {
            selectedProfile = account?.profile
            profilesHorizontalScrollView.visibility = View.GONE
        }

        // Get penalties
        getPenalties()

        // Return the created view
        return view
    }

    /**
     * -------------------------------------------------------------------
     * setupViewModel()
     * -------------------------------------------------------------------
     * Configure the view model.
     */
    private fun setupViewModel() {
        // The observer is bound to the view's lifecycle, so it stops with the view and is
        // registered again on each onCreateView.
        personViewModel.getPenaltiesLiveData.observe(viewLifecycleOwner)
        {
            try {
                // LOADING only shows the dialog. Every other status goes into the inner block,
                // whose finally dismisses the dialog even if handling throws; the outer catch
                // turns any exception into the generic error toast.
                when (it.status) {
                    Status.LOADING -> {
                        // Show progress
                        progressDialog?.show()
                    }

                    else -> {
                        // Hide progress once the result is handled
                        try {
                            when (it.status) {
                                Status.UNKNOWN_ERROR -> {
                                    // Show toast
                                    Toast.makeText(
                                        context,
                                        getString(R.string.cronos__error_027),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                // On a network error, a dialog from Utils.toast is shown; its
                                // action pops the back stack, leaving this list.
                                Status.NETWORK_ERROR -> {
                                    // Show error
                                    Utils.toast(
                                        requireActivity(),
                                        getString(R.string.cronos__error_020),
                                        false
                                    ) { _, _ ->
                                        // Back
                                        requireActivity().supportFragmentManager.popBackStack()
                                    }.show()
                                }
                                // The backend's own error message is shown; it may be null when
                                // the result carries no error.
                                Status.BACKEND_ERROR -> {
                                    // Show error
                                    Utils.toast(
                                        requireActivity(),
                                        it.error?.message,
                                        false
                                    ) { _, _ ->
                                        // Back
                                        requireActivity().supportFragmentManager.popBackStack()
                                    }.show()
                                }
                                Status.SUCCESS -> {
                                    // Create and configure the adapter
                                    adapter = if (context != null) {
                                        PenaltyAdapter(
                                            context!!,
                                            it.data ?: listOf()
                                        )
                                    } else {
                                        null
                                    }

                                    // Assign the adapter
                                    penaltiesListView.adapter = adapter
                                    // ListView shows this layout instead of the list whenever the
                                    // adapter is null or has no items.
                                    penaltiesListView.emptyView = emptyElementRelativeLayout
                                    penaltiesListView.onItemClickListener = this

                                    // Filter
                                    filter()
                                }
                                else -> {
                                }
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                // Show toast
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * -------------------------------------------------------------------
     * onItemClick(...)
     * -------------------------------------------------------------------
     * Action to the click in a penalty item.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Get the cell selected
        val item = adapter?.getItem(position)

        // Create bundle data
        val bundle = Bundle()
        // The item is null when there is no adapter, in which case a null penalty code is sent.
        bundle.putString("penalty_code", item?.penalty_code)
        // The detail screen gets the same profile whose token fetched this list; the fragment is
        // added over the list rather than replacing it, so Back returns here.
        bundle.putParcelable("profile", selectedProfile)

        // Instance the fragment
        val fragment = PenaltyDetailFragment()

        // Pass the bundled data to the fragment
        fragment.arguments = bundle

        // Open the fragment
        requireActivity().supportFragmentManager.beginTransaction()
            .add(R.id.cronos__content_frame_layout, fragment, "PenaltyDetailFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * -------------------------------------------------------------------
     * loadAuthorizedProfiles(...)
     * -------------------------------------------------------------------
     * Load the profiles authorized.
     *
     * @param account
     *  The account logged.
     * @param selectedProfile
     *  Index of the profile to select.
     */
    private fun loadAuthorizedProfiles(account: Account, selectedProfile: Int) {
        // The parameter is an index that shadows the field, hence this. The strip is cleared and
        // rebuilt from scratch on each call, and the field stays null unless an index matches.
        this.selectedProfile = null
        profilesLinearLayout.removeAllViews()

        // Load profiles
        val profiles = mutableListOf<Profile>()
        // The account's own profile must be non-null and always takes index 0, with authorized
        // profiles following. For example, two authorized profiles give three rows tagged 0, 1 and
        // 2.
        profiles.add(account.profile!!)
        for (authorizedProfile in account.authorized_profiles!!) {
            profiles.add(authorizedProfile)
        }

        // Iterate the profiles
        var index = 0
        for (profile in profiles) {
            // Create a profile row
            val profileLinearLayout = requireActivity().layoutInflater.inflate(R.layout.cronos__row_profile, null)
            val profileAvatarShapeableImageView =
                profileLinearLayout.findViewById<ShapeableImageView>(R.id.cronos__profile_avatar_shapeable_image_view)
            val profileInitialsTextView =
                profileLinearLayout.findViewById<TextView>(R.id.cronos__profile_initials_text_view)
            val profileNameTextView =
                profileLinearLayout.findViewById<TextView>(R.id.cronos__profile_first_name_text_view)

            // Show the avatar
            if (profile.avatar != null) {
                // Load the avatar
                try {
                    ImageLoader.getInstance().displayImage(
                        "base64://data:image/jpeg;base64,${profile.avatar}",
                        profileAvatarShapeableImageView,
                        DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .resetViewBeforeLoading(true)
                            .cacheOnDisk(true)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .considerExifParams(true)
                            .build()
                    )
                } catch (e: Exception) {
                }

                // Configure the image view
                profileAvatarShapeableImageView.visibility = View.VISIBLE
                profileInitialsTextView.visibility = View.GONE
            } else {
                // Calculate the initials
                val firstInitial = profile.person_firstname.orEmpty().take(1).uppercase(Locale.getDefault())
                // Initials take the first letter of each name, uppercased. For example, "ana" and
                // "ruiz" give "AR"; a null or empty name contributes nothing.
                val secondInitial = profile.person_lastname.orEmpty().take(1).uppercase(Locale.getDefault())

                // Show initials
                profileInitialsTextView.text = firstInitial + secondInitial
                (profileInitialsTextView.background as GradientDrawable).setColor(Color.parseColor(profile.avatar_color))
                profileAvatarShapeableImageView.visibility = View.GONE
                profileInitialsTextView.visibility = View.VISIBLE
            }

            // Configure the profile
            profileNameTextView.text = profile.person_firstname
            // Screen readers announce the row by the profile's first name.
            profileLinearLayout.contentDescription = profile.person_firstname
            // A tap rebuilds the strip with this row's tag as the new selection and then requests
            // penalties with that profile's token. The tag is set just below, before any tap can
            // happen.
            profileLinearLayout.setOnClickListener {
                loadAuthorizedProfiles(account, it.tag as Int)
                getPenalties()
            }
            profileLinearLayout.tag = index

            // Check if the profile is selected
            if (selectedProfile == index) {
                this.selectedProfile = profile
                profileNameTextView.setTextColor(Color.BLACK)
                profileLinearLayout.isSelected = true
            } else {
                profileNameTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__grey_555))
                profileLinearLayout.isSelected = false
            }

            // Append to the layout
            profilesLinearLayout.addView(profileLinearLayout)

            // Increment the index
            index += 1
        }
    }

    /**
     * -------------------------------------------------------------------
     * getPenalties()
     * -------------------------------------------------------------------
     * Get the penalties.
     */
    private fun getPenalties() {
        // The request takes the server from AppData, the menu code or an empty string, and the
        // selected profile's session token, which is null when no profile is selected.
        personViewModel.getPenalties(
            AppData.getRequestServer(),
            menuCode ?: "",
            selectedProfile?.session_token
        )
    }

    /**
     * -------------------------------------------------------------------
     * filter()
     * -------------------------------------------------------------------
     * Filter the listview.
     */
    private fun filter() {
        // The text is read fresh from the search bar each time, so every caller filters by the
        // current query.
        val text = searchBarEditText.text.toString()
        // Text that Utils.stringIsNullOrEmpty rejects clears any filter through resetFilter; other
        // text is passed to the adapter's Filter.
        if (!Utils.stringIsNullOrEmpty(text)) {
            // Android's Filter works asynchronously, so the list updates after this call returns.
            adapter?.filter?.filter(text)
        } else {
            adapter?.resetFilter()
        }
    }
}
