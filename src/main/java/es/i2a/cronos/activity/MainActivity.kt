/*
 * Builds the main screen: a bottom navigation bar whose tabs swap fragments inside one content
 * frame. With no stored account, onCreate adds fixed Home and Account tabs and one selection
 * listener. With an account, setupViewModel first registers an observer on the navigation view
 * model's pinned-menu LiveData, then onCreate requests that list. For each status the observer
 * adds Home and Account tabs. On success it also adds up to maxItemCount - 2 server tabs, each
 * with its own click listener that passes menu code and title to its fragment. The shared AppData
 * notification fields are cleared on create and set only by a type 55 entry.
 */
package es.i2a.cronos.activity

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.AccessControlCardListFragment
import es.i2a.cronos.fragment.AccessControlLoggedAccessesListFragment
import es.i2a.cronos.fragment.AccountFragment
import es.i2a.cronos.fragment.BonusTicketListFragment
import es.i2a.cronos.fragment.CartListFragment
import es.i2a.cronos.fragment.EntryTicketListFragment
import es.i2a.cronos.fragment.HomeFragment
import es.i2a.cronos.fragment.PenaltyListFragment
import es.i2a.cronos.fragment.PersonDataFragment
import es.i2a.cronos.fragment.PersonWalletListFragment
import es.i2a.cronos.fragment.ReservationEventListFragment
import es.i2a.cronos.fragment.ReservationListFragment
import es.i2a.cronos.fragment.SeasonTicketListFragment
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.service.AccountPreferences
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.service.observeOnce
import es.i2a.cronos.viewModel.NavigationViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

/**
 * Actividad principal de la aplicación.
 */
class MainActivity : BaseActivity() {

    /**
     * Contexto.
     */
    var context: Context = this

    /**
     * Barra de navegación inferior.
     */
    lateinit var bottomNavigationView: BottomNavigationView

    /**
     * ViewModel(s).
     */
    private val navigationViewModel: NavigationViewModel
            by lazy { ViewModelProvider(this, ViewModelFactory(application)).get(NavigationViewModel::class.java) }

