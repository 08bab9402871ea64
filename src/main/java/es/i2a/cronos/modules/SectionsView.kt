/*
 * Shows a stack of menu levels, each a vertical LinearLayout of SectionView rows, with a row of
 * SectionNavigationView entries above them that lead back to earlier levels. init resets all state
 * and asks the host, through OnGetSectionsListener, for the sections of the current menu. The host
 * then passes the result to loadSections, which appends the new level. Picking a submenu either
 * hands control to the host for a new window or pushes a navigation entry, hides the current
 * level, raises levelIndex and requests the next level; navigationBackSelected pops entries and
 * levels down to a given depth. Menu picks start activities when no facility is set and add
 * fragments to the hosting BaseActivity when one is.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleOwner
import es.i2a.cronos.R
import es.i2a.cronos.activity.AccessControlCardListActivity
import es.i2a.cronos.activity.AccessControlLoggedAccessesListActivity
import es.i2a.cronos.activity.BonusTicketListActivity
import es.i2a.cronos.activity.CartListActivity
import es.i2a.cronos.activity.EntryTicketListActivity
import es.i2a.cronos.activity.FacilitiesActivity
import es.i2a.cronos.activity.NormativeActivity
import es.i2a.cronos.activity.NotificationListActivity
import es.i2a.cronos.activity.PenaltyListActivity
import es.i2a.cronos.activity.PersonDataActivity
import es.i2a.cronos.activity.PersonWalletListActivity
import es.i2a.cronos.activity.ReservationEventListActivity
import es.i2a.cronos.activity.ReservationListActivity
import es.i2a.cronos.activity.SeasonTicketListActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.AccessControlCapacityFragment
import es.i2a.cronos.fragment.AvailableClassesConsultationFragment
import es.i2a.cronos.fragment.BonusTicketFragment
import es.i2a.cronos.fragment.CompetitionGroupsFragment
import es.i2a.cronos.fragment.EntryTicketFragment
import es.i2a.cronos.fragment.NormativeFragment
import es.i2a.cronos.fragment.ReservationEventFragment
import es.i2a.cronos.fragment.ReservationFragment
import es.i2a.cronos.fragment.SeasonTicketFragment
import es.i2a.cronos.fragment.WalletRechargeFragment
import es.i2a.cronos.model.AssociatedAccount
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Login
import es.i2a.cronos.model.Section
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.service.AccountPreferences
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Utils
import java.util.Date

/**
 * Implements the SectionView and SectionNavigationView callbacks so every child it creates reports
 * back here. The facility branch of onMenuSelected casts the Context to BaseActivity, so a host
 * that sets a facility must be one.
 */
class SectionsView(private val c: Context, private val viewLifecycleOwner: LifecycleOwner, attrs: AttributeSet?) : LinearLayout(c, attrs), SectionView.OnSubmenuSelectedListener, SectionNavigationView.OnNavigationBackListener, SectionView.OnVerifyAuthorizationStatusListener, SectionView.OnVerifyAuthorizationStatusAssociatedAccountsListener {
    //region Variables
    private var sectionLocation: Int = 0
    /**
     * Menu given to init; navigationBackSelected restores it when the depth returns to
     * levelIndexBase.
     */
    private var widgetMenuBase: WidgetMenu? = null
    /**
     * Menu of the level now shown; replaced on every submenu push and on every back step.
     */
    private var widgetMenu: WidgetMenu? = null
    /**
     * When non-null, onMenuSelected opens fragments inside the current activity instead of
     * starting activities, and every load sends its code.
     */
    private var facility: Facility? = null
    /**
     * Passed unchanged to every section request made by load.
     */
    private var menuType: Int = 0
    /**
     * Depth given to init; navigationBackSelected compares against it to decide whether the
     * navigation row stays visible.
     */
    private var levelIndexBase: Int = 0
    /**
     * Set only by init; onSubmenuSelected applies !!, so calling it before init throws.
     */
    private var showNavigation: Boolean? = null
    /**
     * Set only by init; onSubmenuSelected reads it with !! to choose between a new window and
     * in-place navigation.
     */
    private var openSubmenuInNewWindow: Boolean? = null
    /**
     * Current depth: starts at levelIndexBase and rises by one for each submenu opened in place.
     * With base 0 and two submenus opened, it is 2 and two navigation entries exist.
     */
    private var levelIndex: Int = 0

