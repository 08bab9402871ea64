/*
 * Gives tests a blocking wait on a LiveData that view models fill with ResultWrapper values. The
 * Robolectric main looper is driven by hand so that posted results get delivered.
 */
package es.i2a.cronos

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import org.robolectric.shadows.ShadowLooper

/**
 * Waits for the result of the operation just started on this LiveData: observes it forever and
 * loops the main looper, for at most 10 s, until a value newer than the one held at the call
 * comes that is not LOADING. Call it right after starting the operation, on the main thread.
 */
fun <T> LiveData<ResultWrapper<T>>.await(): ResultWrapper<T> {
    val before = value
    var latest: ResultWrapper<T>? = null
    // Comparing by identity instead of equality drops the value replayed on subscription, while a
    // new result equal to the old one still counts.
    val observer = Observer<ResultWrapper<T>> { if (it !== before) latest = it }
    observeForever(observer)
    try {
        val deadline = System.currentTimeMillis() + 10_000
        // A LOADING value keeps the loop going. Only the newest delivered value is checked.
        while ((latest == null || latest!!.status == Status.LOADING) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    } finally {
        // Removing the observer in finally stops a failed or timed-out wait from leaving it
        // attached for later tests.
        removeObserver(observer)
    }
    return latest ?: throw AssertionError("No result within 10 s")
}
