/*
 * Reports an uncaught failure of a cart-items load as a ResultWrapper on the model's
 * _getCartItemsLiveData. It posts networkError for I/O problems, error wrapping the Gson-parsed
 * Error from an HTTP error body, and unknownError otherwise.
 */
package es.i2a.cronos.viewModel

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import es.i2a.cronos.model.Error
import es.i2a.cronos.service.ResultWrapper

import java.io.IOException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import retrofit2.HttpException

/**
 * Being keyed by CoroutineExceptionHandler, it takes the handler slot of whatever coroutine
 * context it is added to.
 */
class CartItemsSeasonTicketsExceptionHandler(
    private val model: CartsViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> {
                model._getCartItemsLiveData.postValue(ResultWrapper.Companion.networkError())
            }

            is HttpException -> {
                // Reading errorBody with string() consumes the body, so it can be parsed only
                // once, and an absent body turns into "" and a null Error.
                try {
                    model._getCartItemsLiveData.postValue(
                        ResultWrapper.Companion.error(
                            gson.fromJson(
                                exception.response()?.errorBody()?.string() ?: "",
                                Error::class.java
                            ),
                            null
                        )
                    )
                } catch (e: JsonSyntaxException) {
                    // Malformed JSON in the body ends here as unknownError.
                    model._getCartItemsLiveData.postValue(ResultWrapper.Companion.unknownError())
                }
            }

            else -> {
                model._getCartItemsLiveData.postValue(ResultWrapper.Companion.unknownError())
            }
        }
    }
}
