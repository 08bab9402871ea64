/*
 * Builds the account screen: for a signed-in account it shows the avatar or initials, name,
 * identifier, a logout button, a dynamically built SectionsView and the app version, and otherwise
 * a guest panel with a login button. loadSections creates the SectionsView and registers this
 * fragment as its four listeners; that view asks for data through onGetSections, the
 * NavigationViewModel runs the request, and the observer feeds the result back into sectionsView.
 * Login and logout both check AppData.cart_code first; with a pending cart they wait for
 * CartsViewModel to report the cancellation before calling login(), which clears the stored
 * account and opens LoginActivity. Both observers share one progress dialog, and sectionsView is
 * replaced on every loadSections.
 */
package es.i2a.cronos.fragment

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.AssociatedAccountActivity
import es.i2a.cronos.activity.LoginActivity
import es.i2a.cronos.activity.MainActivity
import es.i2a.cronos.activity.SectionsActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.AssociatedAccount
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.modules.SectionsView
import es.i2a.cronos.service.AccountPreferences
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.AppLaunch
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.service.observeOnce
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.NavigationViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.Locale

/**
 * The four SectionsView listener interfaces let the view built in loadSections hand back section
 * loading, new-window submenus, location checks for associated accounts and associated-account
 * selection.
 */
class AccountFragment : BaseFragment(), SectionsView.OnGetSectionsListener, SectionsView.OnSubmenuInNewWindowSelectedListener, SectionsView.OnVerifyAuthorizationStatusAssociatedAccountsListener, SectionsView.OnAssociatedAccountSelectedListener {
    /**
     * A single dialog is shared by the cart-cancel observer and the sections observer. It is shown
     * on LOADING and dismissed in their finally blocks. It is created only while still null, so it
     * survives view recreation for as long as this fragment instance lives.
     */
    private var progressDialog: ProgressDialog? = null

    // ViewModels
    private val cartsViewModel by lazy {
        // The ViewModel is scoped to the fragment rather than its view, so it outlives view
        // recreation. It is created on first access, which is setupViewModel during onCreateView,
        // when the activity is already available.
        val activity = requireActivity()
        val viewModelFactory = ViewModelFactory(activity.application)
        ViewModelProvider(this, viewModelFactory).get(CartsViewModel::class.java)
    }

    // onCreateView
    private lateinit var sectionsLinearLayout: LinearLayout

