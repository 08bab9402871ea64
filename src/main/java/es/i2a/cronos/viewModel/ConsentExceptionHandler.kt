/*
 * Converts an exception that escapes a coroutine into a ResultWrapper posted to the view model's
 * consent LiveData. The throwable is sorted as an I/O failure, an HTTP error response or anything
 * else. For HTTP errors, the response's error body is parsed with the supplied Gson into an Error.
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

class ConsentExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val model: PersonViewModel,
    private val gson: Gson
) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val networkError = exception is IOException
        val apiError = !networkError && exception is HttpException
        if (apiError) {
            try {
                val body =
                    ((exception as HttpException).response())?.errorBody()?.string() ?: ""
                // An empty or missing body makes Gson return null, so the error is posted with a
                // null Error. Malformed JSON throws and lands in the unknown-error branch below.
                val errorApi = gson.fromJson(body, Error::class.java)
                model._getConsentLiveData.postValue(
                    ResultWrapper.error(errorApi, null)
                )
            } catch (e: JsonSyntaxException) {
                model._getConsentLiveData.postValue(ResultWrapper.unknownError())
            }
        } else {
            if (networkError) {
                model._getConsentLiveData.postValue(ResultWrapper.networkError())
            } else {
                model._getConsentLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
