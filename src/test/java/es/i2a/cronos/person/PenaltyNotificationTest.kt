/*
 * Signs a person in against the stub server and walks two flows through real activities. The first
 * is the penalty list opening a detail fragment. The second is Home's notification bell opening
 * the notification list, where a search filter narrows the rows before one is read. Lists are
 * driven through their adapters and performItemClick rather than touches. Every wait for server
 * data is a condition on shown views given to idleUntil. The badge on Home is checked before the
 * list opens and again after Home is paused and resumed.
 */
package es.i2a.cronos.person

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.MainActivity
import es.i2a.cronos.activity.NotificationListActivity
import es.i2a.cronos.activity.PenaltyListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Penalties and notifications as their menus (types 52 and 55) and Home's bell open them. */
class PenaltyNotificationTest : StubServerTest() {

    /**
     * A missing id throws a NullPointerException at once instead of failing later on a null view.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    /**
     * Collects the text of every TextView under a view, depth first; buttons and edit fields are
     * TextViews too, so their texts are included.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits for the list's adapter and clicks its first row as a tap would. */
    private fun clickFirstRow(list: ListView): View {
        idleUntil { (list.adapter?.count ?: 0) > 0 }
        // The row is built straight from the adapter at position 0, so it does not depend on the
        // ListView having laid out children; it is returned so its texts can be checked.
        val row = list.adapter.getView(0, null, list)
        // performItemClick hands the row, its position and its adapter id to the list's item click
        // listener, as a tap would.
        list.performItemClick(row, 0, list.adapter.getItemId(0))
        return row
    }

    @Test
    fun thePenaltyListAndDetailShowTheServersPenalty() {
        signIn("ana@example.com")
        val intent = Intent(application, PenaltyListActivity::class.java)
            .putExtra("menuCode", "M_PENALTIES").putExtra("menuTitle", "Sanciones")
        val activity = Robolectric.buildActivity(PenaltyListActivity::class.java, intent).setup().get()

        val row = clickFirstRow(activity.v(R.id.cronos__penalties_list_view))
        assertTrue(texts(row).toString(), texts(row).contains("No presentación"))
        idleUntil { (activity as AppCompatActivity).supportFragmentManager.findFragmentByTag("PenaltyDetailFragment")?.view != null }
        // The detail fragment is found by its fixed tag once its view exists; its fields may still
        // be empty then, which is why the type name is awaited next.
        val detail = activity.supportFragmentManager.findFragmentByTag("PenaltyDetailFragment")!!.requireView()
        idleUntil { detail.findViewById<TextView>(R.id.cronos__penalty_type_name_text_view)!!.text.toString() == "No presentación" }
        assertEquals("1", detail.findViewById<TextView>(R.id.cronos__reservation_limit_text_view)!!.text.toString())
    }

    @Test
    fun readingANotificationLowersTheUnreadCountOnHomesBell() {
        signIn("ana@example.com")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        val bell = home.get().v<View>(R.id.cronos__notifications_image_button)
        val count = home.get().v<TextView>(R.id.cronos__notifications_text_view)
        // The stub data starts with two unread notifications, so the badge reads 2 and its
        // container is visible.
        idleUntil { count.text.toString() == "2" }
        assertEquals(View.VISIBLE, home.get().v<View>(R.id.cronos__notifications_relative_layout).visibility)

        bell.performClick()
        // nextStartedActivity returns the intent the bell launched; Robolectric does not start it,
        // so the list activity is built from that intent by hand.
        val listIntent = shadowOf(home.get()).nextStartedActivity
        assertEquals("M_NOTIFICATIONS", listIntent.getStringExtra("menuCode"))
        val list = Robolectric.buildActivity(NotificationListActivity::class.java, listIntent).setup().get()
        val listView = list.v<ListView>(R.id.cronos__notifications_list_view)
        idleUntil { (listView.adapter?.count ?: 0) > 0 }
        // The first row's weekday, typed as the row shows it, finds the row again
        val weekDay = listView.adapter.getView(0, null, listView).findViewById<TextView>(R.id.cronos__week_day_text_view)!!.text
        val search = list.v<EditText>(R.id.cronos__search_bar_edit_text)
        // A query matching nothing must empty the adapter, which shows the filter is active before
        // the real query is typed.
        search.setText("no such row")
        idleUntil { listView.adapter.count == 0 }
        // The weekday is typed back exactly as the row displayed it, so the filter must match on
        // that displayed form.
        search.setText(weekDay)
        idleUntil { listView.adapter.count > 0 }
        clickFirstRow(listView)
        val manager = (list as AppCompatActivity).supportFragmentManager
        idleUntil { manager.findFragmentByTag("NotificationDetailFragment")?.view != null }
        val detail = manager.findFragmentByTag("NotificationDetailFragment")!!.requireView()
        idleUntil { detail.findViewById<TextView>(R.id.cronos__subject_text_view)!!.text.toString() == "Movimiento en tu monedero" }

        // Home is paused and resumed, as when the user comes back from the list; only after that
        // is the badge expected to drop to 1.
        home.pause().resume()
        idleUntil { count.text.toString() == "1" }
    }
}
