/*
 * Gives fragments a no-op click handler that subclasses can override.
 */
package es.i2a.cronos.activity.base

import android.view.View
import androidx.fragment.app.Fragment

open class BaseFragment : Fragment(), android.view.View.OnClickListener {
    override fun onClick(v: View) {
        //Default implementation
    }
}
