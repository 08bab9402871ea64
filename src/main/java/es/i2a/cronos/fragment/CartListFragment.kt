/*
 * Shows the list of carts for one menu, loaded through CartsViewModel with the session token of
 * the profile chosen in a horizontal profile strip. onCreateView binds the views and reads the
 * arguments, then builds the strip or picks the account's own profile, registers the LiveData
 * observer and asks for the first load. The observer shows a progress dialog while loading and
 * builds a new CartAdapter on success, then reapplies the search text. Tapping a profile rebuilds
 * the strip and reloads, and tapping a cart opens CartDetailFragment on top. selectedProfile must
 * be set before every getCarts call, and adapter is shared by the observer, filter and
 * onItemClick.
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.adapter.CartAdapter
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory
import java.util.ArrayList
import java.util.Locale

class CartListFragment : BaseFragment(), AdapterView.OnItemClickListener {

    /**
     * Created on first access in setupViewModel and scoped to this fragment, with a factory built
     * from the hosting activity's Application.
     */
    private val cartsViewModel: CartsViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(requireActivity().application)
        )[CartsViewModel::class.java]
    }

    private var progressDialog: ProgressDialog? = null
    /**
     * Stays null until the first SUCCESS result, so filter and onItemClick do nothing before then
     * because they use safe calls. It is replaced on every later success.
     */
    private var adapter: CartAdapter? = null

    private var menuCode: String? = null
    private var menuTitle: String? = null
    /**
     * Set by loadAuthorizedProfiles, or from account.profile when the strip is hidden. getCarts
     * dereferences it with !!, including on swipe refresh.
     */
    private var selectedProfile: Profile? = null

    private lateinit var profilesHorizontalScrollView: HorizontalScrollView
    private lateinit var profilesLinearLayout: LinearLayout
    private lateinit var cartsListView: ListView
    private lateinit var emptyElementRelativeLayout: RelativeLayout
    private lateinit var searchBarEditText: EditText

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Layout binding
        val view = inflater.inflate(R.layout.cronos__fragment_cart_list, container, false)
        val backImageButton: ImageButton =
            view.findViewById(R.id.cronos__toolbar_back_image_button)
        val titleTextView: TextView = view.findViewById(R.id.cronos__toolbar_title_text_view)
        profilesHorizontalScrollView =
            view.findViewById(R.id.cronos__profiles_horizontal_scroll_view)
        profilesLinearLayout = view.findViewById(R.id.cronos__profiles_linear_layout)
        val swipeRefreshLayout: SwipeRefreshLayout =
            view.findViewById(R.id.cronos__carts_swipe_refresh_layout)
        cartsListView = view.findViewById(R.id.cronos__carts_list_view)
        emptyElementRelativeLayout =
            view.findViewById(R.id.cronos__empty_element_relative_layout)
        searchBarEditText = view.findViewById(R.id.cronos__search_bar_edit_text)

        // Arguments processing
        if (arguments != null) {
            // Missing keys leave these null. A null title shows an empty toolbar title, and a null
            // menuCode becomes an empty string in getCarts.
            menuCode = arguments?.getString("menuCode")
            menuTitle = arguments?.getString("menuTitle")
        }

        // The check compares the hosting activity's simple class name as a string. Inside any
        // other activity the button finishes the whole activity instead of popping a fragment.
        if ((context as BaseActivity).javaClass.simpleName != "MainActivity") {
            backImageButton.visibility = View.VISIBLE
            backImageButton.setOnClickListener { (context as BaseActivity).finish() }
            backImageButton.contentDescription =
                getString(R.string.cronos__action_back)
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the title stays in the same
            // place.
            backImageButton.visibility = View.INVISIBLE
        }

        // Toolbar title
        titleTextView.text = menuTitle

        // Search configuration
        searchBarEditText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                // Only the Done action is consumed. Other actions return false so the default
                // editor handling still runs.
                EditorInfo.IME_ACTION_DONE -> {
                    filter()
                    true
                }

                else -> false
            }
        }
        // Each edit reapplies the filter through the change callbacks, so the list follows the
        // text without pressing Done.
        searchBarEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                filter()
            }

            override fun afterTextChanged(editable: Editable) {
                filter()
            }
        })

        // Swipe refresh layout
        swipeRefreshLayout.setOnRefreshListener {
            // The refresh spinner is cleared right after the request is issued, not when a result
            // arrives. The progress dialog shown on LOADING signals the wait instead.
            getCarts()
            swipeRefreshLayout.isRefreshing = false
        }

        // Progress dialog
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialog(this.context)
            this.progressDialog?.setMessage(this.getString(R.string.cronos__wait))
            this.progressDialog?.setCancelable(false)
        }

        // Profile
        val account = AppData.getAccount(context)

        // With at least one authorized profile, the strip is built with position 0 selected, which
        // is the account's own profile. Otherwise the strip is hidden and the account's own
        // profile is used directly.
        if (account != null && account.authorized_profiles != null && account.authorized_profiles.size > 0) {
            loadAuthorizedProfiles(account, 0)
            profilesHorizontalScrollView.visibility = View.VISIBLE
        } else {
            selectedProfile = account?.profile
            profilesHorizontalScrollView.visibility = View.GONE
        }

        // View Model
        setupViewModel()
        // The observer is registered before the first request so it receives that request's
        // LOADING and result states.
        getCarts()

        return view
    }

    private fun setupViewModel() {
        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed and is
        // registered again when onCreateView runs again.
        cartsViewModel.getCartsLiveData.observe(viewLifecycleOwner) { listResultWrapper ->
            try {
                when (listResultWrapper.status) {

                    Status.LOADING -> progressDialog?.show()

                    // Any other status ends the loading state
                    else -> try {
                        // The finally block dismisses the dialog for every status other than
                        // LOADING, including statuses that no branch handles.
                        when (listResultWrapper.status) {

                            // For backend and network errors, the callback given to Utils.toast
                            // pops the back stack, leaving this screen.
                            Status.BACKEND_ERROR -> Utils.toast(
                                requireActivity(),
                                listResultWrapper.error?.message,
                                false
                            ) { _, _ ->
                                requireActivity().supportFragmentManager.popBackStack()
                            }.show()

                            Status.NETWORK_ERROR -> Utils.toast(
                                requireActivity(),
                                getString(R.string.cronos__error_020),
                                false
                            ) { _, _ ->
                                requireActivity().supportFragmentManager.popBackStack()
                            }.show()

                            // An unknown error only shows a toast, and the fragment stays on
                            // screen.
                            Status.UNKNOWN_ERROR -> Toast.makeText(
                                context,
                                getString(R.string.cronos__error_027),
                                Toast.LENGTH_LONG
                            ).show()

                            // A null data list becomes an empty adapter, and the empty view then
                            // shows instead of the list. Calling filter() keeps the current search
                            // text applied to the new data, so a query typed before a refresh
                            // still narrows the reloaded list.
                            Status.SUCCESS -> {

                                // Populate the list and show on screen
                                adapter = context?.let {
                                    CartAdapter(
                                        it,
                                        listResultWrapper.data ?: emptyList()
                                    )
                                }
                                cartsListView.adapter = adapter
                                cartsListView.emptyView = emptyElementRelativeLayout
                                cartsListView.onItemClickListener = this
                                filter()
                            }

                            else -> {}
                        }
                    } finally {
                        progressDialog?.dismiss()
                    }
                }
            } catch (e: Exception) {
                // Any exception raised while handling a status, such as from requireActivity, ends
                // here with the generic error toast.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * The detail fragment is added rather than replaced, so this list stays underneath it.
     * addToBackStack lets Back return to the list. The cart is identified by its facility_code and
     * cart_code.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val cart = adapter?.getItem(position)
        val bundle = Bundle()
        bundle.putString("facility_code", cart?.facility_code)
        bundle.putString("cart_code", cart?.cart_code)
        val cartDetailFragment = CartDetailFragment()
        cartDetailFragment.arguments = bundle
        requireActivity().supportFragmentManager
            .beginTransaction()
            .add(
                R.id.cronos__content_frame_layout,
                cartDetailFragment as Fragment,
                "CartDetailFragment"
            ).addToBackStack(null)
            .commit()
    }

    /**
     * It loads the authorized profiles of an account in the view
     *
     * @param account          Current account
     * @param selectedPosition Selected position.
     */
    private fun loadAuthorizedProfiles(account: Account, selectedPosition: Int) {
        // Cleared first and set again only when a row's position matches selectedPosition. If no
        // row matches, it stays null.
        selectedProfile = null
        profilesLinearLayout.removeAllViews()

        // The account's own profile is always index 0, followed by the authorized profiles in
        // order. For example, one own profile plus two authorized profiles gives positions 0, 1
        // and 2.
        val profiles: MutableList<Profile> = ArrayList()
        profiles.add(account.profile!!)
        for (authorizedProfile: Profile in account.authorized_profiles!!) {
            profiles.add(authorizedProfile)
        }

        var position = 0
        for (profile: Profile in profiles) {
            // Inflated with a null parent, so its layout params are assigned when addView attaches
            // it to profilesLinearLayout.
            val profileitem = requireActivity().layoutInflater.inflate(R.layout.cronos__row_profile, null)

            // References
            val profileImageView: ShapeableImageView =
                profileitem.findViewById(R.id.cronos__profile_avatar_shapeable_image_view)
            val initialsTextView: TextView =
                profileitem.findViewById(R.id.cronos__profile_initials_text_view)
            val firstNameTextView: TextView =
                profileitem.findViewById(R.id.cronos__profile_first_name_text_view)

            //Profile avatar
            if (profile.avatar != null) {
                try {
                    val imageLoader = ImageLoader.getInstance()
                    val options: DisplayImageOptions = DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .resetViewBeforeLoading(true)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .considerExifParams(true)
                        .build()
                    imageLoader.displayImage(
                        "base64://data:image/jpeg;base64," + profile.avatar,
                        profileImageView,
                        options
                    )
                } catch (ignored: Exception) {
                }
                profileImageView.visibility = View.VISIBLE
                initialsTextView.visibility = View.GONE
            } else {
                // The initials are the first letter of the first name and of the last name,
                // uppercased in the default locale, so "ana" and "lópez" give "AL". The initials
                // background must be a GradientDrawable, filled with the color from avatar_color,
                // for example "#FF0000".
                initialsTextView.text = (profile.person_firstname!!.substring(0, 1)
                    .uppercase(Locale.getDefault()) + profile.person_lastname!!.substring(0, 1)
                    .uppercase(Locale.getDefault()))
                val gradientDrawable: GradientDrawable =
                    initialsTextView.background as GradientDrawable
                gradientDrawable.setColor(Color.parseColor(profile.avatar_color))
                profileImageView.visibility = View.GONE
                initialsTextView.visibility = View.VISIBLE
            }

            // First name
            firstNameTextView.text = profile.person_firstname
            profileitem.contentDescription = profile.person_firstname

            // When clicking, reload authorized profiles and select the tapped profile
            profileitem.setOnClickListener { view ->
                val position: Int = view.tag as Int
                loadAuthorizedProfiles(account, position)
                getCarts()
            }

            // Is this the selected profile
            profileitem.tag = position
            // The selected row gets black text and isSelected true, which drives its selector
            // state. All other rows get grey text.
            if (selectedPosition == position) {
                selectedProfile = profile
                firstNameTextView.setTextColor(Color.BLACK)
                profileitem.isSelected = true
            } else {
                firstNameTextView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.cronos__grey_555
                    )
                )
                profileitem.isSelected = false
            }
            position++

            // Add profile image and info
            profilesLinearLayout.addView(profileitem)
        }
    }

    private fun getCarts() {
        val serverUrl = AppData.getRequestServer()
        // A missing menu code is sent as an empty string.
        val menuCode = this.menuCode ?: ""
        // The request uses the session token of the profile currently selected in the strip, or of
        // the account's own profile when the strip is hidden.
        val sessionToken = selectedProfile!!.session_token
        cartsViewModel.getCarts(serverUrl, menuCode, sessionToken)
    }

    private fun filter() {
        val filter = searchBarEditText.text.toString()

        // Non-empty text is passed to the adapter's Filter. Empty text makes resetFilter restore
        // the full list.
        if (!Utils.stringIsNullOrEmpty(filter)) {
            adapter?.filter?.filter(filter)
        } else {
            adapter?.resetFilter()
        }
    }
}
