/*
 * Shows a person's wallets as a horizontal card carousel and lists the movements of the selected
 * wallet, with an optional profile carousel above it for the account owner and the owner's
 * authorized profiles. onCreateView wires the views, picks the starting profile, registers the
 * LiveData observer and only then asks the view model for wallets. Each successful result flows
 * through loadWallets, which keeps the previous wallet selection by company code, and then
 * loadWalletMovements, which rebuilds the cards and the list adapter. Picking a profile or a
 * wallet, or pulling to refresh, rebuilds this state, and the search text is applied to the
 * adapter after every rebuild.
 */
package es.i2a.cronos.fragment

import android.annotation.SuppressLint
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
import es.i2a.cronos.adapter.WalletMovementAdapter
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Profile
import es.i2a.cronos.model.Wallet
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.PersonViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.Locale

class PersonWalletListFragment : BaseFragment(), AdapterView.OnItemClickListener {

    /**
     * Created on first use with the activity's application, so it must not be touched before the
     * fragment is attached.
     */
    private val personViewModel: PersonViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(requireActivity().application)
        )[PersonViewModel::class.java]
    }

    private lateinit var profilesHorizontalScrollView: HorizontalScrollView
    private lateinit var profilesLinearLayout: LinearLayout
    private lateinit var walletsHorizontalScrollView: HorizontalScrollView
    private lateinit var walletsLinearLayout: LinearLayout
    private lateinit var personWalletListView: ListView
    private lateinit var emptyElementRelativeLayout: RelativeLayout
    private lateinit var searchBarEditText: EditText

    /**
     * Profile whose session token is sent by getWallets; it has to be non-null before any fetch,
     * because getWallets dereferences it with !!.
     */
    private var selectedProfile: Profile? = null
    /**
     * Kept together with selectedWalletIndex so that loadWallets can find the same wallet again by
     * company code after a refresh reorders the list.
     */
    private var selectedWalletCompanyCode: String? = null
    private var selectedWalletIndex: Int? = null
    private var adapter: WalletMovementAdapter? = null
    private var progressDialog: ProgressDialog? = null
    /**
     * Last list received with a SUCCESS status; loadWallets and loadWalletMovements read it with
     * !!, so they only run after a result has arrived.
     */
    private var wallets: ArrayList<Wallet>? = null
    /**
     * Sent as the menu code of every wallet request, with an empty string used when the argument
     * is absent.
     */
    private var menuCode: String? = null
    private var menuTitle: String? = null

    @SuppressLint("SetTextI18n")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.cronos__fragment_person_wallet_list, container, false)

        val toolbarBackImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val toolbarTitleTextView = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        profilesHorizontalScrollView = view.findViewById(R.id.cronos__profiles_horizontal_scroll_view)
        profilesLinearLayout = view.findViewById(R.id.cronos__profiles_linear_layout)
        walletsHorizontalScrollView = view.findViewById(R.id.cronos__wallets_horizontal_scroll_view)
        walletsLinearLayout = view.findViewById(R.id.cronos__wallets_linear_layout)
        val personWalletSwipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.cronos__person_wallet_swipe_refresh_layout)
        personWalletListView = view.findViewById(R.id.cronos__person_wallet_list_view)
        emptyElementRelativeLayout = view.findViewById(R.id.cronos__empty_element_relative_layout)
        searchBarEditText = view.findViewById(R.id.cronos__search_bar_edit_text)

        // Both values stay null when the fragment has no arguments, so the title is empty and
        // requests carry "".
        if (arguments != null) {
            menuCode = requireArguments().getString("menuCode")
            menuTitle = requireArguments().getString("menuTitle")
        }

        // Only display the back button if the previous view is not the main view
        if ((context as BaseActivity?)!!.javaClass.simpleName != "MainActivity") {
            toolbarBackImageButton.visibility = View.VISIBLE
            toolbarBackImageButton.setOnClickListener { (context as BaseActivity).finish() }
            toolbarBackImageButton.contentDescription = getString(R.string.cronos__action_back)
        } else {
            toolbarBackImageButton.visibility = View.INVISIBLE
        }

        // Activity title
        toolbarTitleTextView.text = menuTitle

        // Search box
        searchBarEditText.setOnEditorActionListener { _, i, _ ->
            // If done button, filter
            if (i == EditorInfo.IME_ACTION_DONE) {
                filter()
                return@setOnEditorActionListener true
            }
            false
        }
        // Each keystroke runs filter twice, once from onTextChanged and once from
        // afterTextChanged, with the same query both times.
        searchBarEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                filter()
            }
            override fun afterTextChanged(s: Editable) {
                filter()
            }
        })

        // SwipeRefreshLayout
        personWalletSwipeRefreshLayout.setOnRefreshListener {
            // The refresh spinner is cleared at once because the progress dialog shown on LOADING
            // takes over as the busy indicator.
            getWallets()
            personWalletSwipeRefreshLayout.isRefreshing = false
        }

        // Progress modal dialog
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }

        // Base Profile and Authorized Profiles
        val account = AppData.getAccount(context)
        // With authorized profiles present, index 0 is preselected and loadAuthorizedProfiles
        // places the owner's profile first, so the owner is the starting profile; without them the
        // owner's profile is used directly and the carousel is hidden.
        if (account != null && account.authorized_profiles != null && account.authorized_profiles!!.size > 0) {
            val selectedProfile = 0
            loadAuthorizedProfiles(account!!, selectedProfile)
            profilesHorizontalScrollView.visibility = View.VISIBLE
        } else {
            this.selectedProfile = account?.profile
            profilesHorizontalScrollView.visibility = View.GONE
        }

        // Get the user wallets to display on screen
        selectedWalletCompanyCode = null
        selectedWalletIndex = null
        setupViewModel()
        getWallets()

        return view
    }

    private fun setupViewModel() {
        // Bound to the view lifecycle, so updates stop when the view is destroyed and begin again
        // for a new view.
        personViewModel.getWalletsLiveData.observe(viewLifecycleOwner) { resource ->

            try {
                when (resource.status) {

                    Status.LOADING -> {
                        progressDialog?.show()
                    }

                    else -> {
                        // The finally block dismisses the dialog for every non-LOADING status,
                        // including an exception thrown while loading wallets. The outer catch
                        // then turns that exception into the generic error toast.
                        try {
                            when (resource.status) {

                                Status.SUCCESS -> {
                                    wallets = resource.data as ArrayList<Wallet>?
                                    loadWallets()
                                }


                                Status.BACKEND_ERROR -> {
                                    // The callback pops the back stack when the message is
                                    // dismissed, so a backend or network error leaves this screen,
                                    // while an unknown error only shows a toast.
                                    Utils.toast(requireActivity(), resource.error?.message, false) { _: DialogInterface?, _: Int -> requireActivity().supportFragmentManager.popBackStack() }.show()
                                }

                                Status.NETWORK_ERROR -> {
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _: DialogInterface?, _: Int -> requireActivity().supportFragmentManager.popBackStack() }.show()
                                }

                                Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()

                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The row at position selectedProfile becomes this.selectedProfile. If no row matches the
     * index, the field stays null after the reset.
     */
    private fun loadAuthorizedProfiles(account: Account, selectedProfile: Int) {

        // Reset to get the new selected
        this.selectedProfile = null
        profilesLinearLayout.removeAllViews()

        // Get the owner and the authorized profiles
        val profiles = ArrayList<Profile>()
        // The owner always takes index 0, and authorized profiles follow in account order; the
        // view tags rely on this order.
        profiles.add(account.profile!!)
        for (profile in account.authorized_profiles!!) {
            profiles.add(profile)
        }

        // Display profiles on the carousel
        var p = 0
        for (profile in profiles) {

            val linearLayout = requireActivity().layoutInflater.inflate(R.layout.cronos__row_profile, null)
            val profileAvatarShapeableImageview = linearLayout.findViewById<ShapeableImageView>(R.id.cronos__profile_avatar_shapeable_image_view)
            val profileInitialsTextView = linearLayout.findViewById<TextView>(R.id.cronos__profile_initials_text_view)
            val profileFirstNameTextView = linearLayout.findViewById<TextView>(R.id.cronos__profile_first_name_text_view)


            // Avatar
            if (profile.avatar != null) {
                try {
                    // The base64 avatar is passed as a data URI to Universal Image Loader. Any
                    // exception is ignored, and the image view is shown even when the load fails.
                    ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + profile.avatar, profileAvatarShapeableImageview, DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build())
                } catch (ignore: Exception) {
                }
                profileAvatarShapeableImageview.visibility = View.VISIBLE
                profileInitialsTextView.visibility = View.GONE
            } else {
                // Initials come from the first character of the first and last names; for example
                // "ana" and "ruiz" give "AR". Both names must be non-empty and avatar_color must
                // be a colour string that Color.parseColor accepts.
                profileInitialsTextView.text = profile.person_firstname!!.substring(0, 1).uppercase(Locale.getDefault()) + profile.person_lastname!!.substring(0, 1).uppercase(Locale.getDefault())
                (profileInitialsTextView.background as GradientDrawable).setColor(Color.parseColor(profile.avatar_color))
                profileAvatarShapeableImageview.visibility = View.GONE
                profileInitialsTextView.visibility = View.VISIBLE
            }

            // First Name
            profileFirstNameTextView.text = profile.person_firstname

            // Click listener: update view with the selected profile
            linearLayout.contentDescription = profile.person_firstname
            // A tap rebuilds the whole carousel with the tapped index, clears the wallet selection
            // and fetches that profile's wallets.
            linearLayout.setOnClickListener { v ->
                loadAuthorizedProfiles(account, v.tag as Int)
                selectedWalletIndex = null
                selectedWalletCompanyCode = null
                getWallets()
            }
            linearLayout.tag = p

            // Style if profile is selected
            if (selectedProfile == p) {
                this.selectedProfile = profile
                profileFirstNameTextView.setTextColor(Color.BLACK)
                linearLayout.isSelected = true
            } else {
                profileFirstNameTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__grey_555))
                linearLayout.isSelected = false
            }

            // Add to list
            profilesLinearLayout.addView(linearLayout)
            p++
        }
    }

    /**
     * The cards are removed at once, so the carousel stays empty until the observer receives the
     * new result.
     */
    private fun getWallets() {

        // Remove existing wallets
        walletsLinearLayout.removeAllViews()

        // Get the Wallets for the selected user
        personViewModel.getWallets(AppData.getRequestServer(), if (menuCode != null) menuCode!! else "", selectedProfile!!.session_token)
    }

    private fun loadWallets() {

        // Act base on updated information
        if (wallets!!.size > 0) {
            // If the wallet at the remembered index no longer has the remembered company code, the
            // selection falls back to 0 and the list is searched by code. For example, with B
            // remembered at index 1 and a new list [A, C, B], index 1 holds C, so the search moves
            // the selection to index 2. When no wallet matches, index 0 is kept.
            val walletIndex = if (selectedWalletIndex != null) selectedWalletIndex else 0
            if (selectedWalletCompanyCode != wallets!![walletIndex!!].company_code) {
                selectedWalletIndex = 0
                var w = 0
                for (wallet in wallets!!) {
                    if (selectedWalletCompanyCode == wallet.company_code) {
                        selectedWalletCompanyCode = wallet.company_code
                        selectedWalletIndex = w
                        break
                    }
                    w++
                }
            }
        }

        // Display user Wallets
        loadWalletMovements()
    }

    @SuppressLint("SetTextI18n")
    private fun loadWalletMovements() {
        // Every call rebuilds all cards, so the selected styling and the tags always match the
        // current list.
        walletsLinearLayout.removeAllViews()

        var w = 0
        for (wallet in wallets!!) {
            val linearLayout = requireActivity().layoutInflater.inflate(R.layout.cronos__row_wallet, null)
            val balanceTextView = linearLayout.findViewById<TextView>(R.id.cronos__balance_text_view)
            val companyNameTextView = linearLayout.findViewById<TextView>(R.id.cronos__company_name_text_view)
            val contentDescription = StringBuilder(resources.getString(R.string.cronos__cart_item_wallet_balance)).append(" ").append(resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, wallet.balance)).toString()

            balanceTextView.text = resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, wallet.balance)
            companyNameTextView.text = wallet.company_name
            val description = "$contentDescription, ${wallet.company_name}"

            // Layout params
            if (wallets!!.size == 1) {
                val viewWidth = walletsHorizontalScrollView.width
                linearLayout.layoutParams = LinearLayout.LayoutParams(viewWidth, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            } else {
                val viewWidth = Utils.dpToPx(300)
                val layoutParams = LinearLayout.LayoutParams(viewWidth, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                layoutParams.setMargins(0, 0, Utils.dpToPx(8), 0)
                linearLayout.layoutParams = layoutParams
            }

            // Click listener: when a Wallet is selected
            linearLayout.setOnClickListener { v ->
                selectedWalletIndex = v.tag as Int
                selectedWalletCompanyCode = wallets!![selectedWalletIndex!!].company_code
                loadWalletMovements()

                // Scroll to the right position
                if (wallets!!.size > 1) {
                    // Middle wallets are offset so that the card is centred; for example, a 1080
                    // px viewport and a 900 px card with no end padding give px = 90. The first
                    // and last wallets use an offset of 0.
                    var px = 0
                    if (selectedWalletIndex!! > 0) {
                        if (selectedWalletIndex!! < wallets!!.size - 1) {
                            px = (walletsHorizontalScrollView.width - linearLayout.width + linearLayout.paddingEnd) / 2
                        }
                    }
                    // The scroll is posted because loadWalletMovements has just replaced the
                    // children, and their left positions are only known after the next layout
                    // pass.
                    walletsHorizontalScrollView.post { walletsHorizontalScrollView.scrollTo(walletsLinearLayout.getChildAt(if (selectedWalletIndex != null) selectedWalletIndex!! else 0).left - px, 0) }
                }
            }
            linearLayout.tag = w

            // Style if Wallet is selected
            if (selectedWalletIndex == null || selectedWalletIndex != w) {
                companyNameTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__grey_555))
                linearLayout.isSelected = false
            } else {
                selectedWalletCompanyCode = wallet.company_code
                selectedWalletIndex = w
                companyNameTextView.setTextColor(Color.BLACK)
                linearLayout.isSelected = true
            }
            linearLayout.contentDescription = description
            walletsLinearLayout.addView(linearLayout)
            w++
        }

        // Display movements on the list
        adapter = if (context != null) WalletMovementAdapter(requireContext(), if (wallets!!.size > 0 && wallets!![selectedWalletIndex!!].movements != null && wallets!![selectedWalletIndex!!].movements!!.size > 0) wallets!![selectedWalletIndex!!].movements!! else ArrayList()) else null
        personWalletListView.adapter = adapter
        personWalletListView.emptyView = emptyElementRelativeLayout
        personWalletListView.onItemClickListener = this
        // The search is reapplied so that the current query still narrows the list after switching
        // wallets or refreshing.
        filter()
    }

    // A movement is clicked on the list
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
    }

    /**
     * A non-empty query goes to the adapter's Filter; otherwise the adapter's own reset restores
     * the full list. Before an adapter exists, both paths do nothing.
     */
    private fun filter() {
        val query = searchBarEditText.text.toString()
        if (!Utils.stringIsNullOrEmpty(query)) {
            adapter?.filter?.filter(query)
        } else {
            adapter?.resetFilter()
        }
    }
}
