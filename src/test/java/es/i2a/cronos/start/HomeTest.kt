/*
 * Launches Home with no one signed in and checks that the section titles from the stub server
 * appear and that the bottom menu holds only Home and Account. Tapping a section with a submenu
 * starts SectionsActivity, which is built from that intent and must list the submenu's entries.
 */
package es.i2a.cronos.start

import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.MainActivity
import es.i2a.cronos.activity.SectionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The launcher shows the home sections from the server and opens a submenu in a new window. */
class HomeTest : StubServerTest() {

    @Test
    fun homeShowsTheServerSectionsAndOpensASubmenu() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { "Polideportivo Municipal Norte" in main.texts() }
        assertTrue(main.texts().containsAll(listOf("Deportes", "Eventos", "Información municipal", "Teatro Municipal")))
        val menu = main.bottomNavigationView.menu
        // A guest gets only these two fixed menu items.
        assertEquals(listOf("Inicio", "Cuenta"), (0 until menu.size()).map { menu.getItem(it).title.toString() })

        main.tapMenu("Deportes")
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SectionsActivity::class.java.name, intent.component?.className)
        val sections = Robolectric.buildActivity(SectionsActivity::class.java, intent).setup().get()
        idleUntil { "Reservar pista" in sections.texts() }
        assertTrue("Entradas" in sections.texts())
    }
}
