/*
 * Installed in a coroutine context, it maps the failure of a notification request onto the view
 * model's single-notification LiveData as a ResultWrapper. I/O failures become a network error.
 * HTTP errors carry the Error decoded by Gson from the response's error body. Every other
 * throwable becomes an unknown error.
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

class NotificationExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val model: PersonViewModel,
    private val gson: Gson
) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        val networkError = exception is IOException
        // HttpException is only tested after IOException has been ruled out, so the two flags are
        // never both true and at most one branch below runs.
        val apiError = !networkError && exception is HttpException
        if (apiError) {
            try {
                val body =
                    ((exception as HttpException).response())?.errorBody()?.string() ?: ""
                val errorApi = gson.fromJson(body, Error::class.java)
                model._getNotificationLiveData.postValue(
                    ResultWrapper.error(errorApi, null)
                )
            } catch (e: JsonSyntaxException) {
                model._getNotificationLiveData.postValue(ResultWrapper.unknownError())
            }
        } else {
            if (networkError) {
                model._getNotificationLiveData.postValue(ResultWrapper.networkError())
            } else {
                model._getNotificationLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
