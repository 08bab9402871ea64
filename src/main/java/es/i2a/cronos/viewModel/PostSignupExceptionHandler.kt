/*
 * Reports failures of the signup coroutine on _postSignupLiveData as network, server or unknown
 * errors, reading the server's Error from the HTTP error body with the injected Gson.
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

class PostSignupExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val model: AccountViewModel,
    private val gson: Gson
) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Only the exception's type picks the result; the coroutine context argument is not read.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> model.apply {
                _postSignupLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    // Example: a non-success response whose body is a JSON object is parsed into
                    // Error and posted with a null second argument.
                    val errorStr = exception.response()?.errorBody()?.string() ?: ""
                    val error = gson.fromJson(errorStr, Error::class.java)
                    model.apply { _postSignupLiveData.postValue(ResultWrapper.error(error, null)) }
                } catch (exAux: JsonSyntaxException) {
                    // Bodies that are not JSON end here as unknownError.
                    model.apply { _postSignupLiveData.postValue(ResultWrapper.unknownError()) }
                }
            }
            else -> model.apply { _postSignupLiveData.postValue(ResultWrapper.unknownError()) }
        }
    }
}
