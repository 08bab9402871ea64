/*
 * Builds one section of a screen: an optional title and description, followed by a vertical list
 * of widget views created from section.widgets, and relays events from those widgets outward. init
 * picks a child view class for each widget type, registers this view as that child's listener and
 * adds the child to the widget container. Selection events go to the OnSubmenuSelectedListener,
 * with the stored Section attached for submenu picks. Authorization-status requests go to the two
 * verify listeners with this view's id attached, and the receiver can then call the show/hide
 * methods with the child id to toggle that child's location message.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import es.i2a.cronos.R
import es.i2a.cronos.model.AssociatedAccount
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Section
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.service.Utils

class SectionView : LinearLayout, WidgetMenusView.OnSubmenuSelectedListener,
    WidgetFacilitiesView.OnWidgetFacilitiesSelectedListener,
    WidgetFacilitiesView.OnVerifyAuthorizationStatusListener,
    WidgetAssociatedAccountsView.OnWidgetAssociatedAccountsSelectedListener,
    WidgetAssociatedAccountsView.OnVerifyAuthorizationStatusAssociatedAccountsListener {
    private val c: Context
    private val sectionTitleDescriptionLinearLayout: LinearLayout
    private val sectionTitleTextView: TextView
    private val sectionDescriptionTextView: TextView
    private val widgetsLinearLayout: LinearLayout
    /**
     * Stays null until init runs.
     */
    private var section: Section? = null
    private var onSubmenuSelectedListener: OnSubmenuSelectedListener? = null
    private var onVerifyAuthorizationStatusListener: OnVerifyAuthorizationStatusListener? = null
    private var onVerifyAuthorizationStatusAssociatedAccountsListener: OnVerifyAuthorizationStatusAssociatedAccountsListener? =
        null

    constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
        this.c = c
        orientation = VERTICAL
        val inflater = c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.cronos__section_view, this, true)
        sectionTitleDescriptionLinearLayout =
            findViewById<View>(R.id.cronos__section_title_description_linear_layout) as LinearLayout
        sectionTitleTextView =
            findViewById<View>(R.id.cronos__section_title_text_view) as TextView
        sectionDescriptionTextView =
            findViewById<View>(R.id.cronos__section_description_text_view) as TextView
        widgetsLinearLayout =
            findViewById<View>(R.id.cronos__widgets_linear_layout) as LinearLayout
    }

    fun setOnSubmenuSelectedListener(onSubmenuSelectedListener: OnSubmenuSelectedListener?) {
        this.onSubmenuSelectedListener = onSubmenuSelectedListener
    }

    fun setOnVerifyAuthorizationStatusListener(onVerifyAuthorizationStatusListener: OnVerifyAuthorizationStatusListener?) {
        this.onVerifyAuthorizationStatusListener = onVerifyAuthorizationStatusListener
    }

    fun setOnVerifyAuthorizationStatusAssociatedAccountsListener(onVerifyAuthorizationStatusAssociatedAccountsListener: OnVerifyAuthorizationStatusAssociatedAccountsListener?) {
        this.onVerifyAuthorizationStatusAssociatedAccountsListener =
            onVerifyAuthorizationStatusAssociatedAccountsListener
    }

    override fun onSubmenuSelected(
        collectionIconStyle: Int,
        collectionImageBackgroundColor: String,
        widgetMenu: WidgetMenu
    ) {
        // Attaches the Section stored by init so the listener knows which section the submenu came
        // from. section!! throws if init has not run yet.
        onSubmenuSelectedListener?.onSubmenuSelected(
            section!!,
            collectionIconStyle,
            collectionImageBackgroundColor,
            widgetMenu
        )
    }

    override fun onMenuSelected(widgetMenu: WidgetMenu) {
        // Menu, facility and associated-account picks pass up unchanged. They are dropped when no
        // OnSubmenuSelectedListener is set.
        onSubmenuSelectedListener?.onMenuSelected(widgetMenu)
    }

    override fun onFacilitySelected(facility: Facility) {
        onSubmenuSelectedListener?.onFacilitySelected(facility)
    }

    override fun onAssociatedAccountSelected(associatedAccount: AssociatedAccount) {
        onSubmenuSelectedListener?.onAssociatedAccountSelected(associatedAccount)
    }

    override fun onVerifyAuthorizationStatus(viewId: Int, showDialog: Boolean) {
        // id here is this SectionView's own id and goes first. The viewId reported by the child
        // facilities view becomes the second argument, which the outer interface names
        // facilitiesViewId. Together they tell the listener which section and which child the
        // request concerns.
        onVerifyAuthorizationStatusListener?.onVerifyAuthorizationStatus(id, viewId, showDialog)
    }

    override fun onVerifyAuthorizationStatusAssociatedAccounts(
        viewId: Int,
        showDialog: Boolean
    ) {
        // Same pattern as the facilities case, for associated-accounts widgets.
        onVerifyAuthorizationStatusAssociatedAccountsListener?.onVerifyAuthorizationStatusAssociatedAccounts(
            id,
            viewId,
            showDialog
        )
    }

    fun init(
        section: Section,
        containerWidth: Int, invokeListener: Boolean
    ) {
        // init appends child views without removing any, so calling it twice on one view shows
        // every widget twice.
        this.section = section
        if (!Utils.stringIsNullOrEmpty(section.section_title)) {
            sectionTitleTextView.text = section.section_title
        } else {
            sectionTitleTextView.visibility = GONE
        }
        if (!Utils.stringIsNullOrEmpty(section.section_description)) {
            sectionDescriptionTextView.text = section.section_description
        } else {
            sectionDescriptionTextView.visibility = GONE
        }
        // The header container is hidden only when both texts are empty. With one text present,
        // only the empty TextView is hidden: for example, a title with no description keeps the
        // header and drops the description line.
        if (Utils.stringIsNullOrEmpty(section.section_title) && Utils.stringIsNullOrEmpty(
                section.section_description
            )
        ) {
            sectionTitleDescriptionLinearLayout.visibility = GONE
        }
        // widgets must not be null, because the !! here throws NullPointerException. An empty list
        // hides the container, and the loop below then does nothing.
        if (section.widgets!!.size == 0) {
            widgetsLinearLayout.visibility = GONE
        }
        // 16 dp on each side, converted once and passed to every widget's init.
        val margin_left = Utils.dpToPx(16)
        val margin_right = Utils.dpToPx(16)
        for (i in section.widgets!!.indices) {
            val widget = section.widgets!![i]
            val widget_type = widget.widget_type
            // widget types: 1 alert, 2 menus, 3 facilities, 4 associated accounts
            if (widget_type != null && widget_type == 1.toByte()) {
                val widgetAlertView: WidgetAlertView = WidgetAlertView(c, null)
                // The alert view is filled before it is added to the container. The other three
                // types are added first and initialized afterwards.
                widgetAlertView.init(widget, margin_left, margin_right)
                widgetsLinearLayout.addView(widgetAlertView)
            } else if (widget_type != null && widget_type == 2.toByte()) {
                val widgetMenusView: WidgetMenusView = WidgetMenusView(c, null)
                // Registering this view as the listener routes menu events through
                // onSubmenuSelected and onMenuSelected above.
                widgetMenusView.setOnSubmenuSelectedListener(this)
                widgetsLinearLayout.addView(widgetMenusView)
                widgetMenusView.init(widget, containerWidth, margin_left, margin_right)
            } else if (widget_type != null && widget_type == 3.toByte()) {
                val widgetFacilitiesView: WidgetFacilitiesView = WidgetFacilitiesView(c, null)
                widgetFacilitiesView.setOnWidgetFacilitiesSelectedListener(this)
                // A generated id gives each facilities view its own id, so findViewById in the
                // show/hide methods below can reach it.
                widgetFacilitiesView.id = generateViewId()
                widgetFacilitiesView.setOnVerifyAuthorizationStatusListener(this)
                widgetsLinearLayout.addView(widgetFacilitiesView)
                widgetFacilitiesView.init(widget, containerWidth, margin_left, margin_right)
            } else if (widget_type != null && widget_type == 4.toByte()) {
                val widgetAssociatedAccountsView: WidgetAssociatedAccountsView =
                    WidgetAssociatedAccountsView(c, null)
                widgetAssociatedAccountsView.setOnWidgetAssociatedAccountsSelectedListener(this)
                // Gets an id for the same reason as the facilities view; the AssociatedAccounts
                // show/hide methods use it.
                widgetAssociatedAccountsView.id = generateViewId()
                widgetAssociatedAccountsView.setOnVerifyAuthorizationStatusAssociatedAccountsListener(
                    this
                )
                widgetsLinearLayout.addView(widgetAssociatedAccountsView)
                widgetAssociatedAccountsView.init(widget, containerWidth, margin_left, margin_right)
            }
        }
    }

    /**
     * findViewById searches this view and its descendants. If the id is not found, the result is
     * null and the cast throws. An id that belongs to a view of another class also makes the cast
     * throw.
     */
    fun hideActivateLocationMessageRelativeLayout(facilitiesViewId: Int) {
        (findViewById<View>(facilitiesViewId) as WidgetFacilitiesView).hideActivateLocationMessageRelativeLayout()
    }

    /**
     * facilitiesViewId must be an id that init assigned to a WidgetFacilitiesView in this section.
     */
    fun showActivateLocationMessageRelativeLayout(facilitiesViewId: Int) {
        (findViewById<View>(facilitiesViewId) as WidgetFacilitiesView).showActivateLocationMessageRelativeLayout()
    }

    /**
     * Same lookup as above, but the id must belong to a WidgetAssociatedAccountsView.
     */
    fun hideActivateLocationMessageRelativeLayoutAssociatedAccounts(associatedAccountsViewId: Int) {
        (findViewById<View>(associatedAccountsViewId) as WidgetAssociatedAccountsView).hideActivateLocationMessageRelativeLayout()
    }

    fun showActivateLocationMessageRelativeLayoutAssociatedAccounts(associatedAccountsViewId: Int) {
        (findViewById<View>(associatedAccountsViewId) as WidgetAssociatedAccountsView).showActivateLocationMessageRelativeLayout()
    }

    /**
     * Implemented by the owner of this SectionView. onSubmenuSelected carries the section,
     * followed by the same three values, with the same names and types, that
     * SectionNavigationView.init takes first.
     */
    interface OnSubmenuSelectedListener {
        fun onSubmenuSelected(
            section: Section,
            collectionIconStyle: Int,
            collectionImageBackgroundColor: String,
            widgetMenu: WidgetMenu
        )

        fun onMenuSelected(widgetMenu: WidgetMenu)
        fun onFacilitySelected(facility: Facility)
        fun onAssociatedAccountSelected(associatedAccount: AssociatedAccount)
    }

    interface OnVerifyAuthorizationStatusListener {
        /**
         * viewId is the SectionView's id and facilitiesViewId is the child's id, as filled in by
         * onVerifyAuthorizationStatus above.
         */
        fun onVerifyAuthorizationStatus(
            viewId: Int,
            facilitiesViewId: Int,
            showDialog: Boolean
        )
    }

    interface OnVerifyAuthorizationStatusAssociatedAccountsListener {
        /**
         * Same argument order as OnVerifyAuthorizationStatusListener, with the associated-accounts
         * child's id second.
         */
        fun onVerifyAuthorizationStatusAssociatedAccounts(
            viewId: Int,
            associatedAccountsViewId: Int,
            showDialog: Boolean
        )
    }
}
