/*
 * Turns a failure of the consent-update coroutine into a ResultWrapper posted on the view model's
 * consent-update live data, so observers get an error state instead of an uncaught crash. An
 * IOException becomes a network error. An HttpException has its error body parsed by Gson into the
 * model Error. Anything else becomes an unknown error, as does a body that is not valid JSON.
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
 * The key passed in should be CoroutineExceptionHandler.Key so the coroutine machinery finds this
 * element. postValue lets the handler write from whatever thread the coroutine failed on.
 */
class ConsentUpdateExceptionHandler internal constructor(
    key: CoroutineExceptionHandler.Key,
    private val model: PersonViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    /**
     * Handle exception thrown by [PersonViewModel.postConsentUpdate]
     *
     * @param context the [CoroutineContext] of the failed coroutine
     * @param exception the thrown exception
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> model.apply {
                _postConsentUpdateLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    // The error body can be read only once. A missing response or body becomes an
                    // empty string, for which Gson returns null, so error(null, null) is posted
                    // rather than an unknown error.
                    val error = gson.fromJson(
                        exception.response()?.errorBody()?.string() ?: "",
                        es.i2a.cronos.model.Error::class.java
                    )
                    model.apply {
                        _postConsentUpdateLiveData.postValue(
                            ResultWrapper.error(error, null),
                        )
                    }
                } catch (e: JsonSyntaxException) {
                    // Only JSON syntax failures are caught here; any other exception thrown while
                    // reading the body escapes this handler.
                    model.apply {
                        _postConsentUpdateLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
            }
            else -> model.apply {
                _postConsentUpdateLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
