/*
 * Builds the menus widget's content in init. It sets the side margins of the menus container and
 * shows or hides the title. It then adds either a HorizontalScrollView holding a row of
 * fixed-width menu views or a GridLayout whose column width is derived from the container width.
 * Each menu view comes from createWidgetMenuView, which hands it the listener held at that moment.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import es.i2a.cronos.R
import es.i2a.cronos.model.Widget
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.service.Utils

/**
 * Shows a menus widget (widget type 2): its collection title and one WidgetMenuView per menu, laid
 * out by collection_style as the facilities widget does: styles 1 to 4 in one horizontally
 * scrolling row, styles 5 to 8 in a grid. Taps on the menus go to its listener.
 */
class WidgetMenusView(
    c: Context,
    attrs: AttributeSet?
) : LinearLayout(c, attrs) {

    /**
     * Each WidgetMenuView reports its taps straight to this listener.
     */
    interface OnSubmenuSelectedListener : WidgetMenuView.OnSubmenuSelectedListener

    /**
     * Read only when menu views are created; later changes don't reach views already built.
     */
    private var onSubmenuSelectedListener: OnSubmenuSelectedListener? = null
    private val collectionTitleTextView: TextView
    private val widgetMenusLinearLayout: LinearLayout

    init {
        orientation = VERTICAL
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.cronos__widget_menus_view, this, true)
        collectionTitleTextView = findViewById(R.id.cronos__collection_title_text_view)!!
        widgetMenusLinearLayout = findViewById(R.id.cronos__widget_menus_linear_layout)!!
    }

    /**
     * Must be set before init: the menu views created there keep the listener set at that time.
     */
    fun setOnSubmenuSelectedListener(onSubmenuSelectedListener: OnSubmenuSelectedListener?) {
        this.onSubmenuSelectedListener = onSubmenuSelectedListener
    }

    /**
     * Call once. A null menu list or a style outside 1..8 draws no menus, as in the facilities
     * widget.
     */
    fun init(widget: Widget, containerWidth: Int, leftMargin: Int, rightMargin: Int) {
        // A ClassCastException results if the container's layout params don't support margins.
        val marginLayoutParams = widgetMenusLinearLayout.layoutParams as MarginLayoutParams
        marginLayoutParams.leftMargin = leftMargin
        marginLayoutParams.rightMargin = rightMargin
        if (!Utils.stringIsNullOrEmpty(widget.collection_title)) {
            collectionTitleTextView.text = widget.collection_title
        } else {
            // A null or empty title collapses the title view, so no blank line is left above the
            // menus.
            collectionTitleTextView.visibility = GONE
        }
        // Without menus the margins and title are still applied, but no container is added.
        val menus = widget.menus ?: return
        // A missing style becomes 0, which falls in neither range below.
        val collectionStyle = widget.collection_style?.toInt() ?: 0
        val collectionIconStyle = widget.collection_icon_style?.toInt() ?: 0
        val collectionImageBackgroundColor = widget.collection_image_background_color ?: ""
        // The same 8dp gap follows every item in the row, the last one included, and separates
        // grid columns.
        val menuViewMargin = Utils.dpToPx(8)
        if (collectionStyle in 1..4) {
            // Items 100dp wide for style 1, 150dp for style 2 and 300dp for styles 3 and 4.
            val menuViewWidth = Utils.dpToPx(
                when (collectionStyle) {
                    1 -> 100
                    2 -> 150
                    else -> 300
                }
            )
            val itemsHorizontalLinearLayout = LinearLayout(context)
            itemsHorizontalLinearLayout.orientation = HORIZONTAL
            for (widgetMenu in menus) {
                val layoutParams = LayoutParams(menuViewWidth, LayoutParams.WRAP_CONTENT)
                layoutParams.setMargins(0, 0, menuViewMargin, 0)
                itemsHorizontalLinearLayout.addView(
                    createWidgetMenuView(widgetMenu, collectionIconStyle, collectionImageBackgroundColor),
                    layoutParams
                )
            }
            // The row is wrapped in a HorizontalScrollView so items that don't fit the width can
            // be scrolled to.
            val horizontalScrollView = HorizontalScrollView(context)
            horizontalScrollView.addView(itemsHorizontalLinearLayout)
            widgetMenusLinearLayout.addView(horizontalScrollView)
        } else if (collectionStyle in 5..8) {
            // 3 columns for style 5, 2 for style 6 and 1 for styles 7 and 8, sharing the width
            // inside the margins less the gaps between columns.
            val columnCount = when (collectionStyle) {
                5 -> 3
                6 -> 2
                else -> 1
            }
            // A 1080 px container with 48 px margins on each side, style 5 and an 8dp gap of 24 px
            // gives (1080 - 48 - 48 - 24 * 2) / 3 = 312 px per column. Integer division drops any
            // remainder.
            val menuViewWidth =
                (containerWidth - leftMargin - rightMargin - menuViewMargin * (columnCount - 1)) / columnCount
            val gridLayout = GridLayout(context)
            gridLayout.columnCount = columnCount
            // Item i sits at row i / columnCount and column i % columnCount; with 3 columns, item
            // 4 goes to row 1, column 1.
            for (i in menus.indices) {
                val layoutParams = GridLayout.LayoutParams(
                    GridLayout.spec(i / columnCount),
                    GridLayout.spec(i % columnCount)
                )
                layoutParams.width = menuViewWidth
                // Only the last column has no right margin, so widths plus gaps fit the inner
                // width; with one column no item gets a margin.
                if (i % columnCount != columnCount - 1) {
                    layoutParams.rightMargin = menuViewMargin
                }
                gridLayout.addView(
                    createWidgetMenuView(menus[i], collectionIconStyle, collectionImageBackgroundColor),
                    layoutParams
                )
            }
            widgetMenusLinearLayout.addView(gridLayout)
        }
    }

    /**
     * The listener is set on the new view before its init, using the listener field as it is at
     * this moment.
     */
    private fun createWidgetMenuView(
        widgetMenu: WidgetMenu,
        collectionIconStyle: Int,
        collectionImageBackgroundColor: String
    ): WidgetMenuView {
        val widgetMenuView = WidgetMenuView(context, null)
        widgetMenuView.setOnSubmenuSelectedListener(onSubmenuSelectedListener)
        widgetMenuView.init(widgetMenu, collectionIconStyle, collectionImageBackgroundColor)
        return widgetMenuView
    }
}
