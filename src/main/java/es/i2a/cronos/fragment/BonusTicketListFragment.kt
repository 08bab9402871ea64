/*
 * Lists the bonus tickets of one profile and lets the user narrow them by search text, switch
 * profile, pull to refresh and open a ticket's cart. onCreateView binds the views and reads
 * menuCode and menuTitle from the arguments. It then wires the listeners, registers the LiveData
 * observer in setupViewModel, picks selectedProfile and only after that calls
 * getCartItemsBonusTickets. Every request goes through cartsViewModel and comes back through
 * getCartItemsLiveData, whose SUCCESS branch builds a new adapter and reapplies the current search
 * text with filter. The profile cards share selectedProfile with the fetch method:
 * loadAuthorizedProfiles sets it, and each card tap rebuilds all cards and then fetches again.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.adapter.BonusTicketAdapter
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.ArrayList
import java.util.Locale

/**
 * Bonus tickets bought by the selected profile (menu type 36), with search and pull to refresh;
 * tapping one opens its cart detail. Works like EntryTicketListFragment.
 */
class BonusTicketListFragment : BaseFragment(), AdapterView.OnItemClickListener {

    /**
     * Replaced by a new adapter on each SUCCESS result and null until the first one, so filter has
     * nothing to act on before then.
     */
    private var adapter: BonusTicketAdapter? = null
    /**
     * Sent with every request; it stays null when the fragment has no arguments, and the request
     * then carries an empty string.
     */
    private var menuCode: String? = null
    private var menuTitle: String? = null
    /**
     * Its session token authorizes each request; while it is null getCartItemsBonusTickets returns
     * without asking the server.
     */
    private var selectedProfile: Profile? = null
    /**
     * The null check in onCreateView creates it only once per fragment instance, so a recreated
     * view reuses the same dialog. It is shown on LOADING and dismissed on every other status.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Built on first use, which is setupViewModel. Scoping it to this fragment with
     * ViewModelProvider keeps the same CartsViewModel and its LiveData while the fragment lives.
     */
    private val cartsViewModel: CartsViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(CartsViewModel::class.java)
    }

    /**
     * Bound in onCreateView before any listener or observer that reads them is registered.
     */
    private lateinit var searchBarEditText: EditText
    private lateinit var bonusTicketsListView: ListView
    private lateinit var emptyElementRelativeLayout: RelativeLayout
    private lateinit var profilesHorizontalScrollView: HorizontalScrollView
    private lateinit var profilesLinearLayout: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // attachToRoot is false, so the view is not added to container here; the fragment manager
        // attaches the returned view.
        val view = inflater.inflate(R.layout.cronos__fragment_bonus_ticket_list, container, false) as ViewGroup

        // Recuperamos el botón de retroceso, el título de la pantalla y la barra de búsqueda.
        val backButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val title = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        profilesHorizontalScrollView = view.findViewById(R.id.cronos__profiles_horizontal_scroll_view)
        profilesLinearLayout = view.findViewById(R.id.cronos__profiles_linear_layout) // Container de las imágenes que se muestra en la parte superior de la pantalla.
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.cronos__carts_swipe_refresh_layout) // Capa para poder refrescar la vista.
        bonusTicketsListView = view.findViewById<ListView>(R.id.cronos__bonus_tickets_list_view) // ListView que muestra los CartItems con el tipo BONUS_TICKET.
        emptyElementRelativeLayout = view.findViewById<RelativeLayout>(R.id.cronos__empty_element_relative_layout) // Elemento que se muestra cuando la lista está vacía.
        searchBarEditText = view.findViewById<EditText>(R.id.cronos__search_bar_edit_text)

        // Recuperamos los parámetros enviados a este fragment.
        val arguments = this.arguments
        // Without arguments both values stay null: the toolbar title is left empty and requests
        // send an empty menu code.
        if (arguments != null) {
            menuCode = arguments.getString("menuCode")
            menuTitle = arguments.getString("menuTitle")
        }

        // Configuramos el botón de retroceso, dependiendo de si hemos llegado a esta pantalla desde el menú lateral o
        // desde el listado de Menu Items.
        val activity = context as BaseActivity
        // The class name is compared as a string, so only an activity whose simple name is exactly
        // MainActivity hides the back button.
        if (activity.javaClass.simpleName != "MainActivity") { // Si hemos llegado desde el listado de Menu Items, mostramos el botón de retroceso.
            backButton.visibility = View.VISIBLE
            // Back finishes the whole host activity instead of popping a fragment from the back
            // stack.
            backButton.setOnClickListener {
                (context as BaseActivity).finish()
            }
            backButton.contentDescription = this.getString(R.string.cronos__action_back)
        } else { // Si hemos llegado desde el menú lateral, ocultamos el botón de retroceso.
            // INVISIBLE rather than GONE keeps the button's space, so the title keeps the same
            // position.
            backButton.visibility = View.INVISIBLE
        }

        // Título de la pantalla.
        title.text = menuTitle

        // Listener que realizará la llamada al método privado encargado de hacer el filtrado al pulsar la acción "Done" del teclado.
        searchBarEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Returning true marks the Done action as handled; any other action returns false
                // and keeps its default handling.
                filter()
                return@setOnEditorActionListener true
            }
            false
        }

        // Listener que realizará la llamada al método privado encargado de hacer el filtrado cada vez que haya un cambio en el texto.
        searchBarEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            // The list is filtered on every text change and again in afterTextChanged, so each
            // edit filters twice. The Done action filters once more.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                filter()
            }

            override fun afterTextChanged(s: Editable) {
                filter()
            }
        })

        // Establecemos el listener y comportamiento necesario para poder refrescar la vista realizando un
        // pull desde la parte superior de la pantalla hacia abajo.
        swipeRefreshLayout.setOnRefreshListener(OnRefreshListener {
            // Refetches with the profile selected at that moment; with no profile nothing is
            // requested.
            getCartItemsBonusTickets()
            // The swipe spinner is hidden at once. The request's progress is shown by the progress
            // dialog instead.
            swipeRefreshLayout.isRefreshing = false
        })

        // Si no esta creado lo creamos.
        if (progressDialog == null) {
            // Built with the fragment's context, which is present while onCreateView runs.
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Configuramos el ViewModel y sus observadores.
        setupViewModel()

        // Para un usuario autenticado con uno o más perfiles delegados este despliega todos estos, junto con el suyo propio, para que el
        // usuario pueda seleccionar el Profile del perfil que quiere impersonar. En caso contrario se oculta la selección y se usa el Profile del usuario autenticado.
        val account = AppData.getAccount(context)
        // Cards are shown only when there is at least one delegated profile. Index 0, the user's
        // own profile, starts selected.
        if (account != null && !account.authorized_profiles.isNullOrEmpty()) {
            // Index 0 is the authenticated user's own card, which loadAuthorizedProfiles always
            // puts first. The call also sets selectedProfile before the fetch below reads it.
            loadAuthorizedProfiles(account, 0)
            profilesHorizontalScrollView.visibility = View.VISIBLE
        } else {
            // With no account this leaves selectedProfile null, and the fetch below returns
            // without a request.
            selectedProfile = account?.profile // Profile del usuario autenticado.
            profilesHorizontalScrollView.visibility = View.GONE
        }

        // Obtenemos los CartItems que pertenecen a este Profile, y los bonos que pertenecen a estos.
        getCartItemsBonusTickets()

        return view
    }

    /**
     * Obtenemos los CartItems que pertenecen a este Profile, y los bonos que pertenecen a estos.
     */
    private fun getCartItemsBonusTickets() {
        // No fetch is made while selectedProfile is null; loadAuthorizedProfiles or the account's
        // own profile in onCreateView sets it. A missing menuCode is sent as an empty string.
        cartsViewModel.getCartItemsBonusTickets(AppData.getRequestServer(), menuCode ?: "", selectedProfile?.session_token ?: return)
    }

    /**
     * CartsViewModel, para poder obtener la información del servidor con arquitectura MVVM.
     */
    private fun setupViewModel() {
        // Get cart items bonus tickets ------------------------------------------------------------
        cartsViewModel.getCartItemsLiveData.observe(viewLifecycleOwner, { it ->
            try {
                // The surrounding try catches anything thrown while showing the dialog or handling
                // a result, and shows the generic error toast instead.
                when (it.status) {
                    //region when LOADING
                    Status.LOADING -> progressDialog?.show()
                    //endregion
                    // En el resto de casos.
                    else -> try {
                        // The inner try/finally runs only for statuses other than LOADING. The
                        // dialog shown on LOADING is therefore dismissed after success, after any
                        // error, and even if the branch itself throws.
                        when (it.status) {
                            //region when SUCCESS
                            Status.SUCCESS -> {
                                // Obtenemos los CartItems y los añadimos.
                                adapter = context?.let { ctx -> BonusTicketAdapter(ctx, it.data ?: emptyList()) }
                                // Each success replaces the adapter, which drops the previous
                                // adapter's filter state; the filter() call below reapplies the
                                // search text. If the context is already gone the adapter becomes
                                // null.
                                bonusTicketsListView.adapter = adapter
                                // The ListView shows this layout instead of the list whenever the
                                // adapter reports no items.
                                bonusTicketsListView.emptyView = emptyElementRelativeLayout
                                // The click listener is set only after an adapter has been
                                // attached.
                                bonusTicketsListView.onItemClickListener = this@BonusTicketListFragment

                                // Realizamos el filtrado usando el texto introducido en el searchBar.
                                filter()
                            }
                            //endregion
                            //region when BACKEND_ERROR
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), it.error?.message, false) { _, _ -> requireActivity().supportFragmentManager.popBackStack() }.show()
                            //endregion
                            //region when NETWORK_ERROR
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> requireActivity().supportFragmentManager.popBackStack() }.show()
                            //endregion
                            //region when UNKNOWN_ERROR
                            Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            //endregion
                            else -> {}
                        }
                    } finally { // Quitamos la progressDialog en caso de error o éxito en la petición.
                        progressDialog?.dismiss()
                    }
                }
            } catch (e: Exception) {
                // A failure anywhere in the observer ends here, so the user sees the same message
                // as for UNKNOWN_ERROR.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Al clickar sobre uno de los bonos entramos en el detalle del carrito en modo lectura.
     */
    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Create arguments
        val cartItem = adapter?.getItem(position)
        // The detail fragment receives only the cart code under the "cart_code" key.
        val args = Bundle()
        // The cart code may be null if the adapter has no item at that position.
        args.putString("cart_code", cartItem?.cart_code)

        // Launch Cart detail fragment
        val fragment = CartDetailFragment()
        // The fragment is added on top of this one in the content frame, tagged
        // "CartDetailFragment".
        fragment.arguments = args
        // add rather than replace keeps this fragment underneath. addToBackStack lets back return
        // to the list.
        requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, fragment, "CartDetailFragment")
                .addToBackStack(null)
                .commit()
    }

    /**
     * Genera y despliega un Card para el perfil del usuario autenticado y otro por cada uno de sus perfiles delegados.
     * Al pulsar sobre una de las Card esta queda marcada como seleccionada y se actualiza el listado que se muestra
     * debajo del conjunto de Cards.
     */
    private fun loadAuthorizedProfiles(account: Account, indexProfileSelected: Int) {
        // Each call rebuilds every card, so the selection is cleared first and set again only on
        // the card whose index equals indexProfileSelected.
        selectedProfile = null
        // Removing the old cards first leaves exactly one card per profile after each redraw.
        profilesLinearLayout.removeAllViews()

        // Example: an account with two delegated profiles gives three entries, with the user's own
        // profile at index 0 and the delegates at 1 and 2 in account order.
        val profiles = ArrayList<Profile>()
        // The authenticated user's profile is always first, so it gets index 0.
        profiles.add(account.profile!!) // Perfil del usuario autenticado.
        // Both the own profile and this list must be non-null here. onCreateView calls this only
        // when the list is non-empty, and card taps pass the same account again.
        for (authorizedProfile in account.authorized_profiles!!) {
            profiles.add(authorizedProfile)
        }

        // Counts cards in list order and becomes each card's tag, so a tapped card's tag equals
        // its position in profiles.
        var profileIndex = 0
        for (profile in profiles) {
            // Row Profile, crea una vista sobre un layout ya existente, cambiamos su contenido y configuración para mostrar
            // el perfil.
            val layout = requireActivity().layoutInflater.inflate(R.layout.cronos__row_profile, null)

            val avatar = layout.findViewById<ShapeableImageView>(R.id.cronos__profile_avatar_shapeable_image_view)
            val initialsTextView = layout.findViewById<TextView>(R.id.cronos__profile_initials_text_view)

            val firstNameTextView = layout.findViewById<TextView>(R.id.cronos__profile_first_name_text_view)

            // Imagen del avatar.
            if (profile.avatar != null) {
                try {
                    // The image loader is handed a base64 scheme URI with the JPEG data inline.
                    // Any failure while displaying it is ignored, and the avatar view is shown
                    // anyway.
                    ImageLoader.getInstance().displayImage(
                            "base64://data:image/jpeg;base64," + profile.avatar, avatar, DisplayImageOptions.Builder()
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
                // The image view is shown even while the image loads or if loading failed; the
                // initials stay hidden.
                avatar.visibility = View.VISIBLE
                initialsTextView.visibility = View.GONE
            } else {
                // Iniciales para la imagen del avatar.
                val initials = (profile.person_firstname!!.substring(0, 1).uppercase(Locale.getDefault()) + profile.person_lastname!!.substring(0, 1).uppercase(Locale.getDefault()))
                // One letter from the first name and one from the last name, each upper-cased in
                // the device locale. For example, names starting with a and b give "AB". Both
                // names must be non-null and non-empty.
                initialsTextView.text = initials

                // Color de la imagen del avatar.
                val drawable = initialsTextView.background as GradientDrawable
                // avatar_color must be a string that Color.parseColor accepts, such as "#RRGGBB",
                // and the initials background must be a GradientDrawable for the cast above.
                drawable.setColor(Color.parseColor(profile.avatar_color))
                avatar.visibility = View.GONE
                initialsTextView.visibility = View.VISIBLE
            }

            // Nombre del perfil.
            firstNameTextView.text = profile.person_firstname
            // The content description lets accessibility services announce the card by first name.
            layout.contentDescription = profile.person_firstname

            // OnClickListener que se lanza cuando queremos cambiar de un perfil a otro. Realiza un repintado de las Card de
            // las delegaciones, después refresca el listado de bonos para el nuevo perfil seleccionado.
            layout.setOnClickListener { view: View ->
                val index = view.tag as Int

                // This redraws all cards with the tapped one marked, and sets selectedProfile
                // before the request below reads it.
                loadAuthorizedProfiles(account, index) // Actualiza el pintado de las delegaciones.

                // Obtenemos los CartItems que pertenecen a este Profile, y los bonos que pertenecen a estos.
                getCartItemsBonusTickets()
            }

            // Guardamos el índice del perfil como tag.
            layout.tag = profileIndex

            // Pintamos en negro o en gris el texto del nombre de la Card.
            if (indexProfileSelected == profileIndex) { // Card seleccionada.
                // Only the card whose index equals indexProfileSelected sets selectedProfile, so
                // it always matches the highlighted card.
                selectedProfile = profile
                firstNameTextView.setTextColor(Color.BLACK)
                layout.isSelected = true
            } else { // Card no seleccionada.
                // Unselected cards show the name in the grey colour resource, resolved through
                // ContextCompat for the current context.
                firstNameTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__grey_555))
                layout.isSelected = false
            }
            // Cards are appended in list order, so left to right they match the indices stored as
            // tags.
            profilesLinearLayout.addView(layout)
            profileIndex++
        }
    }

    /**
     * Realiza el filtrado de los Bonus Ticket en función del contenido actual del searchBar.
     */
    private fun filter() {
        // Reads the current text on every call, so filtering on Done, on each edit and after a new
        // result all use the same search string.
        val searchString = searchBarEditText.text.toString()
        // An empty search restores the full list instead of filtering with an empty string.
        if (!Utils.stringIsNullOrEmpty(searchString)) {
            // Both branches do nothing while adapter is null, that is before the first successful
            // result. The SUCCESS branch calls filter again once an adapter exists.
            adapter?.filter?.filter(searchString)
        } else {
            adapter?.resetFilter()
        }
    }
}
