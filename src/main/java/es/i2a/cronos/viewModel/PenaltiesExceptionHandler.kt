/*
 * Routes exceptions from the penalty-list coroutine into the view model's penalties LiveData as
 * ResultWrapper values. Network I/O failures become a network error. HTTP error responses have
 * their body decoded by Gson into an Error that is wrapped as an API error. Every other failure
 * becomes an unknown error.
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

class PenaltiesExceptionHandler(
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
                val errorApi = gson.fromJson(body, Error::class.java)
                model._getPenaltiesLiveData.postValue(
                    ResultWrapper.error(errorApi, null)
                )
            } catch (e: JsonSyntaxException) {
                model._getPenaltiesLiveData.postValue(ResultWrapper.unknownError())
            }
        } else {
            // Reached for IOException and for any throwable that is neither IOException nor
            // HttpException, such as a RuntimeException from the call.
            if (networkError) {
                model._getPenaltiesLiveData.postValue(ResultWrapper.networkError())
            } else {
                model._getPenaltiesLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
