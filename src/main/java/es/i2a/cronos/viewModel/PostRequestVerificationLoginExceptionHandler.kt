/*
 * Posts the outcome of a failed verification-login request to
 * _postRequestVerificationLoginLiveData, choosing among networkError, a server Error parsed from
 * the HTTP body, and unknownError by the exception's type.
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

/**
 * Registered under the given key so that the coroutine machinery calls handleException with any
 * exception the launched coroutine leaves uncaught.
 */
class PostRequestVerificationLoginExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val model: AccountViewModel,
    private val gson: Gson
) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> model.apply {
                _postRequestVerificationLoginLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    // Both response() and errorBody() may be null; either case falls back to an
                    // empty string, which Gson turns into a null Error.
                    val errorStr = exception.response()?.errorBody()?.string() ?: ""
                    val error = gson.fromJson(errorStr, Error::class.java)
                    model.apply {
                        _postRequestVerificationLoginLiveData.postValue(
                            ResultWrapper.error(
                                error, null
                            )
                        )
                    }
                } catch (exAux: JsonSyntaxException) {
                    // The body was not valid JSON, so no Error can be built from it.
                    model.apply { _postRequestVerificationLoginLiveData.postValue(ResultWrapper.unknownError()) }
                }
            }
            else -> model.apply { _postRequestVerificationLoginLiveData.postValue(ResultWrapper.unknownError()) }
        }
    }
}
