package es.i2a.cronos.fragment

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

// Observer que nos permitirá usar funciones lambda con MutableLiveData.
// Dos observers son iguales si envuelven la misma función.
internal class FunctionObserver(private val function: (Any?) -> Unit) : Observer<Any?>, FunctionAdapter {

    /**
     * Exposing the lambda through FunctionAdapter lets other adapters compare equal to this one.
     */
    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    /**
     * Equality and hashing go only through the wrapped function, so two wrappers of the same
     * lambda count as one observer.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            getFunctionDelegate() == other.getFunctionDelegate()
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }
}
