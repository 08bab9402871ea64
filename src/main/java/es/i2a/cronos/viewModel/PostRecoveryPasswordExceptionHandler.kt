/*
 * Turns failures of the password recovery coroutine into ResultWrapper values on the model's
 * _postRecoveryPasswordLiveData, so observers get a network, server or unknown error instead of a
 * crash.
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
 * The key is handed to AbstractCoroutineContextElement; once installed in a coroutine context,
 * handleException runs for exceptions the coroutine does not catch itself.
 */
class PostRecoveryPasswordExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val model: AccountViewModel,
    private val gson: Gson
) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> model.apply {
                _postRecoveryPasswordLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    // A missing response or error body becomes an empty string, which Gson parses
                    // to null, so the posted Error is null in that case.
                    val errorStr = exception.response()?.errorBody()?.string() ?: ""
                    val error = gson.fromJson(errorStr, Error::class.java)
                    model.apply {
                        _postRecoveryPasswordLiveData.postValue(
                            ResultWrapper.error(
                                error, null
                            )
                        )
                    }
                } catch (exAux: JsonSyntaxException) {
                    // Even an unparseable body still posts a result, so observers are never left
                    // waiting.
                    model.apply { _postRecoveryPasswordLiveData.postValue(ResultWrapper.unknownError()) }
                }
            }
            else -> model.apply { _postRecoveryPasswordLiveData.postValue(ResultWrapper.unknownError()) }
        }
    }
}
