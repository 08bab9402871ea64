/*
 * Hosts a NotificationListFragment built from the intent extras; with no extras the content frame
 * stays empty. The fragment is not added to the back stack.
 */
package es.i2a.cronos.activity

import android.os.Bundle

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.NotificationListFragment

class NotificationListActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_notification_list)

        val extras = intent.extras

        if (extras != null) {
            val notificationListFragment = NotificationListFragment()
            notificationListFragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout,
                    notificationListFragment,
                    "NotificationListFragment")
                .commit()
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Clearing the bundle drops the saved fragment, so after recreation exactly one fragment
        // is present, freshly built from the same intent extras.
        outState.clear()
    }

}
