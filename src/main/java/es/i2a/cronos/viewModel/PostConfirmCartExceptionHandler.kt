/*
 * Maps exceptions thrown by the confirm-cart coroutine onto the confirm LiveData of
 * CartsViewModel. An I/O failure is reported as network error. An HTTP failure is reported with
 * the server's JSON error body parsed by Gson. Anything else is reported as unknown error.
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

class PostConfirmCartExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CartsViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> {
                viewModel._postConfirmCartLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    val errorBody = exception.response()?.errorBody()?.string() ?: ""
                    val error = gson.fromJson(errorBody, Error::class.java)
                    viewModel._postConfirmCartLiveData.postValue(ResultWrapper.error(error, null))
                } catch (e: JsonSyntaxException) {
                    // A malformed JSON error body is reported as unknown error rather than
                    // escaping the handler.
                    viewModel._postConfirmCartLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else -> {
                viewModel._postConfirmCartLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
