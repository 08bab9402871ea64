/*
 * Checks the facility screen and the regulations pages against the stub server. texts flattens
 * every TextView under a view into a list, so a test can ask whether a label appears anywhere in
 * the sections without knowing their layout. The first test opens FacilityActivity for F001,
 * checks which menus it lists, and follows the location link to the arguments LocationFragment
 * received. The second loads an information menu through NavigationViewModel and passes its fields
 * to NormativeActivity. It then opens a facility's regulations from the competition groups screen
 * and fetches the URL the web view was given.
 */
package es.i2a.cronos.facility

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.FacilitiesActivity
import es.i2a.cronos.activity.FacilityActivity
import es.i2a.cronos.activity.NormativeActivity
import es.i2a.cronos.await
import es.i2a.cronos.fragment.LocationFragment
import es.i2a.cronos.model.Coordinate
import es.i2a.cronos.viewModel.NavigationViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.nio.charset.StandardCharsets

/** A facility's screen, its location and the regulations pages. */
class FacilityStubTest : StubServerTest() {

    /**
     * Walks depth-first in child order. Any TextView subclass, such as a Button, adds its text;
     * views that are neither a TextView nor a group add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aFacilityShowsItsMenusAndHandsItsCoordinatesToTheLocationScreen() {
        // As HomeFragment starts it for a facility card, F001 having no extern system.
        val activity = Robolectric.buildActivity(FacilityActivity::class.java,
            Intent(application, FacilityActivity::class.java).putExtra("facility_code", "F001")).setup().get()
        val sections = activity.findViewById<LinearLayout>(R.id.cronos__sections_linear_layout)!!
        // Waits on one menu label as the sign that the sections have loaded, before the other
        // labels are checked.
        idleUntil { texts(sections).contains("Reservar pista") }
        assertEquals("Polideportivo Municipal Norte", activity.findViewById<TextView>(R.id.cronos__facility_name_text_view)!!.text.toString())
        assertTrue(texts(sections).containsAll(listOf("Recargar monedero", "Entradas", "Reservar pista")))
        // F001's menus leave out "Resultados".
        assertTrue(!texts(sections).contains("Resultados"))

        activity.findViewById<View>(R.id.cronos__see_location_linear_layout)!!.performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("LocationFragment")?.view != null }
        // Cast so the test can read the arguments the activity handed to the fragment.
        val location = activity.supportFragmentManager.findFragmentByTag("LocationFragment") as LocationFragment
        // The coordinate arrives as a Parcelable under "location".
        val coordinate = location.requireArguments().getParcelable<Coordinate>("location")!!
        // A delta of 0.0 requires the coordinates to come through exactly.
        assertEquals(37.41, coordinate.lat!!, 0.0)
        assertEquals(-5.98, coordinate.lng!!, 0.0)
        assertEquals("Avenida del Deporte 1, Villanueva",
            location.requireView().findViewById<TextView>(R.id.cronos__facility_address_text_view)!!.text.toString())
    }

    @Test
    fun theRegulationsScreenLoadsTheHtmlOrTheUrlItIsGiven() {
        // An information menu with HTML, opened as SectionsView opens menu type 2 with no facility.
        val navigation = NavigationViewModel(application)
        // The view model is called directly, and the fields of the menu it returns become the
        // activity's extras below.
        navigation.getMenu("M_INFO", null)
        val menu = navigation.getMenuLiveData.await().data!!
        val info = Robolectric.buildActivity(NormativeActivity::class.java, Intent(application, NormativeActivity::class.java)
            .putExtra("navigationTitle", menu.menu_title).putExtra("url", menu.url).putExtra("htmlContent", menu.html_content)).setup().get()
        // With HTML content, the web view is given data instead of a URL, and lastLoadData records
        // that call.
        val html = shadowOf(info.findViewById<WebView>(R.id.cronos__web_view)!!).lastLoadData
        // The recorded data is Base64, so it is decoded as UTF-8 before it is compared with the
        // menu's html_content.
        assertEquals(menu.html_content, String(android.util.Base64.decode(html.data, android.util.Base64.DEFAULT), StandardCharsets.UTF_8))
        // The "navigationTitle" extra ends up as the toolbar title.
        assertEquals("Información municipal", info.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)!!.text.toString())

        // A facility's regulations, from the normative link of the competition groups screen.
        val activity = Robolectric.buildActivity(FacilitiesActivity::class.java,
            Intent(application, FacilitiesActivity::class.java).putExtra("menu_code", "M_MATCHES")).setup().get()
        // Only the groups fragment's view is needed here, because the normative link is tapped
        // directly.
        idleUntil { activity.supportFragmentManager.findFragmentByTag("CompetitionGroupsFragment")?.view != null }
        activity.supportFragmentManager.findFragmentByTag("CompetitionGroupsFragment")!!.requireView()
            .findViewById<View>(R.id.cronos__normative_linear_layout)!!.performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("NormativeFragment")?.view != null }
        // Given a URL, the web view records it as lastLoadedUrl instead.
        val url = shadowOf(activity.supportFragmentManager.findFragmentByTag("NormativeFragment")!!.requireView()
            .findViewById<WebView>(R.id.cronos__web_view)!!).lastLoadedUrl
        // The path is built from facility F004 and the menu code; the URL is passed as the message
        // so a failure shows it.
        assertTrue(url, url.contains("/v8/facilities/F004/menucode/M_MATCHES/normative"))
        // Fetches the page from the stub server itself, to check that the URL actually serves the
        // regulations.
        val page = URL(url).readText()
        assertTrue(page, page.contains("<h3>Normativa de competición</h3>"))
    }
}
