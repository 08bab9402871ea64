/*
 * Maps a failure of the person-search coroutine onto the view model's person search live data as a
 * ResultWrapper, so the screen sees an error result instead of a crash. Network I/O failures post
 * a network error. HTTP failures post the server's Error parsed from the response body. Every
 * other throwable posts an unknown error, as does a body with invalid JSON.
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
 * Expects CoroutineExceptionHandler.Key as its key. The handler writes through the model's mutable
 * backing live data with postValue, which is valid off the main thread.
 */
class PersonSearchExceptionHandler internal constructor(
    key: CoroutineExceptionHandler.Key,
    private val model: PersonViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    /**
     * Handle exception thrown by [PersonViewModel.postPersonSearch]
     *
     * @param context the [CoroutineContext] of the failed coroutine
     * @param exception the thrown exception
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> model.apply {
                _postPersonDataSearchLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    // A null response or error body falls back to an empty string. Gson turns that
                    // into a null Error, which is still posted as error(null, null).
                    val error = gson.fromJson(
                        exception.response()?.errorBody()?.string() ?: "",
                        es.i2a.cronos.model.Error::class.java
                    )
                    model.apply {
                        _postPersonDataSearchLiveData.postValue(
                            ResultWrapper.error(error, null),
                        )
                    }
                } catch (e: JsonSyntaxException) {
                    // Reached only for JsonSyntaxException. Other failures while reading or
                    // parsing the body are not caught here.
                    model.apply {
                        _postPersonDataSearchLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
            }
            else -> model.apply {
                _postPersonDataSearchLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
