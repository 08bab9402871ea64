/*
 * Builds a SectionView inside a bare AppCompatActivity, with one section holding a menus widget.
 * It then reads back the WidgetMenusView that SectionView adds and taps two of its menus. The
 * listener records each callback as a string, so one final check covers which callback fired, its
 * arguments, and the order of the calls. The 1000 passed to init is the width the test uses to
 * work out the expected cell size.
 */
package es.i2a.cronos.modules

import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import es.i2a.cronos.R
import es.i2a.cronos.model.AssociatedAccount
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Section
import es.i2a.cronos.model.Widget
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.service.Utils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A menus widget as SectionView builds it (widget type 2). */
@RunWith(RobolectricTestRunner::class)
class WidgetMenusViewTest {

    @Test
    fun laysOutTheMenusAndReportsTaps() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Type 1 makes a submenu; types 34 and 2 are plain menus.
        val menus = listOf(
            WidgetMenu(menu_code = "M1", menu_title = "Reservas", menu_type = 1),
            WidgetMenu(menu_code = "M2", menu_title = "Abonos", menu_type = 34),
            WidgetMenu(menu_code = "M3", menu_title = "Normativa", menu_type = 2)
        )
        // Style 6: a grid of two columns.
        val widget = Widget().copy(
            widget_type = 2, collection_title = "Servicios", collection_style = 6,
            collection_icon_style = 2, collection_image_background_color = "#1565C0", menus = menus
        )
        val section = Section("S1", null, "Inicio", null, listOf(widget))
        // Callbacks are appended in order, so the final assertion also fixes their sequence.
        val calls = ArrayList<String>()
        val sectionView = SectionView(activity, null)
        sectionView.setOnSubmenuSelectedListener(object : SectionView.OnSubmenuSelectedListener {
            override fun onSubmenuSelected(section: Section, collectionIconStyle: Int, collectionImageBackgroundColor: String, widgetMenu: WidgetMenu) {
                calls.add("submenu ${section.section_code} $collectionIconStyle $collectionImageBackgroundColor ${widgetMenu.menu_code}")
            }
            override fun onMenuSelected(widgetMenu: WidgetMenu) {
                calls.add("menu ${widgetMenu.menu_code}")
            }
            // A menus widget is not expected to fire these two callbacks, so they do nothing.
            override fun onFacilitySelected(facility: Facility) {}
            override fun onAssociatedAccountSelected(associatedAccount: AssociatedAccount) {}
        })
        // 1000 is the width in pixels that the cell sizes are computed from.
        sectionView.init(section, 1000, false)

        val widgetsLinearLayout: LinearLayout = sectionView.findViewById(R.id.cronos__widgets_linear_layout)!!
        // The menus widget is the first child of the widgets layout.
        val menusView = widgetsLinearLayout.getChildAt(0) as WidgetMenusView
        assertEquals("Servicios", menusView.findViewById<TextView>(R.id.cronos__collection_title_text_view)!!.text.toString())
        // The grid is the first child of the menus layout.
        val grid = menusView.findViewById<LinearLayout>(R.id.cronos__widget_menus_linear_layout)!!.getChildAt(0) as GridLayout
        assertEquals(2, grid.columnCount)
        val menuViews = (0 until grid.childCount).map { grid.getChildAt(it) as WidgetMenuView }
        assertEquals(
            listOf("Reservas", "Abonos", "Normativa"),
            menuViews.map { it.findViewById<TextView>(R.id.cronos__menu_text_view)!!.text.toString() }
        )
        // Two columns share the width inside SectionView's 16dp margins, less one 8dp gap.
        assertEquals((1000 - Utils.dpToPx(16) * 2 - Utils.dpToPx(8)) / 2, menuViews[0].layoutParams.width)

        // Type 1 opens a submenu, which SectionView passes on with its section; other types are menus.
        menuViews[0].performClick()
        menuViews[1].performClick()
        // The submenu entry carries the section code, icon style 2 and the colour taken from the
        // widget; the plain menu passes only its own code.
        assertEquals(listOf("submenu S1 2 #1565C0 M1", "menu M2"), calls)
    }
}
