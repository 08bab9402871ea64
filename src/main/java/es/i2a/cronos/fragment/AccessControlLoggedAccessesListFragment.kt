/*
 * Shows the logged accesses for the signed-in account as a list, fetched through a view model and
 * narrowed by a search bar. onCreateView binds the views, reads menuCode and menuTitle from the
 * arguments, wires the listeners and builds the progress dialog. It then starts observing the view
 * model, builds the profile strip and sends the first request. selectedProfile is the state these
 * steps share: loadAuthorizedProfiles sets it and getLoggedAccess sends its session token. Results
 * arrive in the LiveData observer, which installs a fresh adapter and reapplies the current search
 * text.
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
import es.i2a.cronos.adapter.LoggedAccessAdapter
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.AccessControlViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.Locale

/**
 * Also serves as the list's item click listener; it is attached to the ListView in the success
 * branch of the observer.
 */
class AccessControlLoggedAccessesListFragment : BaseFragment(), AdapterView.OnItemClickListener {

    // UI elements
    private lateinit var profilesHorizontalScrollView: HorizontalScrollView
    /**
     * Holds one inflated row per profile; each selection clears and rebuilds every row.
     */
    private lateinit var profilesLinearLayout: LinearLayout
    private lateinit var loggedAccessListView: ListView
    /**
     * Set as the ListView's empty view, so it shows whenever the adapter has no items.
     */
    private lateinit var emptyElementRelativeLayout: RelativeLayout
    private lateinit var searchBarEditText: EditText

    // Progress dialog
    private var progressDialog: ProgressDialog? = null

    // Bundle Data
    private var menuCode: String? = null
    /**
     * Stays null when the fragment has no arguments, which leaves the toolbar title empty.
     */
    private var menuTitle: String? = null

    // Selected profile
    private var selectedProfile: Profile? = null

    // List
    private var adapter: LoggedAccessAdapter? = null

    // ViewModel
    private val accessControlViewModel: AccessControlViewModel by lazy {

        // Scoped to this fragment as the ViewModelStoreOwner and created on first access, which
        // happens in setupViewModel.
        ViewModelProvider(
            this,
            ViewModelFactory(requireActivity().application) as ViewModelProvider.Factory
        )[AccessControlViewModel::class.java]
    }

    @Suppress("DEPRECATION")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Captured so listeners declared as anonymous objects can reach the fragment; inside an
        // object expression, this refers to the object itself.
        val fragment = this
        val view = inflater.inflate(R.layout.cronos__fragment_access_control_logged_accesses_list, container, false)

