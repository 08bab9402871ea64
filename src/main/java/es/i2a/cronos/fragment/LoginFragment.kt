/*
 * Hosts a SectionsView at the top menu level and acts as its listener for login, section loading,
 * submenu opening and account association. SectionsView calls onPostLogin or onGetSections, and
 * each one registers an observer on a view-model LiveData before starting the request. The
 * observers show the shared progress dialog on LOADING. On any other handled status they show an
 * error or apply the result, then reset the response and dismiss the dialog. A successful login
 * hands MainActivity to the host's startActivityFinish, a submenu choice starts SectionsActivity,
 * and account association stacks a LoginCredentialsFragment on top.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import es.i2a.cronos.R
import es.i2a.cronos.activity.MainActivity
import es.i2a.cronos.activity.SectionsActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Login
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.modules.SectionsView
import es.i2a.cronos.service.AccountPreferences
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.service.observeOnce
import es.i2a.cronos.viewModel.AccountViewModel
import es.i2a.cronos.viewModel.NavigationViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

/**
 * Clase que representa el fragment de inicio de sesión.
 *
 */
class LoginFragment : BaseFragment(), SectionsView.OnPostLoginListener, SectionsView.OnGetSectionsListener,
        SectionsView.OnSubmenuInNewWindowSelectedListener, SectionsView.OnAssociateAccountSelectedListener {

    /**
     * Created only while null, so one dialog per fragment instance survives view recreation; both
     * observers show and dismiss this same dialog.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Variable que representa las secciones correspondientes al nivel de menú localizado en esta localización.
     */
    private var sectionsView: SectionsView? = null

    /**
     * Lazy and scoped to this fragment, so the view model outlives view recreation; first access
     * needs the fragment attached to an activity, which is the case when onPostLogin runs.
     */
    private val accountViewModel: AccountViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(
            AccountViewModel::class.java
        )
    }

    /**
     * Built the same way as accountViewModel, with the same fragment scope and the same need for
     * an attached activity on first access.
     */
    private val navigationViewModel: NavigationViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(
            NavigationViewModel::class.java
        )
    }

    /**
     * Método del ciclo de vida del fragmento que es invocado cuando el sistema crea la vista.
     *
     * @param inflater Instanciador LayoutInflater para inflar vistas en el fragmento.
     * @param container Contenedor padre al cual debe ser enlazada la vista.
     * @param savedInstanceState Si no es nulo, este fragmento está siendo reconstruido.
     * @return Instancia de la vista inflada por el inflador.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.cronos__fragment_login, container, false) as ViewGroup
        val loginLinearLayout = view.findViewById<View>(R.id.cronos__login_linear_layout) as LinearLayout

        // Se instancia el cuadro de progreso cuando no esté inicializado
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // A new SectionsView is built on every view creation and tied to the view lifecycle, so
        // the observers below also use viewLifecycleOwner.
        sectionsView = SectionsView(requireActivity(), viewLifecycleOwner, null)
        sectionsView!!.id = View.generateViewId()
        // Se establecen los escuchadores (o listener) para hacer el loguin como para obtener las secciones
        sectionsView!!.setOnPostLoginLoadListener(this)
        sectionsView!!.setOnGetSectionsListener(this)
        sectionsView!!.setOnSubmenuInNewWindowSelectedListener(this)
        sectionsView!!.setOnAssociateAccountSelectedListener(this)

        // The view is added to the layout and all four listeners are set before init, so any
        // callback that init triggers already reaches this fragment.
        loginLinearLayout.addView(sectionsView)

        sectionsView!!.init(
            1,
            null,
            null,
            0,
            0,
            false,
            true,
            false
        )



        return view
    }

    /**
     * Método invocado para obtener las secciones de la localización indicada.
     */
    override fun onGetSections(
        url: String, section_location: Int, menu_code: String?, facility_code: String?,
        menu_type: Int, session_token: String
    ) {
        // The observer is attached before the request starts, so the LOADING and result emissions
        // of that request reach it.
        setupViewModelSections()
        navigationViewModel.getSections(
            url, section_location, menu_code,
            facility_code, menu_type, session_token
        )
    }

    /**
     * Método que configura el ViewModel de las secciones
     */
    private fun setupViewModelSections() {
        navigationViewModel.getSectionsLiveData
            .observeOnce(viewLifecycleOwner) { sectionNetworkResponse ->
                try {
                    // RESET is ignored here and does not dismiss the dialog or reset the response,
                    // unlike every other status except LOADING.
                    when (sectionNetworkResponse.status) {
                        Status.LOADING -> progressDialog?.show()
                        Status.RESET -> {
                        }
                        else -> try {
                            // The inner try exists so the finally block runs for every
                            // non-LOADING, non-RESET status, even when showing a toast or loading
                            // sections throws.
                            when (sectionNetworkResponse.status) {
                                Status.NETWORK_ERROR -> Utils.toast(
                                    requireActivity(), getString(
                                        R.string.cronos__error_020
                                    ), false
                                ) { _, _ -> }
                                    .show()
                                Status.BACKEND_ERROR -> Utils.toast(
                                    requireActivity(), sectionNetworkResponse.error?.message, false
                                ) { _, _ -> }
                                    .show()
                                Status.UNKNOWN_ERROR -> Toast.makeText(
                                    context, getString(R.string.cronos__error_027),
                                    Toast.LENGTH_LONG
                                ).show()
                                // Only SUCCESS passes data on; loadSections receives the response
                                // data as it is, with no null check here.
                                Status.SUCCESS -> sectionsView?.loadSections(sectionNetworkResponse.data)
                                else -> {
                                }
                            }
                        } finally {
                            // Resetting after handling, then dismissing, leaves the response
                            // marked as processed and clears the dialog whether the branch
                            // succeeded or threw.
                            sectionNetworkResponse.reset()
                            progressDialog?.dismiss()
                        }
                    }
                } catch (exception: Exception) {
                    // Any exception, including one rethrown after the finally block, is reported
                    // with the same generic message as UNKNOWN_ERROR.
                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG)
                        .show()
                }
            }
    }

    /**
     * Observer first, request second, so the login status updates for this post are observed; the
     * target server comes from AppData.requestServer.
     */
    override fun onPostLogin(login: Login) {
        setupViewModelLogin()
        accountViewModel.postLogin(AppData.requestServer, login)
    }

    /**
     * Método que configura el ViewModel del login
     */
    private fun setupViewModelLogin() {
        // Each call to onPostLogin removes the previous observer before adding a new one, so a
        // later response reaches a single observer.
        accountViewModel.postLoginLiveData.removeObservers(viewLifecycleOwner)
        // This observer has no RESET branch, so RESET falls to the else path and is reset again
        // and the dialog dismissed.
        accountViewModel.postLoginLiveData.observe(viewLifecycleOwner, { loginNetworkResponse ->
            try {
                when(loginNetworkResponse.status) {
                    Status.LOADING -> progressDialog?.show()
                    else -> try {
                        when(loginNetworkResponse.status) {
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), resources.getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), loginNetworkResponse.error?.message, false) { _, _ -> }.show()
                            Status.UNKNOWN_ERROR -> Toast.makeText(context, resources.getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            Status.SUCCESS -> {
                                // The AccountPreferences instance is built from the activity with
                                // a null second argument and not kept. The following cast requires
                                // the host to be a BaseActivity, otherwise the outer catch shows
                                // the generic error.
                                AccountPreferences(requireActivity(), null)
                                (context as BaseActivity).startActivityFinish(MainActivity::class.java)
                            }
                            else -> {
                            }
                        }
                    } finally {
                        loginNetworkResponse.reset()
                        progressDialog?.dismiss()
                    }
                }
            } catch (exception: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun onSubmenuInNewWindowSelected(
        sectionLocation: Int, widgetMenu: WidgetMenu?,
        facility: Facility?,
        menuType: Int, levelIndex: Int, viewId: Int
    ) {
        // Starts SectionsActivity with the submenu parameters; the receiver must read the same
        // string keys used below.
        val intent = Intent(
            context,
            SectionsActivity::class.java
        )
        val bundle = Bundle()
        bundle.putInt("sectionLocation", sectionLocation)
        // widgetMenu and facility may be null; putParcelable stores null under the key in that
        // case.
        bundle.putParcelable("widgetMenuBase", widgetMenu)
        bundle.putParcelable("facility", facility)
        bundle.putInt("menuType", menuType)
        bundle.putInt("levelIndexBase", levelIndex)
        bundle.putInt("viewIdBase", viewId)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Stacks the credentials fragment on the content frame with add, not replace, so this fragment
     * stays beneath it. Because the transaction is on the back stack, Back pops it and returns
     * here.
     */
    override fun onAssociateAccountSelected(widgetMenu: WidgetMenu) {
        val bundle = Bundle()
        // The widgetMenu is passed as the new fragment's arguments under the key "widgetMenu"; the
        // host must be a BaseActivity for the fragment manager access below.
        bundle.putParcelable("widgetMenu", widgetMenu)
        val loginCredentialsFragment = LoginCredentialsFragment()
        loginCredentialsFragment.arguments = bundle
        (context as BaseActivity).supportFragmentManager.beginTransaction()
            .add((R.id.cronos__content_frame_layout), loginCredentialsFragment, "LoginCredentialsFragment")
            .addToBackStack(null)
            .commit()
    }

}
