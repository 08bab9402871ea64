/*
 * Turns uncaught failures of the coroutine that cancels a cart item into a ResultWrapper posted on
 * the view model's cancel-item LiveData, so observers get an outcome even when the call throws. As
 * a coroutine context element, handleException chooses network, server or unknown error from the
 * type of the exception.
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

class PostCancelCartItemExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CartsViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> {
                viewModel._postCancelCartItemLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    // A missing response or error body becomes an empty string, for which Gson
                    // returns null, so the posted error may then carry null.
                    val errorBody = exception.response()?.errorBody()?.string() ?: ""
                    val error = gson.fromJson(errorBody, Error::class.java)
                    viewModel._postCancelCartItemLiveData.postValue(ResultWrapper.error(error, null))
                } catch (e: JsonSyntaxException) {
                    viewModel._postCancelCartItemLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else -> {
                viewModel._postCancelCartItemLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