    /**
     * Host callbacks; each is optional, and while one is null the matching event is dropped.
     */
    private var onSubmenuInNewWindowSelectedListener: OnSubmenuInNewWindowSelectedListener? = null
    private var onNavigationUpdatedListener: OnNavigationUpdatedListener? = null
    private var onGetSectionsListener: OnGetSectionsListener? = null
    private var onGetFacilityListener: OnGetFacilityListener? = null
    private var onPostLoginListener: OnPostLoginListener? = null
    private var onAssociateAccountSelectedListener: OnAssociateAccountSelectedListener? = null
    private var onAssociatedAccountSelectedListener: OnAssociatedAccountSelectedListener? = null
    private var onVerifyAuthorizationStatusListener: OnVerifyAuthorizationStatusListener? = null
    private var onVerifyAuthorizationStatusAssociatedAccountsListener: OnVerifyAuthorizationStatusAssociatedAccountsListener? = null

    //region Layout
    private var navigations: ArrayList<SectionNavigationView>? = null
    /**
     * One layout per loadSections call, the base level included; the last one is the level on
     * screen, and navigationBackSelected pops one per level.
     */
    private var navigationSections: ArrayList<LinearLayout>? = null
    //endregion

    //region Widgets
    private var navigationLinearLayout: LinearLayout? = null
    /**
     * Parent of the level layouts; its measured width is handed to each SectionView when it is
     * built.
     */
    private var navigationSectionsLinearLayout: LinearLayout? = null
    //endregion
    //endregion

