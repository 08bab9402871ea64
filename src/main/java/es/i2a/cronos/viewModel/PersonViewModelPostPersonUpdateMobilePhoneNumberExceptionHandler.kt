/*
 * Maps the failure of a mobile phone number update coroutine onto a ResultWrapper posted to the
 * matching view model LiveData, so observers see the outcome instead of the exception. The handler
 * is registered in the coroutine context under the supplied key, and handleException chooses the
 * result by exception type. Because postValue can be called from a background thread, the handler
 * works on whatever thread the coroutine failed on.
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

class PersonViewModelPostPersonUpdateMobilePhoneNumberExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: PersonViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> {
                viewModel._postPersonUpdateMobilePhoneNumberLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    // With no response or no error body, the elvis operator yields an empty
                    // string, so the request ends as unknownError.
                    val errorJson = exception.response()?.errorBody()?.string() ?: ""
                    // An empty error body parses to null
                    val error: Error? = gson.fromJson(errorJson, Error::class.java)
                    if (error == null) {
                        viewModel._postPersonUpdateMobilePhoneNumberLiveData.postValue(ResultWrapper.unknownError())
                    } else {
                        viewModel._postPersonUpdateMobilePhoneNumberLiveData.postValue(ResultWrapper.error(error, null))
                    }
                } catch (jsonException: JsonSyntaxException) {
                    viewModel._postPersonUpdateMobilePhoneNumberLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else -> {
                viewModel._postPersonUpdateMobilePhoneNumberLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
