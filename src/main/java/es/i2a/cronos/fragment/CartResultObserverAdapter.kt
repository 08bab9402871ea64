/*
 * Wraps a lambda as a LiveData Observer whose equals and hashCode follow the wrapped function, so
 * adapters around the same lambda count as one observer.
 */
package es.i2a.cronos.fragment

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class CartResultObserverAdapter(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(p0: Any?) = function.invoke(p0)
    override fun getFunctionDelegate(): Function<*> = function
    override fun equals(other: Any?): Boolean = other is Observer<*> && other is FunctionAdapter && this.functionDelegate == other.functionDelegate
    override fun hashCode(): Int = functionDelegate.hashCode()
}
