/*
 * Launches MainActivity under Robolectric and prints what its home screen shows. The server is
 * either one started here on the fly or the one the cronos.server system property already names.
 * The property is set before the activity is built. The finally block stops the server and clears
 * the property only when this run started it, so an outside server's setting is left alone.
 */
package es.i2a.cronos.start

import android.widget.TextView
import es.i2a.cronos.activity.MainActivity
import es.i2a.cronos.modules.SectionView
import es.i2a.cronos.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The start (not a test): starts the stub server in-process, unless `-Dcronos.server` names a
 * server already, launches the app's launcher activity, activity.MainActivity, under Robolectric,
 * waits for the home sections and prints the texts the screen shows. Run it with
 * `mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = if (System.getProperty("cronos.server").isNullOrEmpty()) {
            StubServer(0).also {
                it.start()
                System.setProperty("cronos.server", it.getBaseUrl())
            }
        } else null
        try {
            println("Server: " + System.getProperty("cronos.server"))
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Polls for up to 10 s, idling the main looper every 20 ms, until a SectionView is in
            // the tree. On timeout nothing fails: it prints whatever is shown at that moment.
            val deadline = System.currentTimeMillis() + 10_000
            while (views(activity.window.decorView).none { it is SectionView } && System.currentTimeMillis() < deadline) {
                ShadowLooper.idleMainLooper()
                Thread.sleep(20)
            }
            println("Screen of ${activity.javaClass.name}:")
            views(activity.window.decorView)
                .filter { it is TextView && it.isShown && it.text.isNotBlank() }
                .forEach { println("  " + (it as TextView).text) }
            val menu = activity.bottomNavigationView.menu
            println("Bottom tabs: " + (0 until menu.size()).joinToString(" | ") { "${menu.getItem(it).title}" })
        } finally {
            server?.let {
                it.stop()
                System.clearProperty("cronos.server")
            }
        }
    }
}