    //region Methods
    init {
        // Stacks the children of the inflated layout vertically.
        orientation = VERTICAL

        // Inflating with attachToRoot true makes the layout's views children of this view, which
        // the findViewById calls below rely on.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.cronos__sections_view, this, true)

        //region References
        this.navigationLinearLayout = findViewById(R.id.cronos__navigation_linear_layout)
        // Both references must be set before init runs, since init dereferences them with !!.
        this.navigationSectionsLinearLayout = findViewById(R.id.cronos__navigation_sections_linear_layout)
        //endregion

        setupViewModel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    /**
     * Each setter replaces the stored listener; passing null detaches it.
     */
    fun setOnGetSectionsListener(listener: OnGetSectionsListener?) {
        this.onGetSectionsListener = listener
    }

    fun setOnGetFacilityListener(listener: OnGetFacilityListener?) {
        this.onGetFacilityListener = listener
    }

    fun setOnPostLoginLoadListener(listener: OnPostLoginListener?) {
        this.onPostLoginListener = listener
    }

    fun setOnSubmenuInNewWindowSelectedListener(listener: OnSubmenuInNewWindowSelectedListener?) {
        this.onSubmenuInNewWindowSelectedListener = listener
    }

    fun setOnNavigationUpdatedListener(listener: OnNavigationUpdatedListener?) {
        this.onNavigationUpdatedListener = listener
    }

    fun setOnVerifyAuthorizationStatusListener(listener: OnVerifyAuthorizationStatusListener?) {
        this.onVerifyAuthorizationStatusListener = listener
    }

    fun setOnVerifyAuthorizationStatusAssociatedAccountsListener(listener: OnVerifyAuthorizationStatusAssociatedAccountsListener?) {
        this.onVerifyAuthorizationStatusAssociatedAccountsListener = listener
    }

    fun setOnAssociatedAccountSelectedListener(listener: OnAssociatedAccountSelectedListener?) {
        this.onAssociatedAccountSelectedListener = listener
    }

    fun setOnAssociateAccountSelectedListener(listener: OnAssociateAccountSelectedListener?) {
        this.onAssociateAccountSelectedListener = listener
    }

    /**
     * Only the depth stored in the tapped entry matters. With base 0 and entries made at depths 0
     * and 1 (current depth 2), tapping the first entry pops both levels and returns to the base
     * menu.
     */
    override fun onNavigationBackSelected(widgetMenu: WidgetMenu, levelIndex: Int) {
        navigationBackSelected(levelIndex)
    }

    /**
     * Raised by a SectionView in the current level when one of its submenus is picked.
     */
    override fun onSubmenuSelected(section: Section, collectionIconStyle: Int, collectionImageBackgroundColor: String, widgetMenu: WidgetMenu) {
        // In the new-window case this view's state stays unchanged; the host gets the next depth
        // (levelIndex + 1) and this view's id so it can build a fresh SectionsView at that depth.
        if (this.openSubmenuInNewWindow!!) {
            if (this.onSubmenuInNewWindowSelectedListener != null) {
                this.onSubmenuInNewWindowSelectedListener?.onSubmenuInNewWindowSelected(sectionLocation, widgetMenu, facility, menuType, levelIndex + 1, this.id)
            }
        } else {
            // The entry records the depth before it is increased below, so tapping it later
            // returns to the level being left now.
            val sectionNavigationView = SectionNavigationView(context, null)
            sectionNavigationView.setOnNavigationBackListener(this)
            sectionNavigationView.init(collectionIconStyle, collectionImageBackgroundColor, widgetMenu, levelIndex, false)

            // The entry is also kept in navigations so navigationBackSelected can remove it and
            // read its widgetMenu back.
            this.navigationLinearLayout!!.addView(sectionNavigationView)

            this.navigations!!.add(sectionNavigationView)

            // When showNavigation is false the entries are still built and tracked; only the row
            // stays hidden.
            if (showNavigation!!) {
                navigationLinearLayout!!.visibility = View.VISIBLE
            }

            // Hides the level being left so only the next one shows once it loads. At least one
            // loadSections call must have happened; with no levels the index is -1 and this
            // throws.
            navigationSections!![navigationSections!!.size - 1].visibility = View.GONE

            // State is updated before the listener fires so the host sees the new menu and depth.
            this.widgetMenu = widgetMenu
            this.levelIndex++

            if (this.onNavigationUpdatedListener != null) {
                this.onNavigationUpdatedListener?.onNavigationUpdated(this.widgetMenu!!, this.levelIndex)
            }

            // The new level appears only once the host answers with loadSections; until then the
            // previous level stays hidden.
            load(this.widgetMenu, this.facility, this.menuType)
        }
    }

    /**
     * Dispatches on menu_type. Without a facility, types not listed show an error message. With
     * one, only the fragment types listed below do anything.
     */
    override fun onMenuSelected(widgetMenu: WidgetMenu) {
        if (facility == null) {
            // menu_type is a Byte (the fragment branch stores it with putByte), so it is widened
            // to Int for matching.
            when (widgetMenu.menu_type.toInt()) {
                2 -> {
                    // The flag is read only when url is non-empty, thanks to short-circuit &&, so
                    // open_in_external_browser must be non-null whenever a url is present or !!
                    // throws.
                    if (!Utils.stringIsNullOrEmpty(widgetMenu.url) && widgetMenu.open_in_external_browser!!) {
                        val uri = Uri.parse(widgetMenu.url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        context.startActivity(intent)
                    } else {
                        // NormativeActivity receives both the url and the HTML content under fixed
                        // keys, whichever of them the menu fills.
                        val intent = Intent(context, NormativeActivity::class.java)
                        val bundle = Bundle()

                        bundle.putString("navigationTitle", widgetMenu.menu_title)
                        bundle.putString("url", widgetMenu.url)
                        bundle.putString("htmlContent", widgetMenu.html_content)

                        intent.putExtras(bundle)

                        context.startActivity(intent)
                    }
                }

                // All of these types open FacilitiesActivity with just the menu code under the key
                // menu_code. The facility branch below handles the same types directly.
                3, 4, 5, 6, 7, 8, 9, 10, 12, 13, 16 -> {
                    val intent = Intent(context, FacilitiesActivity::class.java)

                    intent.putExtra("menu_code", widgetMenu.menu_code)

                    context.startActivity(intent)
                }

                // Branches on the authentication provider's type; authentication_provider must be
                // non-null. Values not listed in either group do nothing.
                29 -> when (widgetMenu.authentication_provider!!.authentication_type.toInt()) {
                    1, 2, 3, 4, 6 -> {
                        if (this.onAssociateAccountSelectedListener != null) {
                            this.onAssociateAccountSelectedListener?.onAssociateAccountSelected(widgetMenu)
                        }
                    }

                    // An error message with an empty OK handler is shown; nothing else happens.
                    5, 7, 8, 9 -> {
                        Utils.toast(context, resources.getString(R.string.cronos__error_029), false, DialogInterface.OnClickListener { _: DialogInterface, _: Int -> }).show()
                    }
                }

                // When AppData.extern_system is set, only an error message shows; otherwise the
                // host receives a freshly constructed Login, provided a listener is attached.
                30 -> {
                    if (AppData.extern_system != null) {
                        Utils.toast(context, resources.getString(R.string.cronos__error_032), false, DialogInterface.OnClickListener { _: DialogInterface, _: Int -> }).show()
                    } else if (onPostLoginListener != null) {
                        onPostLoginListener?.onPostLogin(Login())
                    }
                }

                // This and the list screens below get menuCode and menuTitle in camelCase, unlike
                // the menu_code key FacilitiesActivity receives.
                33 -> {
                    val intent = Intent(context, PersonWalletListActivity::class.java)
                    val bundle = Bundle()

                    bundle.putString("menuCode", widgetMenu.menu_code)
                    bundle.putString("menuTitle", widgetMenu.menu_title)

                    intent.putExtras(bundle)

                    context.startActivity(intent)
                }

                34 -> {
                    val intent = Intent(context, EntryTicketListActivity::class.java)
                    val bundle = Bundle()

                    bundle.putString("menuCode", widgetMenu.menu_code)
                    bundle.putString("menuTitle", widgetMenu.menu_title)

                    intent.putExtras(bundle)

                    context.startActivity(intent)
                }

                36 -> {
                    val intent = Intent(context, BonusTicketListActivity::class.java)
                    val bundle = Bundle()

                    bundle.putString("menuCode", widgetMenu.menu_code)
                    bundle.putString("menuTitle", widgetMenu.menu_title)

                    intent.putExtras(bundle)

                    context.startActivity(intent)
                }

                38 -> {
                    val intent = Intent(context, SeasonTicketListActivity::class.java)
                    val bundle = Bundle()

                    bundle.putString("menuCode", widgetMenu.menu_code)
                    bundle.putString("menuTitle", widgetMenu.menu_title)

                    intent.putExtras(bundle)

                    context.startActivity(intent)
                }

                39 -> {
                    val intent = Intent(context, ReservationListActivity::class.java)
                    val bundle = Bundle()

                    bundle.putString("menuCode", widgetMenu.menu_code)
                    bundle.putString("menuTitle", widgetMenu.menu_title)

                    intent.putExtras(bundle)

                    context.startActivity(intent)
                }

                46 -> {
                    val intent = Intent(context, ReservationEventListActivity::class.java)
                    val bundle = Bundle()

                    bundle.putString("menuCode", widgetMenu.menu_code)
                    bundle.putString("menuTitle", widgetMenu.menu_title)

                    intent.putExtras(bundle)

                    context.startActivity(intent)
                }

                49 -> {
                    val intent = Intent(context, CartListActivity::class.java)
                    val bundle = Bundle()

                    bundle.putString("menuCode", widgetMenu.menu_code)
                    bundle.putString("menuTitle", widgetMenu.menu_title)

                    intent.putExtras(bundle)

                    context.startActivity(intent)
                }

                50 -> {
                    val intent = Intent(context, AccessControlLoggedAccessesListActivity::class.java)
                    val bundle = Bundle()

                    bundle.putString("menuCode", widgetMenu.menu_code)
                    bundle.putString("menuTitle", widgetMenu.menu_title)

                    intent.putExtras(bundle)

                    context.startActivity(intent)
                }

                51 -> {
                    // The three extra keys are stored with null values, so getString on them
                    // returns null in the started activity.
                    val intent = Intent(context, AccessControlCardListActivity::class.java)
                    val bundle = Bundle()

                    bundle.putString("menuCode", widgetMenu.menu_code)
                    bundle.putString("menuTitle", widgetMenu.menu_title)
                    bundle.putString("entryTicketNumber", null)
                    bundle.putString("reservationCode", null)
                    bundle.putString("eventReservationNumber", null)

                    intent.putExtras(bundle)

                    context.startActivity(intent)
                }

                52 -> {
                    val intent = Intent(context, PenaltyListActivity::class.java)
                    val bundle = Bundle()

                    bundle.putString("menuCode", widgetMenu.menu_code)
                    bundle.putString("menuTitle", widgetMenu.menu_title)

                    intent.putExtras(bundle)

                    context.startActivity(intent)
                }

                // Every permission and display flag falls back to false when the menu leaves it
                // null.
                54 -> {
                    val intent = Intent(context, PersonDataActivity::class.java)
                    val bundle = Bundle()

                    bundle.putString("menuCode", widgetMenu.menu_code)
                    bundle.putString("menuTitle", widgetMenu.menu_title)

                    bundle.putBoolean("allowModifyingMobilePhoneNumber", widgetMenu.allow_modifying_mobile_phone_number ?: false)
                    bundle.putBoolean("allowVerifyingMobilePhoneNumber", widgetMenu.allow_verifying_mobile_phone_number ?: false)

                    bundle.putBoolean("allowModifyingEmail", widgetMenu.allow_modifying_email ?: false)
                    bundle.putBoolean("allowVerifyingEmail", widgetMenu.allow_verifying_email ?: false)

                    bundle.putBoolean("showPersonBankAccounts", widgetMenu.show_person_bank_accounts ?: false)
                    bundle.putBoolean("showPersonAgeRanges", widgetMenu.show_person_age_ranges ?: false)
                    bundle.putBoolean("showPersonCensusedValidityPeriods", widgetMenu.show_person_censused_validity_periods ?: false)
                    bundle.putBoolean("showPersonLargeFamilyValidityPeriods", widgetMenu.show_person_large_family_validity_periods ?: false)
                    bundle.putBoolean("showPersonHandicappedValidityPeriods", widgetMenu.show_person_handicapped_validity_periods ?: false)
                    bundle.putBoolean("showPersonLevels", widgetMenu.show_person_levels ?: false)
                    bundle.putBoolean("showPersonConsents", widgetMenu.show_person_consents ?: false)

                    intent.putExtras(bundle)

                    context.startActivity(intent)
                }

                55 -> {
                    val intent = Intent(context, NotificationListActivity::class.java)
                    val bundle = Bundle()

                    bundle.putString("menuCode", widgetMenu.menu_code)
                    bundle.putString("menuTitle", widgetMenu.menu_title)

                    intent.putExtras(bundle)

                    context.startActivity(intent)
                }

                else -> {
                    // Any menu type not matched above lands here.
                    Utils.toast(context, resources.getString(R.string.cronos__error_031), false, DialogInterface.OnClickListener { _: DialogInterface, _: Int -> }).show()
                }
            }
        } else {
            // Each fragment below is added, not replaced, into cronos__content_frame_layout and
            // put on the back stack, so Back pops it and shows this view again. Types not listed
            // do nothing.
            when (widgetMenu.menu_type.toInt()) {
                2 -> {
                    // Same rule as the activity branch: an external browser is used only for a
                    // non-empty url with the flag set.
                    if (!Utils.stringIsNullOrEmpty(widgetMenu.url) && widgetMenu.open_in_external_browser!!) {
                        val uri = Uri.parse(widgetMenu.url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        context.startActivity(intent)
                    } else {
                        // Same three keys NormativeActivity receives, but delivered as fragment
                        // arguments.
                        val bundle = Bundle()

                        bundle.putString("navigationTitle", widgetMenu.menu_title)
                        bundle.putString("url", widgetMenu.url)
                        bundle.putString("htmlContent", widgetMenu.html_content)

                        val normativeFragment = NormativeFragment()
                        normativeFragment.arguments = bundle

                        (context as BaseActivity).supportFragmentManager.beginTransaction().add(R.id.cronos__content_frame_layout, normativeFragment, "NormativeFragment").addToBackStack(null).commit()
                    }
                }

                // Each fragment below gets menu_code plus the facility as a Parcelable, so it
                // works within that facility.
                3 -> {
                    val bundle = Bundle()

                    bundle.putString("menu_code", widgetMenu.menu_code)
                    bundle.putParcelable("facility", this.facility)

                    val walletRechargeFragment = WalletRechargeFragment()
                    walletRechargeFragment.arguments = bundle

                    (context as BaseActivity).supportFragmentManager.beginTransaction().add(R.id.cronos__content_frame_layout, walletRechargeFragment, "WalletRechargeFragment").addToBackStack(null).commit()
                }

                4 -> {
                    val bundle = Bundle()

                    bundle.putString("menu_code", widgetMenu.menu_code)
                    bundle.putParcelable("facility", this.facility)

                    val entryTicketFragment = EntryTicketFragment()
                    entryTicketFragment.arguments = bundle

                    (context as BaseActivity).supportFragmentManager.beginTransaction().add(R.id.cronos__content_frame_layout, entryTicketFragment, "EntryTicketFragment").addToBackStack(null).commit()
                }

                5 -> {
                    val bundle = Bundle()

                    bundle.putString("menu_code", widgetMenu.menu_code)
                    bundle.putParcelable("facility", this.facility)

                    val bonusTicketFragment = BonusTicketFragment()
                    bonusTicketFragment.arguments = bundle

                    (context as BaseActivity).supportFragmentManager.beginTransaction().add(R.id.cronos__content_frame_layout, bonusTicketFragment, "BonusTicketFragment").addToBackStack(null).commit()
                }

                6 -> {
                    val bundle = Bundle()

                    bundle.putString("menu_code", widgetMenu.menu_code)
                    bundle.putParcelable("facility", this.facility)

                    val seasonTicketFragment = SeasonTicketFragment()
                    seasonTicketFragment.arguments = bundle

                    (context as BaseActivity).supportFragmentManager.beginTransaction().add(R.id.cronos__content_frame_layout, seasonTicketFragment, "SeasonTicketFragment").addToBackStack(null).commit()
                }

                // Types 7 and 16 share ReservationFragment; menu_type is passed too, since it is
                // the only argument that differs between them.
                7, 16 -> {
                    val bundle = Bundle()

                    bundle.putString("menu_code", widgetMenu.menu_code)
                    bundle.putByte("menu_type", widgetMenu.menu_type)
                    bundle.putParcelable("facility", this.facility)

                    val reservationFragment = ReservationFragment()
                    reservationFragment.arguments = bundle

                    (context as BaseActivity).supportFragmentManager.beginTransaction().add(R.id.cronos__content_frame_layout, reservationFragment, "ReservationFragment").addToBackStack(null).commit()
                }

                8 -> {
                    val bundle = Bundle()

                    bundle.putString("menu_code", widgetMenu.menu_code)
                    bundle.putParcelable("facility", this.facility)

                    val availableClassesConsultationFragment = AvailableClassesConsultationFragment()
                    availableClassesConsultationFragment.arguments = bundle

                    (context as BaseActivity).supportFragmentManager.beginTransaction().add(R.id.cronos__content_frame_layout, availableClassesConsultationFragment, "AvailableClassesConsultationFragment").addToBackStack(null).commit()
                }

                9 -> {
                    val bundle = Bundle()

                    bundle.putString("menu_code", widgetMenu.menu_code)
                    bundle.putParcelable("facility", this.facility)
                    // The fragment receives the current moment, serialized through Utils, as its
                    // starting date.
                    bundle.putString("date", Utils.getSerializedStringFromDate(Date()))

                    val reservationEventFragment = ReservationEventFragment()
                    reservationEventFragment.arguments = bundle

                    (context as BaseActivity).supportFragmentManager.beginTransaction().add(R.id.cronos__content_frame_layout, reservationEventFragment, "ReservationEventFragment").addToBackStack(null).commit()
                }

                10 -> {
                    val bundle = Bundle()

                    bundle.putString("menu_code", widgetMenu.menu_code)
                    bundle.putParcelable("facility", this.facility)

                    val accessControlCapacityFragment = AccessControlCapacityFragment()
                    accessControlCapacityFragment.arguments = bundle

                    (context as BaseActivity).supportFragmentManager.beginTransaction().add(R.id.cronos__content_frame_layout, accessControlCapacityFragment, "AccessControlCapacityFragment").addToBackStack(null).commit()
                }

                // Types 12 and 13 share CompetitionGroupsFragment and, as with 7 and 16, also
                // receive menu_type.
                12, 13 -> {
                    val bundle = Bundle()

                    bundle.putString("menu_code", widgetMenu.menu_code)
                    bundle.putByte("menu_type", widgetMenu.menu_type)
                    bundle.putParcelable("facility", this.facility)

                    val competitionGroupsFragment = CompetitionGroupsFragment()
                    competitionGroupsFragment.arguments = bundle

                    (context as BaseActivity).supportFragmentManager.beginTransaction().add(R.id.cronos__content_frame_layout, competitionGroupsFragment, "CompetitionGroupsFragment").addToBackStack(null).commit()
                }
            }
        }
    }

    /**
     * Asks the host to load the picked facility. The url is always null, a missing code becomes an
     * empty string, and the session token is sent only when the stored account has a profile.
     */
    override fun onFacilitySelected(facility: Facility) {
        val accountPreferences = AccountPreferences(context)
        val account = accountPreferences.account

        if (this.onGetFacilityListener != null) {
            this.onGetFacilityListener?.onGetFacility(null, facility.code ?: "", if (account?.profile != null) account.profile?.session_token else null)
        }
    }

    /**
     * Passes the SectionView's pick straight to the host.
     */
    override fun onAssociatedAccountSelected(associatedAccount: AssociatedAccount) {
        if (this.onAssociatedAccountSelectedListener != null) {
            this.onAssociatedAccountSelectedListener?.onAssociatedAccountSelected(associatedAccount)
        }
    }

    /**
     * Forwards the ids unchanged; the host later passes them back to the show and hide methods
     * below to reach the same SectionView.
     */
    override fun onVerifyAuthorizationStatus(viewId: Int, facilitiesViewId: Int, showDialog: Boolean) {
        if (this.onVerifyAuthorizationStatusListener != null) {
            this.onVerifyAuthorizationStatusListener?.onVerifyAuthorizationStatus(viewId, facilitiesViewId, showDialog)
        }
    }

    /**
     * Same forwarding as above, for the associated-accounts list of a SectionView.
     */
    override fun onVerifyAuthorizationStatusAssociatedAccounts(viewId: Int, associatedAccountsViewId: Int, showDialog: Boolean) {
        if (this.onVerifyAuthorizationStatusAssociatedAccountsListener != null) {
            this.onVerifyAuthorizationStatusAssociatedAccountsListener?.onVerifyAuthorizationStatusAssociatedAccounts(viewId, associatedAccountsViewId, showDialog)
        }
    }

    /**
     * Must run before any navigation, since it creates the lists that every other method
     * dereferences with !!. Calling it again drops all levels and entries and starts over from the
     * given menu and depth.
     */
    fun init(sectionLocation: Int, widgetMenu: WidgetMenu?, facility: Facility?, menuType: Int, levelIndex: Int, showNavigation: Boolean, openSubmenuInNewWindow: Boolean, invokeListener: Boolean) {
        this.sectionLocation = sectionLocation

        //region Variables
        this.widgetMenuBase = widgetMenu
        this.levelIndexBase = levelIndex
        this.showNavigation = showNavigation
        this.openSubmenuInNewWindow = openSubmenuInNewWindow

        this.widgetMenu = this.widgetMenuBase
        this.facility = facility
        this.menuType = menuType
        this.levelIndex = this.levelIndexBase

        this.navigations = ArrayList()
        this.navigationSections = ArrayList()
        //endregion

        //region Layout

        //region Navigation
        this.navigationLinearLayout!!.visibility = View.GONE
        // Clearing the views here together with the fresh lists above keeps views and lists in
        // step after a re-init.
        this.navigationLinearLayout!!.removeAllViews()
        //endregion

        //region Sections
        this.navigationSectionsLinearLayout!!.removeAllViews()

        // The base level shows only once the host answers this request with loadSections.
        load(this.widgetMenu, facility, menuType)
        //endregion

        //endregion
    }

    /**
     * The id is one generated in loadSections; it must belong to a SectionView inside this view,
     * or the lookup yields null and the call throws.
     */
    fun hideActivateLocationMessageRelativeLayout(sectionViewId: Int, facilitiesViewId: Int) {
        val sectionView = findViewById<SectionView>(sectionViewId)
        sectionView.hideActivateLocationMessageRelativeLayout(facilitiesViewId)
    }

    /**
     * Same lookup as above, then tells that SectionView's facilities part to show the location
     * message.
     */
    fun showActivateLocationMessageRelativeLayout(sectionViewId: Int, facilitiesViewId: Int) {
        val sectionView = findViewById<SectionView>(sectionViewId)
        sectionView.showActivateLocationMessageRelativeLayout(facilitiesViewId)
    }

    /**
     * Same lookup, applied to the SectionView's associated-accounts part.
     */
    fun hideActivateLocationMessageRelativeLayoutAssociatedAccounts(sectionViewId: Int, associatedAccountsViewId: Int) {
        val sectionView = findViewById<SectionView>(sectionViewId)
        sectionView.hideActivateLocationMessageRelativeLayoutAssociatedAccounts(associatedAccountsViewId)
    }

    fun showActivateLocationMessageRelativeLayoutAssociatedAccounts(sectionViewId: Int, associatedAccountsViewId: Int) {
        val sectionView = findViewById<SectionView>(sectionViewId)
        sectionView.showActivateLocationMessageRelativeLayoutAssociatedAccounts(associatedAccountsViewId)
    }

    /**
     * Pops levels until the depth reaches the target, then reveals the level left on top and
     * reports the new menu. The navigation entries call it, and the host may call it as well.
     */
    fun navigationBackSelected(levelIndex: Int) {
        //region Navigation
        while (this.levelIndex > levelIndex) {
            // Each step removes one navigation entry and one level layout; the size checks let a
            // step pass when fewer views exist than levels, for example when a requested level
            // never arrived.
            if (navigations!!.size > 0) {
                // Removal goes through the view's own parent layout, so it works whichever
                // container holds it.
                val layout = navigations!![navigations!!.size - 1].parent as LinearLayout
                layout.removeView(navigations!![navigations!!.size - 1])
                navigations!!.removeAt(navigations!!.size - 1)
            }

            if (navigationSections!!.size > 0) {
                val layout = navigationSections!![navigationSections!!.size - 1].parent as LinearLayout
                layout.removeView(navigationSections!![navigationSections!!.size - 1])
                navigationSections!!.removeAt(navigationSections!!.size - 1)
            }

            this.levelIndex--
        }

        // Pins the depth to the target; when the loop ran they are already equal.
        this.levelIndex = levelIndex
        // Three cases: still above the base (row stays, menu from the top entry), back at the base
        // (row hidden, base menu), or below the base (no menu).
        if (this.levelIndex > levelIndexBase) {
            if (navigationSections!!.size > 0) {
                navigationSections!![navigationSections!!.size - 1].visibility = View.VISIBLE
            }

            // The top entry was created when its submenu was opened, so its widgetMenu is the menu
            // of the level now shown.
            widgetMenu = navigations!![navigations!!.size - 1].widgetMenu
        } else if (this.levelIndex == levelIndexBase) {
            // At the base depth there is nothing to go back to, so the row hides.
            navigationLinearLayout!!.visibility = View.GONE

            if (navigationSections!!.size > 0) {
                navigationSections!![navigationSections!!.size - 1].visibility = View.VISIBLE
            }

            widgetMenu = widgetMenuBase
        } else {
            // Below the base there is no menu for this view; the listener receives null.
            widgetMenu = null
        }

        if (onNavigationUpdatedListener != null) {
            // Fires in every case, so the host always learns the final menu and depth.
            onNavigationUpdatedListener?.onNavigationUpdated(widgetMenu, this.levelIndex)
        }
        //endregion
    }

    /**
     * Only requests data; the host must call loadSections with the result. A missing server
     * address or session token is sent as an empty string, while menu and facility codes stay
     * nullable.
     */
    private fun load(widgetMenu: WidgetMenu?, facility: Facility?, menuType: Int) {
        if (onGetSectionsListener != null) {
            onGetSectionsListener?.onGetSections(AppData.getRequestServer() ?: "", sectionLocation, widgetMenu?.menu_code, facility?.code, menuType, AppData.getSessionToken(context) ?: "")
        }
    }

    /**
     * Appends one level each call, even for a null or empty list, which then adds an empty layout
     * so the level count still matches the navigation depth.
     */
    fun loadSections(sections: List<Section>?) {
        val linearLayout = LinearLayout(context)
        linearLayout.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        linearLayout.orientation = LinearLayout.VERTICAL

        navigationSectionsLinearLayout?.addView(linearLayout)

        //region Model
        if (sections != null && sections.isNotEmpty()) {
            for (section in sections) {
                val sectionView = SectionView(context, null)
                // A generated id gives each SectionView a unique id that it passes to the
                // authorization callbacks and that the show and hide methods use to find it.
                sectionView.id = View.generateViewId()
                sectionView.setOnSubmenuSelectedListener(this)
                sectionView.setOnVerifyAuthorizationStatusListener(this)
                sectionView.setOnVerifyAuthorizationStatusAssociatedAccountsListener(this)

                // The view is attached before init; the width passed is the container's last
                // measured width, 0 if it has not been measured yet.
                linearLayout.addView(sectionView)

                sectionView.init(section, navigationSectionsLinearLayout?.measuredWidth ?: 0, false)
            }
        }
        //endregion

        if (navigationSections != null) {
            // Before init the list does not exist yet, so the layout is shown but not tracked and
            // back navigation will not remove it.
            navigationSections?.add(linearLayout)
        }
    }

    private fun setupViewModel() {

    }
    //endregion

    //region Listeners
    interface OnSubmenuInNewWindowSelectedListener {
        /**
         * levelIndex is one past this view's current depth, and viewId is this view's own id.
         */
        fun onSubmenuInNewWindowSelected(sectionLocation: Int, widgetMenu: WidgetMenu?, facility: Facility?, menuType: Int, levelIndex: Int, viewId: Int)
    }

    interface OnNavigationUpdatedListener {
        /**
         * widgetMenu is null when navigation goes below the base depth.
         */
        fun onNavigationUpdated(widgetMenu: WidgetMenu?, levelIndex: Int)
    }

    interface OnGetSectionsListener {
        /**
         * url comes from AppData's request server, or an empty string when it has none.
         */
        fun onGetSections(url: String, section_location: Int, menu_code: String?, facility_code: String?, menu_type: Int, session_token: String)
    }

    interface OnGetFacilityListener {
        /**
         * This view always passes a null url.
         */
        fun onGetFacility(url: String?, facility_code: String, session_token: String?)
    }

    interface OnPostLoginListener {
        /**
         * The Login passed from this view is always freshly constructed.
         */
        fun onPostLogin(login: Login)
    }

    interface OnAssociateAccountSelectedListener {
        /**
         * Receives the menu whose authentication provider type falls in the first group of type
         * 29.
         */
        fun onAssociateAccountSelected(widgetMenu: WidgetMenu)
    }

    interface OnVerifyAuthorizationStatusAssociatedAccountsListener {
        /**
         * Ids come unchanged from the SectionView that raised the check.
         */
        fun onVerifyAuthorizationStatusAssociatedAccounts(sectionViewId: Int, associatedAccountsViewId: Int, showDialog: Boolean)
    }

    interface OnAssociatedAccountSelectedListener {
        /**
         * Receives the account picked in a SectionView.
         */
        fun onAssociatedAccountSelected(associatedAccount: AssociatedAccount)
    }

    interface OnVerifyAuthorizationStatusListener {
        /**
         * Ids come unchanged from the SectionView; the host passes them back to the show and hide
         * methods.
         */
        fun onVerifyAuthorizationStatus(sectionViewId: Int, facilitiesViewId: Int, showDialog: Boolean)
    }
    //endregion
}
