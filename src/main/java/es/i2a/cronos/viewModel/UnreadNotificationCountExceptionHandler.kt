/*
 * Converts a failure of the unread-notification-count coroutine into a ResultWrapper on the view
 * model's unread count live data, so observers receive an error value rather than an uncaught
 * exception. IOException yields a network error. HttpException yields the parsed server Error.
 * Anything else, or a malformed JSON body, yields an unknown error.
 */
package es.i2a.cronos.viewModel

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import es.i2a.cronos.service.ResultWrapper

import java.io.IOException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import retrofit2.HttpException

/**
 * Its key should be CoroutineExceptionHandler.Key for the coroutine to use it. Results are posted
 * with postValue because the failing coroutine may run on a background thread.
 */
class UnreadNotificationCountExceptionHandler internal constructor(
    key: CoroutineExceptionHandler.Key,
    private val model: PersonViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    /**
     * Handle exception thrown by [PersonViewModel.getUnreadNotificationCount]
     *
     * @param context the [CoroutineContext] of the failed coroutine
     * @param exception the thrown exception
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> model.apply {
                _getUnreadNotificationCountLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    // The error body is consumed by this read. With no response or body, the empty
                    // string makes Gson return null, so the posted error carries a null Error.
                    val error = gson.fromJson(
                        exception.response()?.errorBody()?.string() ?: "",
                        es.i2a.cronos.model.Error::class.java
                    )
                    model.apply {
                        _getUnreadNotificationCountLiveData.postValue(
                            ResultWrapper.error(error, null),
                        )
                    }
                } catch (e: JsonSyntaxException) {
                    // Covers malformed JSON only; other exceptions from reading the body propagate
                    // out of the handler.
                    model.apply {
                        _getUnreadNotificationCountLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
            }
            else -> model.apply {
                _getUnreadNotificationCountLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
