/*
 * Shows the notification list for one menu entry, letting the user switch between the account's
 * own profile and its authorized profiles and narrow the list with a search bar. Requests start
 * from onResume, pull-to-refresh and profile taps, and all go through getNotifications to
 * PersonViewModel. Results come back through the LiveData observed in setupViewModel, which builds
 * a new NotificationAdapter and reapplies the current search text. The selectedProfile field links
 * the profile strip, the request's session token and the detail screen opened on item click.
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
import es.i2a.cronos.adapter.NotificationAdapter
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Notification
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.PersonViewModel
import es.i2a.cronos.viewModel.ViewModelFactory
import java.util.Locale

class NotificationListFragment: BaseFragment(), AdapterView.OnItemClickListener {

    /**
     * Built on first use, which is setupViewModel inside onCreateView, so the fragment must
     * already be attached; it is scoped to this fragment, so it outlives view recreation.
     */
    private val personViewModel by lazy {
        val application = requireActivity().application
        val viewModelFactory = ViewModelFactory(application)
        ViewModelProvider(this,viewModelFactory).get(PersonViewModel::class.java)
    }

    /**
     * Both come from the fragment arguments; menuCode selects what getNotifications requests and
     * menuTitle fills the toolbar title.
     */
    private var menuCode: String? = null
    private var menuTitle: String? = null

    // UI
    private lateinit var profilesHorizontalScrollView: HorizontalScrollView
    private lateinit var profilesLinearLayout: LinearLayout
    private lateinit var emptyElementRelativeLayout: RelativeLayout
    private lateinit var notificationsListView: ListView
    private lateinit var searchBarEditText: EditText

    // Progress
    private var progressDialog: ProgressDialog? = null

    // List
    private var adapter: NotificationAdapter? = null
    /**
     * First visible row saved just before opening a detail, then restored after the next
     * successful load.
     */
    private var notificationsListViewPosition = 0

    /**
     * Profile whose session token the requests use; it stays null only when the account, or its
     * profile, is null.
     */
    private var selectedProfile: Profile? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Layout
        val rootView = inflater.inflate(R.layout.cronos__fragment_notification_list, container, false) as ViewGroup

        val btnBack = rootView.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val lblTitle = rootView.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        profilesHorizontalScrollView = rootView.findViewById(R.id.cronos__profiles_horizontal_scroll_view)
        profilesLinearLayout = rootView.findViewById(R.id.cronos__profiles_linear_layout)
        val swipeRefreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.cronos__notifications_swipe_refresh_layout)
        notificationsListView = rootView.findViewById(R.id.cronos__notifications_list_view)
        emptyElementRelativeLayout = rootView.findViewById(R.id.cronos__empty_element_relative_layout)
        searchBarEditText = rootView.findViewById(R.id.cronos__search_bar_edit_text)

        val args = arguments
        if (args != null) {
            menuCode = args.getString("menuCode")
            menuTitle = args.getString("menuTitle")
        }

        // When the host activity's simple class name is anything but MainActivity, a back button
        // closes that activity; otherwise the button stays invisible but keeps its space.
        if ((context as BaseActivity).javaClass.simpleName != "MainActivity") {
            btnBack.visibility = View.VISIBLE
            btnBack.setOnClickListener {
                val ctx: BaseActivity? = context as BaseActivity?
                ctx?.finish()
            }
            btnBack.contentDescription = getString(R.string.cronos__action_back)
        } else {
            btnBack.visibility = View.INVISIBLE
        }

        lblTitle.text = menuTitle
        // The keyboard Done action filters once more and consumes the event; any other action is
        // left to the default handling.
        searchBarEditText.setOnEditorActionListener { v, actionId, event ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                filter()
                true
            } else {
                false
            }
        }
        // Both onTextChanged and afterTextChanged call filter, so each edit runs it twice against
        // the current text.
        searchBarEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                filter()
            }
            override fun afterTextChanged(s: Editable?) {
                filter()
            }
        })

        // The spinner is cleared as soon as the request starts; the progress dialog driven by
        // LOADING shows the wait instead.
        swipeRefreshLayout.setOnRefreshListener {
            getNotifications()
            swipeRefreshLayout.isRefreshing = false
        }

        // Inicialziar loading
        if (progressDialog == null) {
            // Created only when null, so a recreated view reuses the dialog the fragment instance
            // already holds.
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Setup
        setupViewModel()

        val account = AppData.getAccount(context)
        // With at least one authorized profile, the strip is built with index 0 selected, which is
        // the account's own profile.
        if (account != null && account.authorized_profiles != null && account.authorized_profiles!!.size > 0) {
            loadAuthorizedProfiles(account, 0)
            profilesHorizontalScrollView.visibility = View.VISIBLE
        } else {
            // With no authorized profiles, the account's own profile is used directly and the
            // strip is hidden.
            selectedProfile = account?.profile
            profilesHorizontalScrollView.visibility = View.GONE
        }

        return rootView
    }


    override fun onResume() {
        super.onResume()

        // Runs on every return to the fragment, including coming back from a detail, so the list
        // is fetched again each time.
        getNotifications();
    }


    /**
     * Every status except LOADING reaches the finally block, so the dialog shown on LOADING is
     * dismissed whatever the result; the outer catch turns any exception into the generic error
     * toast.
     */
    private fun setupViewModel() {
        personViewModel.getNotificationsLiveData.observe(viewLifecycleOwner) {
            try {
            when (it.status) {
                Status.LOADING -> progressDialog?.show()
                else -> {
                    try {
                        when (it.status) {
                            Status.UNKNOWN_ERROR -> {
                                // Mostrar error
                                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            }
                            Status.NETWORK_ERROR -> {
                                // Mostrar error
                                val errorMsg = getString(R.string.cronos__error_020)
                                // The callback given to Utils.toast pops the activity's back
                                // stack, leaving this screen after a network error.
                                Utils.toast(requireActivity(), errorMsg, false) { _, _ -> requireActivity().supportFragmentManager.popBackStack() }.show()
                            }
                            Status.BACKEND_ERROR -> {
                                // Mostrar error
                                val errorMsg = it.error?.message
                                Utils.toast(requireActivity(), errorMsg, false) { _, _ -> requireActivity().supportFragmentManager.popBackStack() }.show()
                            }
                            // Each success replaces the adapter, so any filter on the old one is
                            // gone until filter below applies the search text again.
                            Status.SUCCESS -> {
                                // Cargar notifications en la lista
                                adapter = if (context != null) NotificationAdapter(context!!, (it.data as ArrayList<Notification>)) else null
                                notificationsListView.adapter = adapter
                                notificationsListView.emptyView = emptyElementRelativeLayout
                                notificationsListView.onItemClickListener = this
                                // Then the saved scroll position is set from a posted runnable, so
                                // it applies after the list has laid out the new adapter's rows.
                                filter()

                                // Seteo el estado de la lista
                                notificationsListView.post { notificationsListView.setSelection(notificationsListViewPosition) }
                            }
                            else -> {}
                        }
                    } finally {
                        // Ocultar progreso
                        progressDialog?.dismiss()
                    }
                }
            }
            } catch(ex: Exception) {
                // Mostrar error
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }


    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Estado de la lista
        notificationsListViewPosition = notificationsListView.firstVisiblePosition

        // Position indexes the adapter, which after filtering holds the filtered rows.
        val notification = adapter?.getItem(position)

        val bundle = Bundle()
        bundle.putString("notification_code", notification?.notification_code)
        bundle.putParcelable("profile", selectedProfile)
        // The detail gets the notification code and the selected profile, which carries the
        // session token for that profile.
        val fragment = NotificationDetailFragment()
        fragment.arguments = bundle

        val fragmentManager = requireActivity().supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // The transaction uses add rather than replace, so this fragment stays underneath; popping
        // the back stack shows it again and onResume refetches.
        transaction.add(R.id.cronos__content_frame_layout, fragment, "NotificationDetailFragment")
        transaction.addToBackStack(null)
        transaction.commit()
    }


    /***
     * Cargar perfiles autorizados
     */
    private fun loadAuthorizedProfiles(account: Account, selectedProfile: Int) {
        // The parameter named selectedProfile is a row index that shadows the field; the field is
        // cleared here and set again only on the row whose index matches.
        this.selectedProfile = null

        // Limpiar
        profilesLinearLayout.removeAllViews()

        // Juntar profiles en un array
        val profiles = ArrayList<Profile>()
        // Row 0 is always the account's own profile, followed by the authorized profiles in their
        // list order.
        profiles.add(account.profile!!)
        for (profile in account.authorized_profiles!!)
            profiles.add(profile)

        // Pasar profiles
        var count = 0
        // Each row's tag is its index; for an account with two authorized profiles, rows 0, 1 and
        // 2 are built, and tapping row 2 rebuilds the strip with the second authorized profile
        // selected.
        for (profile in profiles) {
            // View
            val view = requireActivity().layoutInflater.inflate(R.layout.cronos__row_profile, null)
            val avatarShapeableImageView = view.findViewById<ShapeableImageView>(R.id.cronos__profile_avatar_shapeable_image_view)
            val initialsTextView = view.findViewById<TextView>(R.id.cronos__profile_initials_text_view)
            val nameTextView = view.findViewById<TextView>(R.id.cronos__profile_first_name_text_view)

            // Avatar
            if (profile.avatar != null) {
                try {
                    // The avatar holds raw base64 JPEG data, wrapped in a base64 URI for
                    // ImageLoader; failures are swallowed and the image view still replaces the
                    // initials.
                    val uri = "base64://data:image/jpeg;base64," + profile.avatar
                    val opts = DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build()
                    ImageLoader.getInstance().displayImage(uri, avatarShapeableImageView, opts)
                } catch (e: Exception) {}
                avatarShapeableImageView.visibility = View.VISIBLE
                initialsTextView.visibility = View.GONE
            } else {
                // Without an avatar, the first letters of first and last name are uppercased, such
                // as A and L giving AL, on a background tinted with avatar_color.
                val initials = profile.person_firstname!!.substring(0, 1).uppercase(Locale.getDefault()) + profile.person_lastname!!.substring(0, 1).uppercase(Locale.getDefault())
                initialsTextView.text = initials
                val gradientDrawable = initialsTextView.background as GradientDrawable
                gradientDrawable.setColor(Color.parseColor(profile.avatar_color))
                avatarShapeableImageView.visibility = View.GONE
                initialsTextView.visibility = View.VISIBLE
            }

            // Nombre
            nameTextView.text = profile.person_firstname

            // Content description
            view.contentDescription = profile.person_firstname

            // Seleccion
            view.setOnClickListener { v: View ->
                val position = v.tag as Int
                // The whole strip is rebuilt from the tapped index before fetching, so the new
                // selectedProfile is set by the time getNotifications reads its token.
                loadAuthorizedProfiles(account, position)
                getNotifications()
            }

            // Parametros
            view.tag = count

            // Colores de seleccionado
            if (selectedProfile == count) {
                // The selected row gets black text and the selected state; the others get grey
                // text.
                this.selectedProfile = profile
                nameTextView.setTextColor(Color.BLACK)
                view.isSelected = true
            } else {
                nameTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__grey_555))
                view.isSelected = false
            }

            // Add
            profilesLinearLayout.addView(view)
            count++
        }
    }

    /**
     * Obtener notifications
     */
    fun getNotifications() {
        // A null menuCode is sent as an empty string, and the token is null when no profile is
        // selected.
        personViewModel.getNotifications(AppData.getRequestServer(), menuCode ?: "", selectedProfile?.session_token);
    }


    /**
     * Filtrar notifications
     */
    private fun filter() {
        // Non-empty text goes to the adapter's Filter; otherwise resetFilter is called, and with
        // no adapter yet nothing happens.
        val filter = searchBarEditText.text.toString()
        if (!Utils.stringIsNullOrEmpty(filter))
            adapter?.filter?.filter(filter)
        else
            adapter?.resetFilter()
    }
}
