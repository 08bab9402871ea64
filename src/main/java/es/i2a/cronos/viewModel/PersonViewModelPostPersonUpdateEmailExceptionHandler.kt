/*
 * Turns a failed coroutine's exception into a ResultWrapper posted on the view model's e-mail
 * update LiveData, so observers get a failure result rather than the exception. The handler sits
 * in a coroutine context under the given key, and handleException picks the result by exception
 * type. Only an HTTP error whose body parses into an Error carries the server's details.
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

class PersonViewModelPostPersonUpdateEmailExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: PersonViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> {
                viewModel._postPersonUpdateEmailLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    // A missing response or a missing body becomes an empty string, which then
                    // takes the unknownError branch below.
                    val errorJson = exception.response()?.errorBody()?.string() ?: ""
                    // An empty error body parses to null
                    val error: Error? = gson.fromJson(errorJson, Error::class.java)
                    if (error == null) {
                        viewModel._postPersonUpdateEmailLiveData.postValue(ResultWrapper.unknownError())
                    } else {
                        viewModel._postPersonUpdateEmailLiveData.postValue(ResultWrapper.error(error, null))
                    }
                } catch (jsonException: JsonSyntaxException) {
                    viewModel._postPersonUpdateEmailLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else -> {
                viewModel._postPersonUpdateEmailLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
