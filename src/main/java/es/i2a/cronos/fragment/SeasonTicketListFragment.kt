/*
 * Shows the season-ticket cart items of the signed-in account, and lets the user switch between
 * the account's own profile and any authorized profiles, search the list and pull to refresh.
 * onCreateView binds the views, reads the menu arguments, wires the listeners, starts observing
 * the view model, builds the profile strip and then asks for the items. Results come back through
 * LiveData, which drives the progress dialog, error messages and list adapter. selectedProfile is
 * the shared state: loadAuthorizedProfiles sets it and getCartItemsSeasonTicket sends its session
 * token, doing nothing while it is null. Tapping an item opens CartDetailFragment with that item's
 * codes.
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
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.adapter.SeasonTicketAdapter
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.Locale

class SeasonTicketListFragment : BaseFragment(), AdapterView.OnItemClickListener {

    /**
     * Scoped to this fragment and created on first use in setupViewModel, so it needs the fragment
     * attached to an activity at that point.
     */
    private val cartsViewModel by lazy {
        ViewModelProvider(
            this, ViewModelFactory(requireActivity().application)
        )[CartsViewModel::class.java]
    }

    private lateinit var profilesHorizontalScrollView: HorizontalScrollView
    private lateinit var profilesLinearLayout: LinearLayout
    private lateinit var seasonTicketsListView: ListView
    private lateinit var emptyElementRelativeLayout: RelativeLayout
    private lateinit var searchBarEditText: EditText

    private var adapter: SeasonTicketAdapter? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Sent with every request, or an empty string when the arguments did not carry it.
     */
    private var menuCode: String? = null
    private var menuTitle: String? = null
    /**
     * Profile whose session token is sent; while null no request is made at all.
     */
    private var selectedProfile: Profile? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(
        R.layout.cronos__fragment_season_ticket_list, container, false
    ).apply {
        val backImageButton = findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val toolbarTitleTextView = findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        profilesHorizontalScrollView = findViewById(R.id.cronos__profiles_horizontal_scroll_view)
        profilesLinearLayout = findViewById(R.id.cronos__profiles_linear_layout)
        val swipeRefreshLayout =
            findViewById<SwipeRefreshLayout>(R.id.cronos__carts_swipe_refresh_layout)
        seasonTicketsListView = findViewById(R.id.cronos__season_tickets_list_view)
        emptyElementRelativeLayout = findViewById(R.id.cronos__empty_element_relative_layout)
        searchBarEditText = findViewById(R.id.cronos__search_bar_edit_text)

        // Extract extras
        val extras = arguments

        // With no arguments, menuCode and menuTitle stay null and the toolbar title is left blank.
        if (extras != null) {
            menuCode = extras.getString("menuCode")
            menuTitle = extras.getString("menuTitle")
        }

        // Back button and toolbar title
        if ((this@SeasonTicketListFragment.context as BaseActivity).javaClass.simpleName
                != "MainActivity"
        ) {
            // The back button shows only when the host activity's simple class name is not
            // "MainActivity", and pressing it finishes the whole activity rather than popping a
            // fragment.
            backImageButton.visibility = View.VISIBLE
            backImageButton.setOnClickListener{ (this@SeasonTicketListFragment.context as BaseActivity).finish() }
            backImageButton.contentDescription = getString(R.string.cronos__action_back)
        } else {
            backImageButton.visibility = View.INVISIBLE
        }

        toolbarTitleTextView.text = menuTitle


        // Search bar
        searchBarEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                filter()
                true
            } else {
                false
            }
        }

        // filter runs twice per edit, once in onTextChanged and once in afterTextChanged, and once
        // more on the Done key. Before the first successful load the adapter is null, so these
        // calls do nothing.
        searchBarEditText.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                filter()
            }

            override fun afterTextChanged(s: Editable) {
                filter()
            }
        })

        // Pull to refresh
        swipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner is cleared at once; the progress dialog shown for the LOADING
            // status gives the feedback instead.
            getCartItemsSeasonTicket()
            swipeRefreshLayout.isRefreshing = false
        }

        // Created once and not cancelable, so the user waits until the observer sees a status
        // other than LOADING and dismisses it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this@SeasonTicketListFragment.context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        setupViewModel()

        // Load profiles
        val account = AppData.getAccount(this@SeasonTicketListFragment.context)

        // When authorized profiles exist, index 0 (the account's own profile) starts selected.
        // Otherwise the account's profile is used directly and the strip is hidden. A null account
        // leaves selectedProfile null, so no items are requested.
        if (account?.authorized_profiles != null &&
            account.authorized_profiles.isNotEmpty()
        ) {
            // Account with authorized profiles
            loadAuthorizedProfiles(account, 0)

            profilesHorizontalScrollView.visibility = View.VISIBLE
        } else {
            selectedProfile = account?.profile
            profilesHorizontalScrollView.visibility = View.GONE
        }

        // Get season tickets
        getCartItemsSeasonTicket()
    }

    private fun setupViewModel() {
        // Bound to viewLifecycleOwner, so updates stop once this fragment's view is destroyed.
        cartsViewModel.getCartItemsLiveData.observe(viewLifecycleOwner) { wrapper: ResultWrapper<List<CartItem>> ->
            try {
                when (wrapper.status) {
                    Status.LOADING -> progressDialog?.show()

                    Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()

                    // Network and backend errors show a dialog whose button pops the activity's
                    // fragment back stack.
                    Status.NETWORK_ERROR -> Utils.toast(
                        requireActivity(),
                        getString(R.string.cronos__error_020),
                        false
                    ) { dialog: DialogInterface?, which: Int -> requireActivity().supportFragmentManager.popBackStack() }.show()

                    Status.BACKEND_ERROR -> Utils.toast(
                        requireActivity(),
                        wrapper.error?.message,
                        false
                    ) { dialog: DialogInterface?, which: Int -> requireActivity().supportFragmentManager.popBackStack() }.show()

                    Status.SUCCESS -> {
                        // A new adapter is built on each success, and null data becomes an empty
                        // list. With no context the adapter is null and the list shows its empty
                        // view.
                        this.adapter = context?.let { SeasonTicketAdapter(it, wrapper.data ?: emptyList()) }
                        seasonTicketsListView.adapter = this.adapter
                        seasonTicketsListView.emptyView = emptyElementRelativeLayout
                        seasonTicketsListView.onItemClickListener = this@SeasonTicketListFragment

                        // Reapplies the current search text to the freshly loaded items.
                        filter()
                    }

                    else -> {}
                }
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // The dialog stays visible while loading
                if (wrapper.status != Status.LOADING) {
                    // Placed in finally so the dialog also closes after an exception or a status
                    // the when ignores.
                    progressDialog?.dismiss()
                }
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // With no adapter the item is null and the bundle carries null codes.
        val item = this.adapter?.getItem(position)
        // create bundle that associate a name with a value
        val bundle = bundleOf(
            "facility_code" to item?.facility_code,
            "cart_code" to item?.cart_code)
        // start CartDetailFragment and add bundle as an argument
        requireActivity().supportFragmentManager
            .beginTransaction()
            .add(
                R.id.cronos__content_frame_layout,
                CartDetailFragment().also { it.arguments = bundle },
                "CartDetailFragment"
            )
            .addToBackStack(null)
            .commit()
    }

    /**
     * The Int parameter is a row index and shadows the field, hence this.selectedProfile. The
     * strip is rebuilt from scratch: index 0 is account.profile, then the authorized profiles in
     * order. For example, with two authorized profiles the rows get tags 0, 1 and 2, and passing 2
     * selects the second authorized profile. An index with no row leaves the field null.
     */
    private fun loadAuthorizedProfiles(account: Account, selectedProfile: Int) {
        this.selectedProfile = null
        profilesLinearLayout.removeAllViews()

        // Fill the list of profiles
        val profiles = mutableListOf<Profile>().apply {
            // Requires account.profile to be non-null; !! throws otherwise.
            add(account.profile!!)

            for (profile in account.authorized_profiles!!) {
                add(profile)
            }
        }

        var i = 0

        for (profile in profiles) {
            val row =
                requireActivity().layoutInflater.inflate(R.layout.cronos__row_profile, null, false)
            val profileAvatarShapeableImageView =
                row.findViewById<ShapeableImageView>(R.id.cronos__profile_avatar_shapeable_image_view)
            val profileInitialsTextView =
                row.findViewById<TextView>(R.id.cronos__profile_initials_text_view)
            val profileFirstNameTextView =
                row.findViewById<TextView>(R.id.cronos__profile_first_name_text_view)

            if (profile.avatar != null) {
                try {
                    // The avatar string is appended to a base64 JPEG data prefix and loaded with
                    // memory and disk caching. Any exception is swallowed and the image view is
                    // still shown.
                    ImageLoader.getInstance().displayImage(
                        "base64://data:image/jpeg;base64," + profile.avatar,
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
                } catch (exception: Exception) {
                    // Do nothing ...
                }

                profileAvatarShapeableImageView.visibility = View.VISIBLE
                profileInitialsTextView.visibility = View.GONE

            } else {
                // Initials are the upper-cased first letters of the first and last name, e.g.
                // "ana" and "lopez" give "AL". Both names must be non-null and non-empty, the
                // background must be a GradientDrawable, and avatar_color must be a color string
                // Color.parseColor accepts, such as "#FF8800".
                profileInitialsTextView.text =
                    profile.person_firstname!!.substring(0, 1).uppercase(Locale.getDefault()) +
                            profile.person_lastname!!.substring(0, 1).uppercase(Locale.getDefault())
                (profileInitialsTextView.background as GradientDrawable)
                    .setColor(Color.parseColor(profile.avatar_color))

                profileAvatarShapeableImageView.visibility = View.GONE
                profileInitialsTextView.visibility = View.VISIBLE
            }

            profileFirstNameTextView.text = profile.person_firstname
            row.contentDescription = profile.person_firstname

            // The click reads the row's index from its tag and rebuilds the strip with that row
            // selected. It then refetches the items with the newly selected profile's token.
            row.setOnClickListener { view ->
                loadAuthorizedProfiles(account, view.tag as Int)
                getCartItemsSeasonTicket()
            }

            // Set after the listener, but the tag is only read when the row is clicked, so the
            // order does not matter.
            row.tag = i

            // Only the row matching the index sets the field, gets black name text and is marked
            // selected; every other row gets grey text.
            if (selectedProfile == i) {
                this.selectedProfile = profile
                profileFirstNameTextView.setTextColor(Color.BLACK)
                row.isSelected = true
            } else {
                profileFirstNameTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.cronos__grey_555
                    )
                )
                row.isSelected = false
            }

            profilesLinearLayout.addView(row)

            i++
        }
    }

    /**
     * The elvis return leaves the method before the view model is called when no profile is
     * selected.
     */
    private fun getCartItemsSeasonTicket() {
        cartsViewModel.getCartItemsSeasonTickets(
            AppData.requestServer,
            menuCode ?: "",
            selectedProfile?.session_token ?: return)
    }

    /**
     * Empty text restores the full list and any other text narrows it through the adapter's
     * filter. Both steps do nothing while the adapter is null.
     */
    private fun filter() {
        val query = this.searchBarEditText.text.toString()

        if (!Utils.stringIsNullOrEmpty(query)) {
            this.adapter?.filter?.filter(query)
        } else {
            this.adapter?.resetFilter()
        }
    }
}
