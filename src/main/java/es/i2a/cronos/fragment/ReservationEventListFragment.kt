/*
 * Shows the reservation events of one menu for a chosen profile, narrows them by search text, and
 * opens a cart's detail when a row is tapped. onCreateView reads the arguments and wires the
 * views. It then registers an observer on the CartsViewModel LiveData, chooses the starting
 * profile and starts the first fetch. The observer reacts to each status: it builds a new adapter
 * on success, shows or hides the shared progress dialog, and reports errors. Tapping a profile in
 * the horizontal strip rebuilds the strip around that index and fetches again with that profile's
 * session token. The members that carry state between these steps are selectedProfile, adapter and
 * progressDialog.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.DialogInterface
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
import es.i2a.cronos.adapter.ReservationEventAdapter
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.Locale

/**
 * Registers itself as the ListView's item click listener each time a successful load installs a
 * new adapter.
 */
class ReservationEventListFragment: BaseFragment(), AdapterView.OnItemClickListener {
    /**
     * Read from the "menuCode" argument and passed to every fetch; a null value goes out as an
     * empty string.
     */
    private var menuCode: String? = null
    private var menuTitle: String? = null

    private lateinit var profilesHorizontalScrollView: HorizontalScrollView
    private lateinit var profilesLinearLayout: LinearLayout
    private lateinit var reservationsListView: ListView
    private lateinit var searchBarEditText: EditText
    private lateinit var emptyElementRelativeLayout: RelativeLayout

    private var progressDialog: ProgressDialog? = null

    private var adapter: ReservationEventAdapter? = null
    /**
     * The profile whose session_token is used for fetching; while it is null, getCartItemsEvents
     * returns without calling the view model.
     */
    private var selectedProfile: Profile? = null

    /**
     * Created on first access, which happens in setupViewModel, and scoped to this fragment
     * through ViewModelProvider(this, ...); the fragment must be attached because requireActivity
     * is called.
     */
    private val cartsViewModel: CartsViewModel by lazy {
        val application = requireActivity().application
        val factory = ViewModelFactory(application)

        ViewModelProvider(this, factory).get(CartsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        /** Inflate layout and setup Views.  */
        var v = inflater.inflate(R.layout.cronos__fragment_reservation_event_list, container, false) as ViewGroup
        val ibBack = v.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val tvTitle = v.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        profilesHorizontalScrollView = v.findViewById(R.id.cronos__profiles_horizontal_scroll_view)
        profilesLinearLayout = v.findViewById(R.id.cronos__profiles_linear_layout)
        val srlCarts = v.findViewById<SwipeRefreshLayout>(R.id.cronos__carts_swipe_refresh_layout)
        reservationsListView = v.findViewById(R.id.cronos__reservations_list_view)
        emptyElementRelativeLayout = v.findViewById(R.id.cronos__empty_element_relative_layout)
        searchBarEditText = v.findViewById(R.id.cronos__search_bar_edit_text)

        // A missing bundle leaves both menuCode and menuTitle null, so the toolbar title is empty
        // and the fetch is sent an empty code.
        val arguments = arguments
        if (arguments != null) {
            menuCode = arguments.getString("menuCode")
            menuTitle = arguments.getString("menuTitle")
        }

        /** Setup imageButtonBack.  */
        if ((context as BaseActivity?)!!.javaClass.simpleName != "MainActivity") {
            ibBack.visibility = View.VISIBLE
            ibBack.setOnClickListener { (context as BaseActivity?)!!.finish() }
            ibBack.contentDescription = getString(R.string.cronos__action_back)
        } else {
            ibBack.visibility = View.INVISIBLE
        }

        /** Setup titleTextView. */
        tvTitle.text = menuTitle

        // Only the Done action runs the filter and consumes the event; returning false for other
        // actions leaves them to the default handling.
        searchBarEditText.setOnEditorActionListener { v1, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                filter()
                true
            } else {
                false
            }
        }

        // Each edit runs filter twice, in onTextChanged and again in afterTextChanged; both calls
        // apply the same current text, so the result is the same.
        searchBarEditText.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                filter()
            }

