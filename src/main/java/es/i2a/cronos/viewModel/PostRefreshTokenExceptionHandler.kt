/*
 * Maps exceptions from the token refresh coroutine onto _postRefreshTokenLiveData: IOException as
 * a network error, HttpException as the server's parsed Error body, anything else as unknown.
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
 * Acts as a coroutine context element under the given key; the model and Gson are held for use
 * when a failure arrives.
 */
class PostRefreshTokenExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val model: AccountViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> model.apply {
                // Checked before HttpException so that connection failures are reported as network
                // errors.
                _postRefreshTokenLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    val errorStr = exception.response()?.errorBody()?.string() ?: ""
                    // Malformed JSON makes Gson throw JsonSyntaxException, caught below; an empty
                    // body yields a null Error rather than an exception.
                    val error = gson.fromJson(errorStr, Error::class.java)
                    model.apply {
                        _postRefreshTokenLiveData.postValue(
                            ResultWrapper.error(
                                error, null
                            )
                        )
                    }
                } catch (exAux: JsonSyntaxException) {
                    model.apply { _postRefreshTokenLiveData.postValue(ResultWrapper.unknownError()) }
                }
            }
            else -> model.apply { _postRefreshTokenLiveData.postValue(ResultWrapper.unknownError()) }
        }
    }
}
