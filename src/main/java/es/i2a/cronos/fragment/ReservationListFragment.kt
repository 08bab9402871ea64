/*
 * Shows the reservations (cart items) for one menu, fetched through CartsViewModel for whichever
 * account profile is selected, with a search box that filters the list. onCreateView wires the
 * views, reads the menuCode and menuTitle arguments, starts observing the view model's LiveData,
 * builds the profile strip and then asks for data. Tapping a profile rebuilds the strip and asks
 * again. The observer shows a progress dialog while loading; for any other status it dismisses the
 * dialog and either reports the error or installs a new adapter. The selectedProfile field is the
 * state all of these share: while it is null, no request is made.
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
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.adapter.ReservationAdapter
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.Error
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.ArrayList
import java.util.Locale

class ReservationListFragment : BaseFragment(), AdapterView.OnItemClickListener {

    private var menuTitle: String? = null
    private var menuCode: String? = null
    private lateinit var profilesHorizontalScrollView: HorizontalScrollView
    private lateinit var profilesLinearLayout: LinearLayout
    private lateinit var reservationsListView: ListView
    private lateinit var emptyElementRelativeLayout: RelativeLayout
    private lateinit var searchBarEditText: EditText
    private var adapter: ReservationAdapter? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Profile whose session_token is sent with each request. It is set from account.profile when
     * the account has no authorized profiles, and otherwise by loadAuthorizedProfiles.
     */
    private var selectedProfile: Profile? = null

    /**
     * Scoped to this fragment through ViewModelProvider(this, ...). It is created on first access,
     * which requireActivity restricts to times when the fragment is attached.
     */
    private val cartsViewModel: CartsViewModel by lazy {

        val viewModelFactory = ViewModelFactory(requireActivity().application)

        ViewModelProvider(this, viewModelFactory)[CartsViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val viewGroup =
            inflater.inflate(
                R.layout.cronos__fragment_reservation_list,
                container,
                false
            ) as ViewGroup

        // Actionbar
        val backImageButton: ImageButton =
            viewGroup.findViewById(R.id.cronos__toolbar_back_image_button)

        val menuTitleTextView: TextView = viewGroup.findViewById(R.id.cronos__toolbar_title_text_view)

        profilesHorizontalScrollView =
            viewGroup.findViewById(R.id.cronos__profiles_horizontal_scroll_view)

        profilesLinearLayout = viewGroup.findViewById(R.id.cronos__profiles_linear_layout)

        val swipeRefreshLayout: SwipeRefreshLayout =
            viewGroup.findViewById(R.id.cronos__carts_swipe_refresh_layout)

        reservationsListView =
            viewGroup.findViewById(R.id.cronos__reservations_list_view)

        emptyElementRelativeLayout =
            viewGroup.findViewById(R.id.cronos__empty_element_relative_layout)

        searchBarEditText =
            viewGroup.findViewById(R.id.cronos__search_bar_edit_text)

        // Either argument may be missing. A null menuCode is sent as an empty string, and a null
        // menuTitle leaves the toolbar title empty.
        menuCode = arguments?.getString("menuCode")
        menuTitle = arguments?.getString("menuTitle")

        // Assumes the host is a BaseActivity; any other host throws ClassCastException here.
        val activity = context as BaseActivity

        // The host is identified by its simple class name string. On any host but one named
        // MainActivity, the back button finishes the whole activity instead of popping this
        // fragment.
        if (activity.javaClass.simpleName != "MainActivity") {

            backImageButton.visibility = View.VISIBLE

            backImageButton.setOnClickListener {

                (context as BaseActivity?)?.finish()
            }

            backImageButton.contentDescription = getString(R.string.cronos__action_back)

        } else {

            backImageButton.visibility = View.INVISIBLE
        }

        menuTitleTextView.text = menuTitle

        // Only the IME Done action is consumed (returns true) and reapplies the filter. Other
        // actions return false so the default handling still runs.
        searchBarEditText.setOnEditorActionListener { textView, actionId, event ->

            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {

                filter()

                true

            } else false
        }

        // Each edit reapplies the current search text from both onTextChanged and
        // afterTextChanged, so the list follows the box as the user types.
        searchBarEditText.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // NADA
            }

            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {

                filter()
            }

            override fun afterTextChanged(s: Editable) {

                filter()
            }
        })

        // The pull-to-refresh spinner is cleared at once. While the request runs, progress is
        // shown by the progress dialog on LOADING instead.
        swipeRefreshLayout.setOnRefreshListener {

            getCartItemsReservations()

            swipeRefreshLayout.isRefreshing = false
        }

        // Built only once per fragment instance, since the field outlives the view. It cannot be
        // cancelled, so the user waits until the observer dismisses it.
        if (progressDialog == null) {

            progressDialog = ProgressDialog(activity).apply {

                setMessage(getString(R.string.cronos__wait))

                setCancelable(false)
            }
        }

        setupViewModel()

        val account = AppData.getAccount(activity)

        // With no account, or no authorized profiles, the strip is hidden and the account's own
        // profile is used. With no account at all, selectedProfile stays null and the fetch below
        // does nothing.
        if (account == null || account.authorized_profiles == null || account.authorized_profiles!!.isEmpty()) {

            selectedProfile = account?.profile

            profilesHorizontalScrollView.visibility = View.GONE

        } else {

            // Index 0 is always the account's own profile, so it starts out selected.
            loadAuthorizedProfiles(account, 0)

            profilesHorizontalScrollView.visibility = View.VISIBLE
        }

        getCartItemsReservations()

        return viewGroup
    }

    private fun setupViewModel() {

        // The outer catch turns any exception thrown while handling a status into the generic
        // error toast.
        cartsViewModel.getCartItemsLiveData.observe(viewLifecycleOwner) { wrapper ->

            try {

                when (wrapper.status) {

                    Status.LOADING -> {

                        progressDialog?.show()
                    }

                    else -> {

                        // The finally block dismisses the dialog for every status other than
                        // LOADING, even when the handling code throws.
                        try {

                            when (wrapper.status) {

                                Status.UNKNOWN_ERROR -> {

                                    Toast.makeText(
                                        context,
                                        getString(R.string.cronos__error_027),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }

                                Status.NETWORK_ERROR -> {

                                    // The callback given to Utils.toast pops the activity's
                                    // fragment back stack, leaving this screen.
                                    Utils.toast(
                                        requireActivity(),
                                        getString(R.string.cronos__error_020),
                                        false
                                    ) { _: DialogInterface, _: Int ->

                                        requireActivity().supportFragmentManager.popBackStack()

                                    }.show()
                                }

                                Status.BACKEND_ERROR -> {

                                    // The message comes from the backend's error object and may be
                                    // null.
                                    val error: Error? = wrapper.error

                                    Utils.toast(
                                        requireActivity(),
                                        error?.message,
                                        false
                                    ) { _: DialogInterface, _: Int ->

                                        requireActivity().supportFragmentManager.popBackStack()

                                    }.show()
                                }

                                Status.SUCCESS -> {

                                    // Null data is treated as an empty list, so the empty view is
                                    // shown instead of rows.
                                    val cartItems: List<CartItem> = wrapper.data ?: emptyList()

                                    // A new adapter is built on each success. If the fragment has
                                    // no context, adapter is null and the list shows nothing.
                                    adapter = context?.let { ReservationAdapter(it, cartItems) }

                                    reservationsListView.adapter = adapter

                                    reservationsListView.emptyView =
                                        emptyElementRelativeLayout

                                    reservationsListView.onItemClickListener = this

                                    // Reapplies whatever is in the search box to the freshly
                                    // loaded items, so a refresh keeps the visible results
                                    // consistent with the query.
                                    filter()
                                }

                                else -> {}
                            }

                        } finally {

                            progressDialog?.dismiss()
                        }
                    }
                }

            } catch (exception: Exception) {

                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Opens the detail of the tapped row, passing its facility_code and cart_code; a missing item
     * passes null for both. The detail fragment is added over this one with add rather than
     * replace, and the back stack entry means Back returns to this list unchanged.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {

        val cartItem = adapter?.getItem(position)

        val cartDetailFragment = CartDetailFragment()

        val bundle = Bundle()

        bundle.putString("facility_code", cartItem?.facility_code)

        bundle.putString("cart_code", cartItem?.cart_code)

        cartDetailFragment.arguments = bundle

        val fragmentManager = requireActivity().supportFragmentManager

        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()

        fragmentTransaction
            .add(R.id.cronos__content_frame_layout, cartDetailFragment, "CartDetailFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Rebuilds the whole strip on every call. The account's own profile comes first, followed by
     * the authorized profiles in order. For example, own profile plus two authorized profiles
     * gives rows tagged 0, 1 and 2; passing 2 selects authorized_profiles[1]. It requires
     * account.profile and authorized_profiles to be non-null.
     */
    private fun loadAuthorizedProfiles(account: Account, selectedProfileIndex: Int) {

        // Cleared first so that an index matching no row leaves no profile selected, and therefore
        // no request is made.
        selectedProfile = null

        profilesLinearLayout.removeAllViews()

        val authorizedProfiles: MutableList<Profile> = ArrayList()

        authorizedProfiles.add(account.profile!!)

        for (profile in account.authorized_profiles!!) authorizedProfiles.add(profile)

        for ((index, profile) in authorizedProfiles.withIndex()) {

            // Inflated with a null parent, so layout attributes on the row's root are not applied;
            // the row is attached later by addView.
            val linearLayout =
                requireActivity().layoutInflater
                    .inflate(R.layout.cronos__row_profile, null)

            val avatarShapeableImageView =
                linearLayout.findViewById<ShapeableImageView>(
                    R.id.cronos__profile_avatar_shapeable_image_view
                )

            val initialsTextView =
                linearLayout.findViewById<TextView>(
                    R.id.cronos__profile_initials_text_view
                )

            val firstnameTextView =
                linearLayout.findViewById<TextView>(
                    R.id.cronos__profile_first_name_text_view
                )

            if (profile.avatar != null) {

                try {

                    // The avatar field is treated as base64 JPEG data and passed to the image
                    // loader as a URI string. Load failures are swallowed, and the image view is
                    // shown regardless.
                    ImageLoader.getInstance().displayImage(
                        "base64://${"data:image/jpeg;base64,${profile.avatar}"}",

                        avatarShapeableImageView,

                        DisplayImageOptions
                            .Builder()

                            .cacheInMemory(true)

                            .resetViewBeforeLoading(true)

                            .cacheOnDisk(true)

                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)

                            .bitmapConfig(Bitmap.Config.RGB_565)

                            .considerExifParams(true)

                            .build()
                    )

                } catch (exception: Exception) {

                    // NADA
                }

                avatarShapeableImageView.visibility = View.VISIBLE

                initialsTextView.visibility = View.GONE

            } else {

                // Initials are the first character of the first and last name, upper-cased in the
                // default locale; for example "ana" and "lópez" give "AL". Both names must be
                // non-null and non-empty, or this throws.
                val firstnameInitial =
                    profile.person_firstname!!.substring(0, 1).uppercase(Locale.getDefault())

                val lastnameInitial =
                    profile.person_lastname!!.substring(0, 1).uppercase(Locale.getDefault())

                initialsTextView.text = "$firstnameInitial$lastnameInitial"

                val background = initialsTextView.background as GradientDrawable

                // avatar_color must be a colour string that Color.parseColor accepts, such as
                // "#RRGGBB"; otherwise it throws IllegalArgumentException.
                background.setColor(Color.parseColor(profile.avatar_color))

                avatarShapeableImageView.visibility = View.GONE

                initialsTextView.visibility = View.VISIBLE
            }

            firstnameTextView.text = profile.person_firstname

            linearLayout.contentDescription = profile.person_firstname

            // The tag holds the row's index. A tap rebuilds the strip with that index selected,
            // which sets selectedProfile, and then fetches reservations for it.
            linearLayout.setOnClickListener { view ->

                val selectedProfile = view.tag as Int

                loadAuthorizedProfiles(account, selectedProfile)

                getCartItemsReservations()
            }

            linearLayout.tag = index

            // Only the row at selectedProfileIndex gets black text and the selected state; every
            // other row is drawn grey and unselected.
            if (selectedProfileIndex == index) {

                selectedProfile = profile

                firstnameTextView.setTextColor(Color.BLACK)

                linearLayout.isSelected = true

            } else {

                firstnameTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.cronos__grey_555
                    )
                )

                linearLayout.isSelected = false
            }

            profilesLinearLayout.addView(linearLayout)
        }
    }

    /**
     * Requests reservations for the selected profile, using the server from AppData, the menu code
     * and the profile's session token. Results arrive through the observer set up in
     * setupViewModel.
     */
    private fun getCartItemsReservations() {

        val profile = selectedProfile ?: return

        cartsViewModel.getCartItemsReservations(
            AppData.getRequestServer(),

            menuCode ?: "",

            profile.session_token
        )
    }

    /**
     * Text that Utils.stringIsNullOrEmpty reports as empty resets the adapter to all items; any
     * other text goes to the adapter's Filter. Before the first successful load the adapter is
     * null, so this does nothing.
     */
    private fun filter() {

        val text = searchBarEditText.text.toString()

        if (!Utils.stringIsNullOrEmpty(text)) {

            adapter?.filter?.filter(text)

        } else {

            adapter?.resetFilter()
        }
    }
}
