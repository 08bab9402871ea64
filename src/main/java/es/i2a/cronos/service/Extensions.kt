package es.i2a.cronos.service

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * [LiveData.observe] wrapper for [ResultWrapper] values.
 * Removes the observer once a value arrives whose status is neither RESET nor LOADING.
 */
inline fun <T> LiveData<T>.observeOnce(
    owner: LifecycleOwner,
    crossinline observer: (t: T) -> Unit
) {
    // A RESET value is passed on but keeps the observer attached, so a reset does not count as the
    // single result.
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            // The cast throws ClassCastException if the LiveData holds anything other than a
            // ResultWrapper.
            val resultWrapper: ResultWrapper<*> = value as ResultWrapper<*>
            if (resultWrapper.status != Status.RESET) {
                if (!(resultWrapper.status == Status.LOADING)) {
                    // Once a final result arrives, no further updates are needed
                    removeObserver(this)
                }
            }
            observer(value)
        }
    })
}

/**
 * [LiveData.observeForever] wrapper for [ResultWrapper] values.
 * Removes the observer once a value arrives whose status is not LOADING.
 */
inline fun <T> LiveData<T>.observeOnce(
    crossinline observer: (t: T) -> Unit
) {
    // Unlike the owner variant, a RESET value also removes this observer, and removal is never
    // tied to a lifecycle.
    observeForever(object : Observer<T> {
        override fun onChanged(value: T) {
            val resultWrapper: ResultWrapper<*> = value as ResultWrapper<*>
            if (!(resultWrapper.status == Status.LOADING)) {
                // Once a final result arrives, no further updates are needed
                removeObserver(this)
            }
            observer(value)
        }
    })
}
