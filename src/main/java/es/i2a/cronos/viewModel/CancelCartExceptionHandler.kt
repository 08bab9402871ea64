/*
 * Converts an uncaught exception from the cancel-cart coroutine into a ResultWrapper posted on the
 * model's _postCancelCartLiveData. It picks networkError for I/O failures, error with the server's
 * parsed Error body for HTTP failures, and unknownError for the rest.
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
 * Uses the CoroutineExceptionHandler key, so it becomes the context's exception handler and
 * replaces any handler already in that context.
 */
class CancelCartExceptionHandler(
    private val model: CartsViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> {
                model._postCancelCartLiveData.postValue(ResultWrapper.Companion.networkError())
            }

            is HttpException -> {
                try {
                    // With no error body the Gson input is "", which yields null rather than
                    // throwing, so the posted error holds no Error.
                    model._postCancelCartLiveData.postValue(
                        ResultWrapper.Companion.error(
                            gson.fromJson(
                                exception.response()?.errorBody()?.string() ?: "",
                                Error::class.java
                            ),
                            null
                        )
                    )
                } catch (e: JsonSyntaxException) {
                    model._postCancelCartLiveData.postValue(ResultWrapper.Companion.unknownError())
                }
            }

            else -> {
                model._postCancelCartLiveData.postValue(ResultWrapper.Companion.unknownError())
            }
        }
    }
}
