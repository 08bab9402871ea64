/*
 * Adapts a Kotlin lambda into a LiveData Observer: onChanged passes each value to the lambda.
 * Equality and hashing come from that lambda, so two wrappers of the same function compare equal.
 */
package es.i2a.cronos.fragment

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class ReservationEventResourcesFragmentObserver<T> (private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) {
        function.invoke(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*> || other !is FunctionAdapter)
            return false

        return this.getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
