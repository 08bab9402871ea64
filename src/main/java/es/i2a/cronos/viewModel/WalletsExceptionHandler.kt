/*
 * Reports a failure of the wallet-loading coroutine on the view model's wallets live data as a
 * ResultWrapper, so the failure reaches observers instead of crashing. I/O failures map to a
 * network error. HTTP failures map to the server Error decoded by Gson. Any other throwable, or an
 * undecodable body, maps to an unknown error.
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
 * Must be built with CoroutineExceptionHandler.Key to act as the coroutine's handler. The model's
 * live data is updated with postValue from any thread.
 */
class WalletsExceptionHandler internal constructor(
    key: CoroutineExceptionHandler.Key,
    private val model: PersonViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    /**
     * Handle exception thrown by [PersonViewModel.getWallets]
     *
     * @param context the [CoroutineContext] of the failed coroutine
     * @param exception the thrown exception
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> model.apply {
                _getWalletsLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    // The body can be read once. A missing response or body gives an empty string,
                    // which Gson parses to null, so error(null, null) is posted.
                    val error = gson.fromJson(
                        exception.response()?.errorBody()?.string() ?: "",
                        es.i2a.cronos.model.Error::class.java
                    )
                    model.apply {
                        _getWalletsLiveData.postValue(
                            ResultWrapper.error(error, null),
                        )
                    }
                } catch (e: JsonSyntaxException) {
                    // Handles JSON syntax errors only; any other exception raised while reading
                    // the body is not caught.
                    model.apply {
                        _getWalletsLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
            }
            else -> model.apply {
                _getWalletsLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
