/*
 * Serves as the coroutine exception handler for the single-penalty request, posting the outcome to
 * the view model's penalty LiveData. It checks for IOException first, then HttpException, whose
 * error body Gson decodes into an Error for an API-error result. Unmatched throwables fall through
 * to an unknown error.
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

class PenaltyExceptionHandler(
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
                model._getPenaltyLiveData.postValue(
                    ResultWrapper.error(errorApi, null)
                )
            } catch (e: JsonSyntaxException) {
                // A body that is not valid JSON for Error makes Gson throw JsonSyntaxException, so
                // the observer sees an unknown error and not the API's message.
                model._getPenaltyLiveData.postValue(ResultWrapper.unknownError())
            }
        } else {
            if (networkError) {
                model._getPenaltyLiveData.postValue(ResultWrapper.networkError())
            } else {
                model._getPenaltyLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