        // Top toolbar elements
        val backImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val titleTextView = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)

        // Profiles
        profilesHorizontalScrollView = view.findViewById(R.id.cronos__profiles_horizontal_scroll_view)
        profilesLinearLayout = view.findViewById(R.id.cronos__profiles_linear_layout)

        // Swipe to refresh
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.cronos__carts_swipe_refresh_layout)

        // List
        loggedAccessListView = view.findViewById(R.id.cronos__logged_access_list_view)
        emptyElementRelativeLayout = view.findViewById(R.id.cronos__empty_element_relative_layout)
        searchBarEditText = view.findViewById(R.id.cronos__search_bar_edit_text)

        // Bundle data
        if (arguments != null) {
            // Either key may be absent and yield null; getLoggedAccess sends an empty code when
            // menuCode is null.
            menuCode = requireArguments().getString("menuCode")
            menuTitle = requireArguments().getString("menuTitle")
        }

        // The host must extend BaseActivity; any other host throws ClassCastException here.
        val baseActivity = context as BaseActivity
        // Compares the host's simple class name as a string, so the back button only appears when
        // the host is not named MainActivity.
        if (baseActivity.javaClass.simpleName != "MainActivity") {

            backImageButton.visibility = View.VISIBLE

            // Listener
            backImageButton.setOnClickListener {

                // Finishes the whole host activity rather than popping this fragment.
                val baseActivity = fragment.context as BaseActivity?
                baseActivity?.finish()
            }
            backImageButton.contentDescription = getString(R.string.cronos__action_back)
        } else {
            // INVISIBLE keeps the button's space in the layout, unlike GONE.
            backImageButton.visibility = View.INVISIBLE
        }

        // Title
        titleTextView.text = menuTitle

        // Search
        searchBarEditText.setOnEditorActionListener { _, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {

                // The Done action filters and consumes the event; other actions return false so
                // their default handling still runs.
                fragment.filter()
                true
            } else {
                false
            }
        }

        // Change of the edit text content
        searchBarEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence, start: Int,
                count: Int, after: Int
            ) = Unit

            // Together with afterTextChanged, a single edit runs filter twice.
            override fun onTextChanged(
                s: CharSequence, start: Int,
                before: Int, count: Int
            ) = fragment.filter()

            override fun afterTextChanged(s: Editable) = fragment.filter()
        })

        // Swipe to refresh
        swipeRefreshLayout.setOnRefreshListener {

            // The spinner is cleared at once; loading feedback comes from the progress dialog
            // shown by the LOADING status.
            fragment.getLoggedAccess()
            swipeRefreshLayout.isRefreshing = false
        }

        // Init progress dialog
        if (progressDialog == null) {

            // Created once per fragment instance, so a recreated view reuses the same dialog.
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // View model
        setupViewModel()

        // Load account profiles
        val account = AppData.getAccount(context)

        // The strip appears only when authorized_profiles is non-empty; index 0, the account's own
        // profile, starts out selected.
        if (account != null && (account.authorized_profiles?.size ?: 0) > 0) {

            loadAuthorizedProfiles(account, 0)

            profilesHorizontalScrollView.visibility = View.VISIBLE
        } else {

            // Without authorized profiles, the account's own profile is used; with no account,
            // selectedProfile is null and the request carries a null token.
            selectedProfile = account?.profile
            profilesHorizontalScrollView.visibility = View.GONE
        }

        // Request API
        getLoggedAccess()

        // The request above runs after the profile selection, so it carries the chosen profile's
        // token.
        return view
    }

    /**
     * Setup View Model
     */
    private fun setupViewModel() {

        val fragment = this

        // Logged access
        accessControlViewModel.getAccessControlLoggedAccessesLiveData.observe(
                viewLifecycleOwner) wrappedData@{

            // Any exception inside the handler, such as requireActivity on a detached fragment,
            // ends in a generic toast.
            try {
                when (it.status) {
                    // LOADING shows the dialog and bypasses the inner finally; every other status
                    // dismisses it there.
                    Status.LOADING -> progressDialog?.show()
                    else -> try {

                        when (it.status) {
                            Status.SUCCESS -> {

                                // A new adapter replaces the old one on each success; with no
                                // context the adapter is null and the list shows nothing.
                                adapter = context?.let { context ->

                                    LoggedAccessAdapter(context,
                                        it.data ?: listOf(),)
                                }

                                loggedAccessListView.adapter = adapter
                                loggedAccessListView.emptyView = emptyElementRelativeLayout
                                // filter runs right after, so search text typed before the data
                                // arrived still applies.
                                loggedAccessListView.onItemClickListener = this

                                // Filter action
                                fragment.filter()
                            }
                            Status.BACKEND_ERROR -> {

                                // Shows the server's error message; the callback pops the fragment
                                // back stack, leaving this screen.
                                Utils.toast(requireActivity(),
                                    it.error?.message,
                                    false
                                ) { _, _ ->

                                    requireActivity().supportFragmentManager.popBackStack()
                                }.show()
                            }
                            Status.NETWORK_ERROR -> {

                                // Network errors also leave the screen through the back stack once
                                // the dialog's callback fires.
                                val message = getString(R.string.cronos__error_020)
                                val dialog = Utils.toast(requireActivity(),
                                        message,
                                        false) { _, _ ->

                                    requireActivity().supportFragmentManager.popBackStack()
                                }
                                dialog.show()
                            }
                            Status.UNKNOWN_ERROR -> {

                                // Unlike the other errors, an unknown error only shows a toast and
                                // keeps the screen open.
                                val message = getString(R.string.cronos__error_027)
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                            }
                            else -> Unit
                        }
                    } finally {
                        progressDialog?.dismiss()
                    }
                }
            } catch (ex: Exception) {

                val message = getString(R.string.cronos__error_027)
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Load profiles of the account
     *
     * @param account Account
     * @param selectedProfile Selected profile
     */
    private fun loadAuthorizedProfiles(account: Account, selectedProfile: Int) {

        // Cleared before rebuilding; if the index matches no row, it stays null and later requests
        // go without a token.
        this.selectedProfile = null
        profilesLinearLayout.removeAllViews()
        var i = 0
        val arrayList = ArrayList<Profile>()
        // The own profile goes first, so it always has index 0; a null profile throws here.
        arrayList.add(account.profile!!)

        for (item in account.authorized_profiles!!) {

            arrayList.add(item)
        }

        for (profile in arrayList) {

            val vi = requireActivity().layoutInflater
            // Inflated without a parent, so the row's root layout params are not applied until
            // addView.
            val v = vi.inflate(R.layout.cronos__row_profile, null)

            // Avatar
            val avatarShapableImageView = v.findViewById<ShapeableImageView>(R.id.cronos__profile_avatar_shapeable_image_view)
            val initialsTextView = v.findViewById<TextView>(R.id.cronos__profile_initials_text_view)
            val firstnameTextView = v.findViewById<TextView>(R.id.cronos__profile_first_name_text_view)

            // Avatar image or avatar initials
            if (profile.avatar != null) {

                avatarShapableImageView.visibility = View.VISIBLE
                initialsTextView.visibility = View.GONE

                try {

                    val imageLoader = ImageLoader.getInstance()
                    val options = DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .resetViewBeforeLoading(true)
                            .cacheOnDisk(true)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .considerExifParams(true)
                            .build()

                    // The avatar is assumed to be base64 JPEG data, so it is wrapped in a base64
                    // data string; any loader exception is swallowed, leaving a blank image.
                    imageLoader.displayImage("base64://data:image/jpeg;base64," + profile.avatar!!,
                            avatarShapableImageView,
                            options)

                } catch (ex: Exception) {
                }

            } else {

                avatarShapableImageView.visibility = View.GONE
                initialsTextView.visibility = View.VISIBLE

                // Initials take the first character of first and last name; an empty or null name
                // adds none. A missing or unparsable avatar colour below throws.
                initialsTextView.text = (profile.person_firstname.orEmpty().take(1).uppercase(
                        Locale.getDefault()) +
                        profile.person_lastname.orEmpty().take(1).uppercase(Locale.getDefault()))
                // The initials view's background must be a GradientDrawable, or this cast throws.
                val drawable = initialsTextView.background as GradientDrawable
                drawable.setColor(Color.parseColor(profile.avatar_color))
            }

            // Firstname
            firstnameTextView.text = profile.person_firstname

            // Content description
            v.contentDescription = profile.person_firstname

            // Listener
            val fragment = this
            v.setOnClickListener {

                // The tag is the row's index, set below. Clicking the third row gives 2, so the
                // strip is rebuilt with profile 2 selected and the request uses its token.
                val selectedProfile = it.tag as Int

                fragment.loadAuthorizedProfiles(account, selectedProfile)
                fragment.getLoggedAccess()
            }

            // Selected profile
            v.tag = i
            // Only the row whose index matches the argument becomes selectedProfile; it is marked
            // selected and its name turns black.
            if (selectedProfile == i) {

                this.selectedProfile = profile

                firstnameTextView.setTextColor(Color.BLACK)
                v.isSelected = true
            } else {

                firstnameTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__grey_555))
                v.isSelected = false
            }

            // Add view
            profilesLinearLayout.addView(v)

            // The counter matches the row's position in arrayList and becomes that row's tag.
            i++
        }
    }

    /**
     * Get logged access
     */
    private fun getLoggedAccess() {

        // Each call re-runs the view model request, and the result reaches the observer registered
        // in setupViewModel.
        accessControlViewModel.getAccessControlLoggedAccesses(
                AppData.getRequestServer(),
                if (menuCode == null) ""
                else menuCode!!,
                selectedProfile?.session_token
        )
    }

    /**
     * Filter logged access adapter
     */
    private fun filter() {

        // Reads the live search text, so filtering always uses the current input.
        val filter = searchBarEditText.text.toString()

        // A blank query restores the full list instead of filtering it with an empty string.
        if (!Utils.stringIsNullOrEmpty(filter)) {

            // Does nothing until the first successful load has created an adapter.
            adapter?.filter?.filter(filter)
        } else {

            adapter?.resetFilter()
        }
    }

    /**
     * Item clicks are accepted but trigger no action.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) = Unit
}