    /**
     * Al crear la actividad.
     * @param savedInstanceState Estado de instancia.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs on every creation. Because onSaveInstanceState clears the saved bundle, no earlier
        // fragments come back, and each path below starts from an empty bar and an empty content
        // frame.
        super.onCreate(savedInstanceState)

        // Layout
        setContentView(R.layout.cronos__activity_main)

        // Barra de navegación inferior
        bottomNavigationView = findViewById(R.id.cronos__nav_view_bottom_navigation_view)
        // LABELED keeps every tab's title visible, not only the selected one.
        bottomNavigationView.labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
        // Starts from an empty menu so that only the items added below, or by the observer,
        // appear, whichever login path runs.
        bottomNavigationView.menu.clear()

        // IMPORTANTE! No hay notificaciones a buscar.
        AppData.notificationsEnabled = false

        // ¿Hay una sesión activa?.
        val account = AccountPreferences(context).account
        // An account in AccountPreferences decides the path: non-null gets the server-driven tabs,
        // null gets only the fixed Home and Account tabs.
        if (account != null) {
            // Usuario autenticado: recuperamos los menús seleccionados.
            setupViewModel()
            // setupViewModel must run first. It registers the observer on getPinnedMenusLiveData,
            // and this call then starts the request with the request server and session token that
            // feed that LiveData.
            navigationViewModel.getPinnedMenus(AppData.requestServer, AppData.getSessionToken(context))
        } else {
            // Usuario NO autenticado: Inicio O Cuenta.
            var menu = WidgetMenu()
            // The WidgetMenu object only carries the values passed to menu.add. The item id is
            // menu_type (1 for Home), so the listener below branches on ids 1 and 2. Order 0 puts
            // Home first.
            menu.menu_code = "1"
            menu.menu_title = resources.getString(R.string.cronos__navigation_home)
            menu.menu_type = 1 // Inicio
            bottomNavigationView.menu.add(
                0, menu.menu_type.toInt(), 0, menu.menu_title
            ).setIcon(R.drawable.outline_home_black_24)

            // Account gets id 2 and order 4, so it sorts after Home, whose order is 0.
            menu = WidgetMenu()
            menu.menu_code = "2"
            menu.menu_type = 2 // Cuenta
            menu.menu_title = resources.getString(R.string.cronos__navigation_account)
            bottomNavigationView.menu.add(
                0, menu.menu_type.toInt(), 4, menu.menu_title
            ).setIcon(R.drawable.outline_perm_identity_black_24)

            // Navegación entre fragmentos que cuelgan del BottomNavigationView.
            val bottomNavigationListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
                when (item.itemId) {
                    // Replaces the content only when no fragment tagged HomeFragment exists, so
                    // tapping Home while it is shown does nothing.
                    1 -> {
                        if (supportFragmentManager.findFragmentByTag("HomeFragment") == null) {
                            // Marcamos el icono seleccionado.
                            bottomNavigationView.menu.findItem(item.itemId).isChecked = true

                            // Cargamos el fragmento correspondiente.
                            supportFragmentManager.beginTransaction().replace(
                                R.id.cronos__content_frame_layout, HomeFragment(), "HomeFragment"
                            ).commit()
                        }
                    }
                    2 -> {
                        // 2: El fragmento que genera es AccountFragment.
                        if (supportFragmentManager.findFragmentByTag("AccountFragment") == null) {
                            // Marcamos el icono seleccionado.
                            bottomNavigationView.menu.findItem(item.itemId).isChecked = true

                            // Cargamos el fragmento correspondiente.
                            supportFragmentManager.beginTransaction().replace(
                                R.id.cronos__content_frame_layout, AccountFragment(), "AccountFragment"
                            ).commit()
                        }
                    }
                }
                // Returning true for every id lets the bar show the tapped item as selected, even
                // when no fragment is swapped.
                true
            }
            // In this path selection goes through one shared listener instead of per-item click
            // listeners. The add that follows puts the first HomeFragment into the empty frame,
            // tagged so the tag checks above can find it.
            bottomNavigationView.setOnNavigationItemSelectedListener(bottomNavigationListener)

            // Cargamos el fragmento correspondiente.
            supportFragmentManager.beginTransaction().add(
                R.id.cronos__content_frame_layout, HomeFragment(), "HomeFragment"
            ).commit()
        }
    }

    /**
     * Al guardar el estado de instancia.
     * @param outState Estado de instancia.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Clearing after super drops everything super stored, fragment state included. A recreated
        // activity therefore rebuilds its tabs and content from scratch in onCreate instead of
        // restoring old fragments on top of the new HomeFragment.
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    /**
     * Mostramos el BottomNavigationView.
     */
    fun showBottomNavigationView() {
        // Makes the bar visible and part of the layout again after hideBottomNavigationView.
        bottomNavigationView.visibility = View.VISIBLE
    }

    /**
     * Ocultamos el BottomNavigationView.
     */
    fun hideBottomNavigationView() {
        // GONE, unlike INVISIBLE, also frees the bar's space in the layout.
        bottomNavigationView.visibility = View.GONE
    }

