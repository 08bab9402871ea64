/*
 * Handles uncaught coroutine failures of the notification-list request by posting a ResultWrapper
 * to the view model's notifications LiveData. The throwable's type picks the result: IOException
 * gives a network error, and HttpException gives an API error built from the JSON error body.
 * Anything else, or an unparsable body, gives an unknown error.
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

class NotificationsExceptionHandler(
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
                // If the response or its error body is null, the body becomes an empty string,
                // which Gson turns into a null Error rather than throwing.
                val body =
                    ((exception as HttpException).response())?.errorBody()?.string() ?: ""
                val errorApi = gson.fromJson(body, Error::class.java)
                model._getNotificationsLiveData.postValue(
                    ResultWrapper.error(errorApi, null)
                )
            } catch (e: JsonSyntaxException) {
                model._getNotificationsLiveData.postValue(ResultWrapper.unknownError())
            }
        } else {
            if (networkError) {
                model._getNotificationsLiveData.postValue(ResultWrapper.networkError())
            } else {
                model._getNotificationsLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