    // onSectionsActivityResult
    private val sectionsActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The launcher is registered as a property initializer, so registration happens during
        // construction, before the fragment starts, as the Activity Result API requires. When
        // SectionsActivity returns RESULT_CODE_OK, the sections are rebuilt from scratch. Any
        // other result keeps the current view.
        if (it.resultCode == SectionsFragment.RESULT_CODE_OK) {
            loadSections()
        }
    }

    // onAssociatedAccountActivityResult
    private val associatedAccountActivityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The sections are rebuilt only when the associated-account screen reports a successful
        // disassociation, so the list no longer shows that account.
        if (it.resultCode == AssociatedAccountFragment.RESULT_CODE_DISSASOCIATE_ACCOUNT_OK) {
            loadSections()
        }
    }

    /**
     * rootView is assigned first thing in onCreateView and returned at its end.
     */
    private lateinit var rootView: ViewGroup

    // verifyAuthorizationStatus
    var sectionViewId = 0
    /**
     * These two ids hold the values last received by
     * onVerifyAuthorizationStatusAssociatedAccounts. verifyAuthorizationStatus reads them back to
     * tell sectionsView where to show or hide the location message.
     */
    var associatedAccountsViewId = 0
    /**
     * This field holds the SectionsView currently attached, or null until the first loadSections,
     * which runs only for a signed-in account or after an activity result. loadSections assigns it
     * before registering listeners, so callbacks from that view find it set.
     */
    var sectionsView: SectionsView? = null

    /**
     * Both panels are hidden first. Then exactly one is revealed, depending on whether
     * AccountPreferences holds an account. The cart observer is attached before any button can
     * start a cancellation.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inicializar la vista
        rootView = inflater.inflate(R.layout.cronos__fragment_account, container, false) as ViewGroup

        // Inicializar las vistas
        val accountScrollView = rootView.findViewById<ScrollView>(R.id.cronos__account_scroll_view)
        val avatarShapeableImageView = rootView.findViewById<ShapeableImageView>(R.id.cronos__avatar_shapeable_image_view)
        val initialsTextView = rootView.findViewById<TextView>(R.id.cronos__initials_text_view)
        val fullNameTextView = rootView.findViewById<TextView>(R.id.cronos__full_name_text_view)
        val identifierTextView = rootView.findViewById<TextView>(R.id.cronos__identifier_text_view)
        val logoutImageButton = rootView.findViewById<ImageButton>(R.id.cronos__logout_image_button)
        // This layout is kept as a field because loadSections, which also runs from the
        // activity-result callbacks, clears and refills it.
        sectionsLinearLayout = rootView.findViewById(R.id.cronos__sections_linear_layout)
        val accountVersionTextView = rootView.findViewById<TextView>(R.id.cronos__account_version_text_view)
        val guestRelativeLayout = rootView.findViewById<RelativeLayout>(R.id.cronos__guest_relative_layout)
        // The login button is looked up in every case, because its click listener is attached
        // after the if/else whatever the account state.
        val loginButton = rootView.findViewById<Button>(R.id.cronos__login_button)
        val guestVersionTextView = rootView.findViewById<TextView>(R.id.cronos__guest_version_text_view)

        // Ajustar visibilidades
        accountScrollView.visibility = View.GONE
        // The account branch below makes the scroll view visible and the guest branch makes the
        // guest layout visible, so exactly one shows.
        guestRelativeLayout.visibility = View.GONE

        // Inicializar progressDialog
        if (progressDialog == null) {
            // Inicializar progressDialog
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            // Making the dialog non-cancelable stops the user from closing it with back while a
            // request runs. Only the observers' finally blocks dismiss it.
            progressDialog!!.setCancelable(false)
        }

        // Configurar los ViewModels
        setupViewModel()

        // Obtener la cuenta
        val accountPreferences = AccountPreferences(this.requireContext())
        // A null account means guest mode. login() stores null through the two-argument
        // constructor, so the next creation of this view takes the guest branch.
        val account = accountPreferences.account
        if (account != null) {
            // Mostrar la información de la cuenta
            accountScrollView.visibility = View.VISIBLE

            // Imagen
            if (account.profile?.avatar != null) {
                try {
                    val imageLoader = ImageLoader.getInstance()
                    val displayImageOptions = DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build()
                    // The stored avatar text is given a fixed base64 JPEG prefix and passed to the
                    // shared ImageLoader. The loader fills the view asynchronously, caching in
                    // memory and on disk and decoding in RGB_565 with an integer sample size to
                    // limit bitmap memory. Any exception thrown while starting the load is caught
                    // here, and the image view is still made visible below.
                    imageLoader.displayImage("base64://data:image/jpeg;base64," + account.profile?.avatar, avatarShapeableImageView, displayImageOptions)
                } catch (e: Exception) {
                }
                avatarShapeableImageView.visibility = View.VISIBLE
                initialsTextView.visibility = View.GONE
            } else {
                // The initials are the first character of the first name plus the first character
                // of the last name, uppercased with the default locale. For example, "ana" and
                // "pérez" give "AP". Both names must be non-null, because of !!, and non-empty,
                // because of substring(0, 1).
                initialsTextView.text = account.profile?.person_firstname!!.substring(0, 1).uppercase(Locale.getDefault()) + account.profile?.person_lastname!!.substring(0, 1).uppercase(Locale.getDefault())
                // The TextView's background must be a GradientDrawable for this cast. Its fill
                // comes from avatar_color, which Color.parseColor must accept, for example in
                // #RRGGBB form. Otherwise it throws IllegalArgumentException.
                val gradientDrawable = initialsTextView.background as GradientDrawable
                gradientDrawable.setColor(Color.parseColor(account.profile?.avatar_color))
                avatarShapeableImageView.visibility = View.GONE
                initialsTextView.visibility = View.VISIBLE
            }

            // Nombre completo
            fullNameTextView.text = String.format("%1\$s %2\$s", account.profile?.person_firstname, account.profile?.person_lastname)

            // Identificador
            identifierTextView.text = if (Utils.isMailAddress(account.profile?.identifier?.trim()!!)) account.profile?.identifier?.lowercase(Locale.getDefault()) else account.profile?.identifier

            // Ajustar la elipsis del nombre completo
            fullNameTextView.ellipsize = TextUtils.TruncateAt.END

            // Ajustar la elipsis del identificador
            identifierTextView.ellipsize = TextUtils.TruncateAt.END

            // Cerrar sesión
            logoutImageButton.contentDescription = getString(R.string.cronos__action_logout)
            // When AppLaunch.email is set, the logout button is hidden. The guest branch hides the
            // login button under the same condition.
            if (AppLaunch.email != null) {
                logoutImageButton.visibility = View.GONE
            }
            // With a pending cart, the logout only goes ahead after the user confirms and the
            // server cancels the cart. Without one, a plain confirmation leads straight to
            // login(), which performs the sign-out.
            logoutImageButton.setOnClickListener {
                if (!Utils.stringIsNullOrEmpty(AppData.cart_code)) {
                    // Se ha creado un carrito. Pedir al usuario que lo cancele

                    // Mostrar alerta al usuario para cancelar el carrito
                    val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                    // The positive button only starts cancelCart. The sign-out itself happens in
                    // the cart observer on SUCCESS, so a failed cancellation leaves the user
                    // signed in.
                    alertDialogBuilder.setMessage(getString(R.string.cronos__account_logout_cancelcart_alert_message)).setCancelable(false).setPositiveButton(getString(R.string.cronos__action_logout)) { _: DialogInterface?, _: Int ->
                        // Cancelar el carrito

                        cancelCart()
                    }.setNegativeButton(R.string.cronos__action_cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }

                    val alertDialog = alertDialogBuilder.create()
                    alertDialog.show()
                } else {
                    // No hay carrito. Proceder con el cierre de sesión

                    // Mostrar alerta al usuario para confirmar el cierre de sesión
                    val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                    // There is no cart to cancel, so confirming calls login() directly, which
                    // clears the account and opens LoginActivity.
                    alertDialogBuilder.setMessage(getString(R.string.cronos__account_logout_alert_message)).setCancelable(false).setPositiveButton(getString(R.string.cronos__action_logout)) { _: DialogInterface?, _: Int -> login() }.setNegativeButton(R.string.cronos__action_cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }

                    val alertDialog = alertDialogBuilder.create()
                    alertDialog.show()
                }
            }

            // Secciones
            loadSections()

            // Versión
            accountVersionTextView.text = getString(R.string.cronos__account_version) + " 8.3.4"
        } else {
            // Mostrar opción para iniciar sesión
            guestRelativeLayout.visibility = View.VISIBLE

            // Iniciar sesión
            loginButton.setText(R.string.cronos__action_login)
            // This is the same AppLaunch.email rule as for the logout button, applied to the guest
            // panel.
            if (AppLaunch.email != null) {
                loginButton.visibility = View.GONE
            }

            // Versión
            guestVersionTextView.text = getString(R.string.cronos__account_version) + " 8.3.4"
        }

        // Iniciar sesión
        loginButton.setOnClickListener {
            // Login uses the same cart check as logout, with a login-specific message. With a
            // pending cart, login() only runs after the cart observer receives SUCCESS.
            if (!Utils.stringIsNullOrEmpty(AppData.cart_code)) {
                // Se ha creado un carrito. Pedir al usuario que lo cancele

                // Mostrar alerta al usuario para cancelar el carrito
                val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                alertDialogBuilder.setMessage(getString(R.string.cronos__account_login_cancelcart_alert_message)).setCancelable(false).setPositiveButton(getString(R.string.cronos__action_login)) { _: DialogInterface?, _: Int ->
                    // Cancelar el carrito

                    cancelCart()
                }.setNegativeButton(R.string.cronos__action_cancel) { dialog: DialogInterface, _: Int -> dialog.dismiss() }

                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            } else {
                // No hay carrito. Proceder con el cierre de sesión

                login()
            }
        }

        return rootView
    }

    // Configurar ViewModels
    private fun setupViewModel() {
        // The observer stays attached for the view's lifetime and reacts to every cart-cancel
        // update. LOADING shows the dialog. Every other status is handled inside a nested try
        // whose finally dismisses the dialog, even if handling throws. The outer catch turns any
        // exception into the generic error toast.
        val postCancelCartWrapperLiveData = cartsViewModel.postCancelCartLiveData
        postCancelCartWrapperLiveData.observe(viewLifecycleOwner) {
            try {
                when (it.status) {
                    Status.LOADING -> {
                        // Mostrar progressDialog
                        progressDialog?.show()
                    }

                    else -> try {
                        when (it.status) {
                            Status.UNKNOWN_ERROR -> {
                                // Error desconocido al realizar la petición al servidor
                                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            }

                            // For network and backend errors, Utils.toast receives a listener that
                            // pops the activity's fragment back stack.
                            Status.NETWORK_ERROR -> {
                                // Error en la conexión de red
                                Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _: DialogInterface?, _: Int -> requireActivity().supportFragmentManager.popBackStack() }.show()
                            }

                            // The backend's own error text is shown here, and it may be null when
                            // the response carries no error object.
                            Status.BACKEND_ERROR -> {
                                // Error en el servidor
                                Utils.toast(requireActivity(), it.error?.message, false) { _: DialogInterface?, _: Int -> requireActivity().supportFragmentManager.popBackStack() }.show()
                            }

                            // The cart info is cleared through AppData.resetCartInfo before
                            // login() runs, which completes the login or logout that was waiting
                            // on the cancellation.
                            Status.SUCCESS -> {
                                // Carrito cancelado

                                // Borrar la información del carrito
                                AppData.resetCartInfo()

                                // Proceder con el cierre de sesión
                                login()
                            }
                            else -> {}
                        }
                    } finally {
                        // Ocultar progressDialog
                        progressDialog?.dismiss()
                    }
                }
            } catch (ex: Exception) {
                // Error desconocido al realizar la petición al servidor
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    // onGetSections
    override fun onGetSections(url: String, section_location: Int, menu_code: String?, facility_code: String?, menu_type: Int, session_token: String) {
        // Configurar los ViewModels
        setupViewModelSections()

        // Lanzar petición
        navigationViewModel.getSections(url, section_location, menu_code, facility_code, menu_type, session_token)
    }

    // navigationViewModel
    private val navigationViewModel by lazy {
        // Although declared after onGetSections, the ViewModel is lazy and fragment-scoped, so it
        // is created on its first use in setupViewModelSections.
        val activity = requireActivity()
        val viewModelFactory = ViewModelFactory(activity.application)
        ViewModelProvider(this, viewModelFactory).get(NavigationViewModel::class.java)
    }

    // Configurar ViewModels
    private fun setupViewModelSections() {
        // This runs on every onGetSections, just before the request, so each request gets its own
        // observer through observeOnce instead of one permanent observer. A RESET status is
        // ignored and does not touch the dialog.
        val getSectionsResponseLiveData = navigationViewModel.getSectionsLiveData
        getSectionsResponseLiveData.observeOnce(viewLifecycleOwner) {
            try {
                when (it.status) {
                    Status.RESET -> {
                    }

                    Status.LOADING -> {
                        // Mostrar progressDialog
                        progressDialog?.show()
                    }

                    else -> try {
                        // Unlike the cart observer, these error messages use a listener that does
                        // nothing, so the fragment stays in place.
                        when (it.status) {
                            Status.UNKNOWN_ERROR -> {
                                // Error desconocido al realizar la petición al servidor
                                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            }

                            Status.NETWORK_ERROR -> {
                                // Error en la conexión de red
                                Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                            }

                            Status.BACKEND_ERROR -> {
                                // Error en el servidor
                                Utils.toast(requireActivity(), it.error?.message, false) { _, _ -> }.show()
                            }

                            // On SUCCESS, the data goes to whichever SectionsView is current when
                            // the result arrives, which may be a newer one if loadSections ran in
                            // between.
                            Status.SUCCESS -> {
                                // Mostrar secciones
                                sectionsView?.loadSections(it.data)
                            }
                            else -> {}
                        }
                    } finally {
                        // Resetear el observer
                        it.reset()

                        // Ocultar progressDialog
                        progressDialog?.dismiss()
                    }
                }
            } catch (ex: Exception) {
                // Error desconocido al realizar la petición al servidor
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    // onSubmenuInNewWindowSelected
    override fun onSubmenuInNewWindowSelected(sectionLocation: Int, widgetMenu: WidgetMenu?, facility: Facility?, menuType: Int, levelIndex: Int, viewId: Int) {
        // Se ha seleccionado un widget_menu con control de acceso a submenús en nueva ventana

        // Preparar al siquiente Activity para recibir el widget_menu
        val sectionsIntent = Intent(context, SectionsActivity::class.java)
        // The image and its MIME type are cleared so that image data stays out of the Intent
        // extras. This changes the caller's WidgetMenu object, which must be non-null because of
        // !!.
        widgetMenu!!.image = null
        widgetMenu.image_mime_type = null
        val bundle = Bundle()
        // The receiving side has to read these exact keys: sectionLocation, widgetMenuBase,
        // facility, menuType, levelIndexBase and viewIdBase.
        bundle.putInt("sectionLocation", sectionLocation)
        bundle.putParcelable("widgetMenuBase", widgetMenu)
        bundle.putParcelable("facility", facility)
        bundle.putInt("menuType", menuType)
        bundle.putInt("levelIndexBase", levelIndex)
        bundle.putInt("viewIdBase", viewId)
        sectionsIntent.putExtras(bundle)

        // Lanzar el siguiente Activity
        sectionsActivityLauncher.launch(sectionsIntent)
    }

    // onVerifyAuthorizationStatusAssociatedAccountsCall
    override fun onVerifyAuthorizationStatusAssociatedAccounts(sectionViewId: Int, associatedAccountsViewId: Int, showDialog: Boolean) {
        // Verificar los permisos de la ubicación de usuario para el control de acceso
        this.sectionViewId = sectionViewId
        // The ids are stored before verifying, because verifyAuthorizationStatus reads them from
        // the fields rather than from parameters.
        this.associatedAccountsViewId = associatedAccountsViewId
        verifyAuthorizationStatus(showDialog)
    }

    // onAssociatedAccountSelectedCall
    override fun onAssociatedAccountSelected(associatedAccount: AssociatedAccount) {
        // Se ha seleccionado una cuenta asociada

        // Lanzar el siguiente Activity
        val associatedAccountIntent = Intent(context, AssociatedAccountActivity::class.java)
        // The account travels as a Parcelable under the "associatedAccount" key. Launching through
        // the registered launcher means a successful disassociation reloads the sections.
        val bundle = Bundle()
        bundle.putParcelable("associatedAccount", associatedAccount)
        associatedAccountIntent.putExtras(bundle)
        associatedAccountActivityLauncher.launch(associatedAccountIntent)
    }

    // verifyAuthorizationStatus
    private fun verifyAuthorizationStatus(showDialog: Boolean) {
        // Comprobar el estado de la ubicación

        // Verificar si el GPS y la ubicación están activadas
        val lm = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The check is a three-way decision. If location is off, the message stays shown and a
        // settings prompt may appear. If location is on but the fine-location permission is
        // missing, the message stays shown and a permission or app-settings prompt may appear. If
        // the permission is granted, the message is hidden. Prompts appear only when showDialog is
        // false.
        val dialog = android.app.AlertDialog.Builder(context)
        // Location counts as disabled only when both the GPS and network providers are off. For
        // example, GPS off with network on takes the enabled branch.
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Ubicación desactivada

            // Evitar pedir el dialogo de permiso hasta que se pulse el botón de control de acceso
            if (!showDialog) {
                // Mostrar alerta al usuario
                dialog.setTitle(resources.getString(R.string.cronos__disabled_location_alert_title))
                        .setMessage(resources.getString(R.string.cronos__disabled_location_alert_message))
                        .setCancelable(false)
                        .setPositiveButton(resources.getString(R.string.cronos__action_yes)) { _: DialogInterface?, _: Int -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
                        .setNegativeButton(R.string.cronos__action_no) { dialog1: DialogInterface, _: Int -> dialog1.dismiss() }
                dialog.create().show()
            }

            // Mostrar el mensaje para activar la ubicación
            sectionsView!!.showActivateLocationMessageRelativeLayoutAssociatedAccounts(sectionViewId, associatedAccountsViewId)
        } else {
            // Ubicación activada

            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permiso desactivado

                // Comprobar si deshabilito previamente los permisos y mostrar el diálogo del sistema
                val showRequestPermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)

                // Evitar pedir el dialogo de permiso hasta que se pulse el botón de control de acceso
                if (!showDialog) {
                    // shouldShowRequestPermissionRationale is true once the user has denied the
                    // permission before. In that case the user is sent to the app's details
                    // screen. Otherwise fine and coarse location are requested through
                    // ActivityCompat.requestPermissions, so the result, tagged
                    // REQUEST_CODE_LOCATION_PERMISSION, goes to the host activity's callback.
                    if (!showRequestPermissionRationale) {
                        // Permiso no deshabilitado

                        // Mostrar alerta al usuario
                        dialog.setTitle(resources.getString(R.string.cronos__activate_location_alert_title))
                                .setMessage(resources.getString(R.string.cronos__activate_location_alert_message))
                                .setCancelable(false)
                                .setPositiveButton(resources.getString(R.string.cronos__action_yes)) { _: DialogInterface?, _: Int ->
                                    // Pedir al usuario el permiso de la ubicación
                                    ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_CODE_LOCATION_PERMISSION)
                                }
                                .setNegativeButton(R.string.cronos__action_no) { dialog1: DialogInterface, _: Int -> dialog1.dismiss() }
                        dialog.create().show()
                    } else {
                        // Permiso deshabilitado

                        // Mostrar alerta al usuario
                        dialog.setTitle(resources.getString(R.string.cronos__denied_location_alert_title))
                                .setMessage(resources.getString(R.string.cronos__denied_location_alert_message))
                                .setCancelable(false)
                                .setPositiveButton(resources.getString(R.string.cronos__action_yes)) { _: DialogInterface?, _: Int ->
                                    // Abrir la configuración de la aplicación
                                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:es.i2a.cronos")))
                                }
                                .setNegativeButton(R.string.cronos__action_no) { dialog1: DialogInterface, _: Int -> dialog1.dismiss() }
                        // The app-details screen is opened through a fixed package URI, where the
                        // user can grant the permission by hand.
                        dialog.create().show()
                    }
                }

                // Mostrar el mensaje para dar permiso a la ubicación
                sectionsView!!.showActivateLocationMessageRelativeLayoutAssociatedAccounts(sectionViewId, associatedAccountsViewId)
            } else {
                // Permiso activado

                // Mostrar el botón de control de acceso
                sectionsView!!.hideActivateLocationMessageRelativeLayoutAssociatedAccounts(sectionViewId, associatedAccountsViewId)
            }
        }
    }

    // loadSections
    private fun loadSections() {
        // Mostrar la sección de cuenta desde un SectionsView
        sectionsLinearLayout.removeAllViews()
        // Old views are removed and a new SectionsView bound to the view lifecycle replaces the
        // previous one. It is assigned to the field before listeners are registered, so callbacks
        // reach code that finds sectionsView set.
        val sections = SectionsView(requireActivity(), viewLifecycleOwner, null)
        sectionsView = sections
        // A generated id gives each rebuilt SectionsView an id that does not clash with the
        // layout's own views.
        sections.id = View.generateViewId()
        sections.setOnGetSectionsListener(this)
        sections.setOnAssociatedAccountSelectedListener(this)
        sections.setOnSubmenuInNewWindowSelectedListener(this)
        sections.setOnVerifyAuthorizationStatusAssociatedAccountsListener(this)
        sectionsLinearLayout.addView(sections)
        // init is called last, after the listeners are set and the view is attached, so any
        // callbacks it triggers reach this fragment.
        sections.init(3, null, null, 0, 0, false, true, false)
    }

    // cancelCart
    private fun cancelCart() {
        // preparar petición con los parámetros necesarios
        val requestServer = AppData.requestServer
        // A null cart code is sent as an empty string.
        val cartCode = AppData.cart_code

        // lanzar la petición
        cartsViewModel.postCancelCart(requestServer, cartCode ?: "")
    }

    // login
    private fun login() {
        // Crear las preferencias de la cuenta con valor nulo
        AccountPreferences(this.requireActivity().applicationContext, null)

        // Finalizar el login y navegar al siguiente destino
        val mainActivity = context as MainActivity?
        if (mainActivity != null) {
            // The context is cast to MainActivity, and navigation to LoginActivity happens only
            // when that context is non-null.
            mainActivity.startActivityFinish(LoginActivity::class.java)
        }
    }

    companion object {
        /**
         * This request code goes with the location permission request in
         * verifyAuthorizationStatus.
         */
        const val REQUEST_CODE_LOCATION_PERMISSION = 1
        const val REQUEST_CODE_DISSASOCIATE_ACCOUNT = 2
    }
}