    /**
     * Observa la recuperación de los menús seleccionados y construye la barra de navegación.
     */
    private fun setupViewModel() {
        // Obtención (y detección de finalización) de los menús seleccionados.
        navigationViewModel.getPinnedMenusLiveData.observeOnce(this, {
            // Home and Account are added before the status check, so every status adds them. The
            // finally block resets the resource even if a branch throws.
            try {
                // Menú para acceso a inicio.
                var menu = WidgetMenu()
                menu.menu_code = "1"
                menu.menu_title = resources.getString(R.string.cronos__navigation_home)
                menu.menu_type = 1 // Inicio
                // Home again has id 1 and order 0. Here each item has its own click listener
                // rather than the shared selection listener of the logged-out path. It marks the
                // item checked, then replaces only when no HomeFragment-tagged fragment is
                // present.
                bottomNavigationView.menu.add(
                    0, menu.menu_type.toInt(), 0, menu.menu_title
                ).setIcon(R.drawable.outline_home_black_24).setOnMenuItemClickListener {
                    bottomNavigationView.menu.findItem(it.itemId).isChecked = true
                    if (supportFragmentManager.findFragmentByTag("HomeFragment") == null) {
                        supportFragmentManager.beginTransaction().replace(
                            R.id.cronos__content_frame_layout, HomeFragment(), "HomeFragment"
                        ).commit()
                    }
                    true
                }

                // Menú para acceso a cuenta (Mi Cuenta).
                menu = WidgetMenu()
                menu.menu_code = "2"
                menu.menu_type = 2 // Cuenta
                menu.menu_title = resources.getString(R.string.cronos__navigation_account)
                // Account has order 4. Pinned tabs take orders from 1 upward, so Account sorts
                // after them whenever their orders stay below 4.
                bottomNavigationView.menu.add(
                    0, menu.menu_type.toInt(), 4, menu.menu_title
                ).setIcon(R.drawable.outline_perm_identity_black_24).setOnMenuItemClickListener {
                    bottomNavigationView.menu.findItem(it.itemId).isChecked = true
                    if (supportFragmentManager.findFragmentByTag("AccountFragment") == null) {
                        supportFragmentManager.beginTransaction().replace(
                            R.id.cronos__content_frame_layout, AccountFragment(), "AccountFragment"
                        ).commit()
                    }
                    true
                }

                // LOADING clears the menu, SUCCESS adds the pinned tabs and the first
                // HomeFragment, and the three error statuses only tell the user.
                when (it.status) {
                    Status.SUCCESS -> {
                        // Orden del siguiente menú y número de menús recorridos.
                        var bottomMenu = 1
                        var pinnedMenus = 0

                        // Menús para acceso a las opciones.
                        for (item in it.data ?: emptyList()) {
                            // Home and Account already take two of the maxItemCount slots, so the
                            // loop stops after maxItemCount - 2 server entries. pinnedMenus counts
                            // every entry it visits, including type 55 and types with no branch,
                            // which add no tab. Such entries still use up one of the slots.
                            if (pinnedMenus == bottomNavigationView.maxItemCount - 2) {
                                break
                            } else {
                                // Each known type adds a tab whose item id is its menu_type and
                                // whose order is bottomMenu. The click handler then finds it
                                // through findItem on that id. A null data list gives an empty
                                // loop.
                                when (item.menu_type.toInt()) {
                                    // Menú de carrito.
                                    49 -> {
                                        // Menú.
                                        bottomNavigationView.menu.add(
                                            0, item.menu_type.toInt(), bottomMenu, item.menu_title
                                        ).setIcon(R.drawable.outline_shopping_cart_black_24)
                                            .setOnMenuItemClickListener {
                                                // Unlike Home and Account, pinned tabs have no tag
                                                // check: each tap builds a new fragment and replaces
                                                // whatever the frame holds, even if it is the same
                                                // screen.
                                                bottomNavigationView.menu.findItem(it.itemId).isChecked = true
                                                val bundle = Bundle()
                                                // Every pinned fragment receives its server menu
                                                // code and title under the keys menuCode and
                                                // menuTitle. These values are captured from item
                                                // when the tab is created.
                                                bundle.putString("menuCode", item.menu_code)
                                                bundle.putString("menuTitle", item.menu_title)
                                                val fragment = CartListFragment()
                                                // context holds this activity unless it is
                                                // reassigned. The cast therefore reaches this
                                                // activity's supportFragmentManager, which the Home
                                                // and Account handlers use directly.
                                                fragment.arguments = bundle
                                                (context as BaseActivity).supportFragmentManager.beginTransaction().replace(
                                                    R.id.cronos__content_frame_layout, fragment, "CartListFragment"
                                                ).commit()
                                                true
                                            }
                                    }
                                    // Menú de accesos registrados.
                                    50 -> {
                                        // Menú.
                                        bottomNavigationView.menu.add(
                                            0, item.menu_type.toInt(), bottomMenu, item.menu_title
                                        ).setIcon(R.drawable.round_transfer_within_a_station_black_24).setOnMenuItemClickListener {
                                            bottomNavigationView.menu.findItem(it.itemId).isChecked = true
                                            val bundle = Bundle()
                                            bundle.putString("menuCode", item.menu_code)
                                            bundle.putString("menuTitle", item.menu_title)
                                            val fragment = AccessControlLoggedAccessesListFragment()
                                            fragment.arguments = bundle
                                            (context as BaseActivity).supportFragmentManager.beginTransaction().replace(
                                                R.id.cronos__content_frame_layout, fragment, "AccessControlLoggedAccessesListFragment"
                                            ).commit()
                                            true
                                        }
                                    }
                                    // Menú de tarjetas.
                                    51 -> {
                                        // Menú.
                                        bottomNavigationView.menu.add(
                                            0, item.menu_type.toInt(), bottomMenu, item.menu_title
                                        ).setIcon(R.drawable.outline_qr_code_2_black_24).setOnMenuItemClickListener {
                                            bottomNavigationView.menu.findItem(it.itemId).isChecked = true
                                            val bundle = Bundle()
                                            bundle.putString("menuCode", item.menu_code)
                                            bundle.putString("menuTitle", item.menu_title)
                                            val fragment = AccessControlCardListFragment()
                                            fragment.arguments = bundle
                                            (context as BaseActivity).supportFragmentManager.beginTransaction().replace(
                                                R.id.cronos__content_frame_layout, fragment, "AccessControlCardListFragment"
                                            ).commit()
                                            true
                                        }
                                    }
                                    // Menú de sanciones.
                                    52 -> {
                                        // Menú.
                                        bottomNavigationView.menu.add(
                                            0, item.menu_type.toInt(), bottomMenu, item.menu_title
                                        ).setIcon(R.drawable.round_receipt_long_black_24).setOnMenuItemClickListener {
                                            bottomNavigationView.menu.findItem(it.itemId).isChecked = true
                                            val bundle = Bundle()
                                            bundle.putString("menuCode", item.menu_code)
                                            bundle.putString("menuTitle", item.menu_title)
                                            val fragment = PenaltyListFragment()
                                            fragment.arguments = bundle
                                            (context as BaseActivity).supportFragmentManager.beginTransaction().replace(
                                                R.id.cronos__content_frame_layout, fragment, "PenaltyListFragment"
                                            ).commit()
                                            true
                                        }
                                    }
                                    // Menú de datos personales.
                                    54 -> {
                                        // Menú.
                                        bottomNavigationView.menu.add(
                                            0, item.menu_type.toInt(), bottomMenu, item.menu_title
                                        ).setIcon(R.drawable.outline_perm_identity_black_24).setOnMenuItemClickListener {
                                            bottomNavigationView.menu.findItem(it.itemId).isChecked = true
                                            val bundle = Bundle()
                                            bundle.putString("menuCode", item.menu_code)
                                            bundle.putString("menuTitle", item.menu_title)
                                            // The personal-data tab also forwards the server's
                                            // permission and visibility flags. Any flag that is
                                            // null becomes false, so the fragment gets a definite
                                            // value for each key.
                                            bundle.putBoolean(
                                                "allowModifyingMobilePhoneNumber", item.allow_modifying_mobile_phone_number ?: false)
                                            bundle.putBoolean(
                                                "allowVerifyingMobilePhoneNumber", item.allow_verifying_mobile_phone_number ?: false)
                                            bundle.putBoolean("allowModifyingEmail", item.allow_modifying_email ?: false)
                                            bundle.putBoolean("allowVerifyingEmail", item.allow_verifying_email ?: false)
                                            bundle.putBoolean("showPersonBankAccounts", item.show_person_bank_accounts ?: false)
                                            bundle.putBoolean("showPersonAgeRanges", item.show_person_age_ranges ?: false)
                                            bundle.putBoolean(
                                                "showPersonCensusedValidityPeriods", item.show_person_censused_validity_periods ?: false)
                                            bundle.putBoolean(
                                                "showPersonLargeFamilyValidityPeriods", item.show_person_large_family_validity_periods ?: false)
                                            bundle.putBoolean(
                                                "showPersonHandicappedValidityPeriods", item.show_person_handicapped_validity_periods ?: false)
                                            bundle.putBoolean("showPersonLevels", item.show_person_levels ?: false)
                                            bundle.putBoolean("showPersonConsents", item.show_person_consents ?: false)
                                            val fragment = PersonDataFragment()
                                            fragment.arguments = bundle
                                            (context as BaseActivity).supportFragmentManager.beginTransaction().replace(
                                                R.id.cronos__content_frame_layout, fragment, "PersonDataFragment"
                                            ).commit()
                                            true
                                        }
                                    }
                                    // Menú de notificaciones.
                                    55 -> AppData.let {
                                        // notificationsEnabled: ¿son las notificaciones sensibles al fragmento?
                                        it.notificationsEnabled = true
                                        // Type 55 adds no tab. It only stores its code and title
                                        // in AppData and sets notificationsEnabled, which onCreate
                                        // set to false. Notifications therefore stay off unless a
                                        // type 55 entry comes before the loop breaks.
                                        it.notificationsMenuCode = item.menu_code
                                        it.notificationsMenuTitle = item.menu_title
                                    }
                                    // Menú de temporadas.
                                    38 -> {
                                        // Menú.
                                        bottomNavigationView.menu.add(
                                            0, item.menu_type.toInt(), bottomMenu, item.menu_title
                                        ).setIcon(R.drawable.outline_local_activity_black_24).setOnMenuItemClickListener {
                                            bottomNavigationView.menu.findItem(it.itemId).isChecked = true
                                            val bundle = Bundle()
                                            bundle.putString("menuCode", item.menu_code)
                                            bundle.putString("menuTitle", item.menu_title)
                                            val fragment = SeasonTicketListFragment()
                                            fragment.arguments = bundle
                                            (context as BaseActivity).supportFragmentManager.beginTransaction().replace(
                                                R.id.cronos__content_frame_layout, fragment, "SeasonTicketListFragment"
                                            ).commit()
                                            true
                                        }
                                    }
                                    // Menú de bonos.
                                    36 -> {
                                        // Menú.
                                        bottomNavigationView.menu.add(
                                            0, item.menu_type.toInt(), bottomMenu, item.menu_title
                                        ).setIcon(R.drawable.outline_local_activity_black_24).setOnMenuItemClickListener {
                                            bottomNavigationView.menu.findItem(it.itemId).isChecked = true
                                            val bundle = Bundle()
                                            bundle.putString("menuCode", item.menu_code)
                                            bundle.putString("menuTitle", item.menu_title)
                                            val fragment = BonusTicketListFragment()
                                            fragment.arguments = bundle
                                            (context as BaseActivity).supportFragmentManager.beginTransaction().replace(
                                                R.id.cronos__content_frame_layout, fragment, "BonusTicketListFragment"
                                            ).commit()
                                            true
                                        }
                                    }
                                    // Menú de reservas de eventos.
                                    46 -> {
                                        // Menú.
                                        bottomNavigationView.menu.add(
                                            0, item.menu_type.toInt(), bottomMenu, item.menu_title
                                        ).setIcon(R.drawable.round_event_black_24).setOnMenuItemClickListener {
                                            bottomNavigationView.menu.findItem(it.itemId).isChecked = true
                                            val bundle = Bundle()
                                            bundle.putString("menuCode", item.menu_code)
                                            bundle.putString("menuTitle", item.menu_title)
                                            val fragment = ReservationEventListFragment()
                                            fragment.arguments = bundle
                                            (context as BaseActivity).supportFragmentManager.beginTransaction().replace(
                                                R.id.cronos__content_frame_layout, fragment, "ReservationEventListFragment"
                                            ).commit()
                                            true
                                        }
                                    }
                                    // Menú de reservas de pistas.
                                    39 -> {
                                        // Menú.
                                        bottomNavigationView.menu.add(
                                            0, item.menu_type.toInt(), bottomMenu, item.menu_title
                                        ).setIcon(R.drawable.round_sports_tennis_black_24
                                        ).setOnMenuItemClickListener {
                                            bottomNavigationView.menu.findItem(it.itemId).isChecked = true
                                            val bundle = Bundle()
                                            bundle.putString("menuCode", item.menu_code)
                                            bundle.putString("menuTitle", item.menu_title)
                                            val fragment = ReservationListFragment()
                                            fragment.arguments = bundle
                                            (context as BaseActivity).supportFragmentManager.beginTransaction().replace(
                                                R.id.cronos__content_frame_layout, fragment, "ReservationListFragment"
                                            ).commit()
                                            true
                                        }
                                    }
                                    // Menú de entradas.
                                    34 -> {
                                        // Menú.
                                        bottomNavigationView.menu.add(
                                            0, item.menu_type.toInt(), bottomMenu, item.menu_title
                                        ).setIcon(R.drawable.outline_receipt_black_24).setOnMenuItemClickListener {
                                            bottomNavigationView.menu.findItem(it.itemId).isChecked = true
                                            val bundle = Bundle()
                                            bundle.putString("menuCode", item.menu_code)
                                            bundle.putString("menuTitle", item.menu_title)
                                            val fragment = EntryTicketListFragment()
                                            fragment.arguments = bundle
                                            (context as BaseActivity).supportFragmentManager.beginTransaction().replace(
                                                R.id.cronos__content_frame_layout, fragment, "EntryTicketListFragment"
                                            ).commit()
                                            true
                                        }
                                    }
                                    // Menú de carteras.
                                    33 -> {
                                        // Menú.
                                        bottomNavigationView.menu.add(
                                            0, item.menu_type.toInt(), bottomMenu, item.menu_title
                                        ).setIcon(R.drawable.outline_account_balance_wallet_black_24).setOnMenuItemClickListener {
                                            bottomNavigationView.menu.findItem(it.itemId).isChecked = true
                                            val bundle = Bundle()
                                            bundle.putString("menuCode", item.menu_code)
                                            bundle.putString("menuTitle", item.menu_title)
                                            val fragment = PersonWalletListFragment()
                                            fragment.arguments = bundle
                                            (context as BaseActivity).supportFragmentManager.beginTransaction().replace(
                                                R.id.cronos__content_frame_layout, fragment, "PersonWalletListFragment"
                                            ).commit()
                                            true
                                        }
                                    }
                                }
                            }
                            // Both counters grow for every visited entry, whether or not it
                            // produced a tab. Unmatched types and type 55 therefore leave gaps in
                            // the order values and use up a slot.
                            bottomMenu++
                            pinnedMenus++
                        }

                        // add, not replace, fits here because the frame is empty after onCreate.
                        // This is the only success-path step that shows content; no tab is marked
                        // checked first.
                        supportFragmentManager.beginTransaction().add(
                            R.id.cronos__content_frame_layout, HomeFragment(), "HomeFragment"
                        ).commit()
                    }
                    Status.BACKEND_ERROR -> {
                        // Shows the backend message, which may be null, in a dialog. Accepting it
                        // pops the fragment back stack. Home and Account tabs added above stay in
                        // the bar.
                        Utils.toast(
                            this,
                            it.error?.message,
                            false) { _: DialogInterface, _: Int ->
                            supportFragmentManager.popBackStack()
                        }.show()
                    }
                    // The Home and Account items just added above are removed again, so the bar
                    // stays empty while the request is in progress.
                    Status.LOADING -> {
                        // Nos aseguramos de que no hay elementos de menú.
                        bottomNavigationView.menu.clear()
                    }
                    // With no network the activity cannot build its tabs, so accepting the dialog
                    // finishes it.
                    Status.NETWORK_ERROR -> {
                        // Se cierra la actividad al aceptar el aviso.
                        Utils.toast(
                            this,
                            getString(R.string.cronos__error_014),
                            false) { _: DialogInterface, _: Int ->
                            finish()
                        }.show()
                    }
                    // Only a long Toast is shown. The activity stays open with just the Home and
                    // Account tabs and no fragment added to the frame.
                    Status.UNKNOWN_ERROR -> {
                        // No se cierra la actividad.
                        Toast.makeText(this, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                    }
                    // RESET needs no work. The branch is there so the when covers every Status
                    // value.
                    Status.RESET -> {}
                }
            } finally {
                // Runs after every branch. Whatever reset does to the resource therefore always
                // follows the UI handling of one status.
                it.reset()
            }
        })
    }
}