            override fun afterTextChanged(editable: Editable) {
                filter()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
        })

        /* Add event listener to SwipeRefreshLayout. */
        srlCarts.setOnRefreshListener {
            // The refresh spinner is cleared right after the request is issued; ongoing progress
            // is then shown only by the progress dialog when a LOADING status arrives.
            getCartItemsEvents()
            srlCarts.isRefreshing = false
        }

        // The dialog is built once per fragment instance and cannot be cancelled, so it stays
        // until a terminal status dismisses it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Registered before the first fetch below, so the results of that fetch reach the list.
        setupViewModel()

        /** Fill authorized profiles.  */
        val account = AppData.getAccount(context)
        when {
            // With no account, or with no authorized profiles, the account's own profile is used
            // and the strip is hidden. A null account leaves selectedProfile null, so nothing is
            // fetched.
            account == null || account.authorized_profiles == null || account.authorized_profiles!!.size <= 0 -> {
                selectedProfile = account?.profile
                profilesHorizontalScrollView.visibility = View.GONE
            }
            else -> {
                // Index 0 is the account's own profile, because loadAuthorizedProfiles puts it
                // first.
                loadAuthorizedProfiles(account, 0)
                profilesHorizontalScrollView.visibility = View.VISIBLE
            }
        }

        /** Get list.  */
        getCartItemsEvents()

        return v
    }

    private fun setupViewModel() {
        // Bound to viewLifecycleOwner, so updates stop when this fragment's view is destroyed.
        cartsViewModel.getCartItemsLiveData.observe(viewLifecycleOwner, { wrapper ->
            try {
                when (wrapper.status) {
                    // Each success replaces the adapter, using an empty list if the data is null.
                    // Calling filter afterwards reapplies the current search text to the fresh
                    // rows, so a refresh keeps the user's search.
                    Status.SUCCESS -> try {
                        /** Fill events ListView.  */
                        adapter = context?.let { ReservationEventAdapter(it, wrapper.data ?: listOf()) }
                        reservationsListView.adapter = adapter
                        reservationsListView.emptyView = emptyElementRelativeLayout
                        reservationsListView.onItemClickListener = this
                        filter()
                    } finally {
                        progressDialog?.dismiss()
                    }
                    // The dialog's button pops the back stack and leaves this screen; every
                    // terminal branch dismisses the progress dialog in finally, even if showing
                    // the message throws.
                    Status.BACKEND_ERROR -> try {
                        /** Print error.  */
                        Utils.toast(requireActivity(), wrapper.error?.message, false) { _: DialogInterface?, _: Int ->
                            requireActivity().supportFragmentManager.popBackStack()
                        }.show()
                    } finally {
                        progressDialog?.dismiss()
                    }
                    Status.NETWORK_ERROR -> try {
                        /** Print error.  */
                        Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _: DialogInterface?, _: Int ->
                            requireActivity().supportFragmentManager.popBackStack()
                        }.show()
                    } finally {
                        progressDialog?.dismiss()
                    }
                    // LOADING only shows the dialog; RESET leaves the screen unchanged.
                    Status.LOADING -> progressDialog?.show()
                    Status.UNKNOWN_ERROR -> try {
                        /** Print error.  */
                        Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                    } finally {
                        progressDialog?.dismiss()
                    }
                    Status.RESET -> {}
                }
            } catch (e: Exception) {
                // Any exception while handling a status ends in this generic toast; for terminal
                // statuses the finally blocks have already dismissed the dialog.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })
    }

    /** Click listener for ListView rows.  */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // A null adapter makes the event null, so both arguments below are sent as null.
        val event = adapter?.getItem(position)

        /** Navigate to cart detail page.  */
        val arguments = Bundle()
        arguments.putString("facility_code", event?.facility_code)
        arguments.putString("cart_code", event?.cart_code)
        val fragment = CartDetailFragment()
        fragment.arguments = arguments
        // The detail fragment is added on top rather than replacing this one, so pressing back
        // returns here with its state kept.
        requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.cronos__content_frame_layout, fragment,"CartDetailFragment")
                .addToBackStack(null)
                .commit()
    }

    /** Loads authorized profiles.
     * @param account         Account entity.
     * @param selectedProfile Selected profile position.
     */
    private fun loadAuthorizedProfiles(account: Account, selectedProfile: Int) {
        // Cleared so that only the row matching the requested index sets it; an index with no
        // matching row leaves it null, and the following fetch is skipped.
        this.selectedProfile = null
        /** Delete those profiles.  */
        profilesLinearLayout.removeAllViews()

        /** Get own profile and authorized profiles.  */
        val authorizedProfiles = ArrayList<Profile>()
        // Order is own profile first, then authorized profiles in account order; row tags index
        // this list. Example: own profile plus two authorized gives tags 0, 1, 2, and tag 2
        // selects the second authorized profile.
        authorizedProfiles.add(account.profile!!)
        for (authorizedProfile in account.authorized_profiles!!) {
            authorizedProfiles.add(authorizedProfile)
        }

        /** Fill list.  */
        var counter = 0
        for (profile in authorizedProfiles) {
            val inflater = requireActivity().layoutInflater
            val row =  inflater.inflate(R.layout.cronos__row_profile, null)
            val ivAvatar = row.findViewById<ShapeableImageView>(R.id.cronos__profile_avatar_shapeable_image_view)
            val tvInitials = row.findViewById<TextView>(R.id.cronos__profile_initials_text_view)
            val tvFirstName = row.findViewById<TextView>(R.id.cronos__profile_first_name_text_view)

            /** Paint avatar if exists.  */
            if (profile.avatar != null) {
                try {
                    // The avatar string is appended to a base64 JPEG data prefix and handed to the
                    // image loader with memory and disk caching. Any exception from this call is
                    // swallowed, and the image view is still shown instead of the initials.
                    ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + profile.avatar, ivAvatar, DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .resetViewBeforeLoading(true)
                            .cacheOnDisk(true)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .considerExifParams(true)
                            .build())
                } catch (e: Exception) {
                    /** Do nothing.  */
                }
                ivAvatar.visibility = View.VISIBLE
                tvInitials.visibility = View.GONE
            } else {
                /** Paint initials if there is no avatar.  */
                val initials = profile.person_firstname!!.substring(0, 1).uppercase(Locale.getDefault()) +
                        profile.person_lastname!!.substring(0, 1).uppercase(Locale.getDefault())
                // Built from the first character of each name, uppercased, e.g. "ana" and "lopez"
                // give "AL". Both names must be non-null and non-empty here.
                tvInitials.text = initials
                val shape = tvInitials.background as GradientDrawable
                // The initials circle is tinted with avatar_color, which must be in a format
                // Color.parseColor accepts, such as "#RRGGBB".
                shape.setColor(Color.parseColor(profile.avatar_color))
                ivAvatar.visibility = View.GONE
                tvInitials.visibility = View.VISIBLE
            }
            tvFirstName.text = profile.person_firstname
            row.contentDescription = profile.person_firstname

            /** Add event listener.  */
            row.setOnClickListener { view ->
                val position = view.tag as Int
                // A tap rebuilds the whole strip so that the tapped index becomes selected, and
                // then fetches again with the newly selected profile's token.
                loadAuthorizedProfiles(account, position)
                getCartItemsEvents()
            }
            // Set after the listener is attached; the listener reads it only at click time, so the
            // order does not matter.
            row.tag = counter

            /** Save selected profile and set selected style.  */
            if (selectedProfile == counter) {
                this.selectedProfile = profile
                tvFirstName.setTextColor(Color.BLACK)
                row.isSelected = true
            } else {
                tvFirstName.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__grey_555))
                row.isSelected = false
            }

            /** Add row into LinearLayout.  */
            profilesLinearLayout.addView(row)

            counter++
        }
    }

    /** Call backend for get CartItemsEvents and get the LiveData response.
     */
    private fun getCartItemsEvents() {
        // No fetch is made while selectedProfile is null; onCreateView and the profile-row
        // click both assign it first. A null menuCode is sent as an empty string.
        cartsViewModel.getCartItemsEvents(AppData.requestServer, menuCode ?: "", selectedProfile?.session_token ?: return)
    }

    /**
     * Called after each successful load as well as on every edit. An empty query clears any
     * earlier filter through resetFilter, and a non-empty one is passed to the adapter's filter;
     * with no adapter yet, nothing happens.
     */
    private fun filter() {
        /** Filter adapter data.  */
        val query = searchBarEditText.text.toString()
        if (!Utils.stringIsNullOrEmpty(query)) {
            adapter?.filter?.filter(query)
        } else {
            adapter?.resetFilter()
        }
    }
}
