/*
 * Reports failures of the coroutine that refunds a single cart item on the refund-item LiveData of
 * CartsViewModel. IOException maps to network error. HttpException maps to an error built from the
 * Gson-parsed body, or to unknown error when the body is not valid JSON. Every other exception
 * maps to unknown error.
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

class PostRefundCartItemExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CartsViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> {
                viewModel._postRefundCartItemLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    // The error body is read fully into a string before parsing, so Gson works on
                    // the complete text.
                    val errorBody = exception.response()?.errorBody()?.string() ?: ""
                    val error = gson.fromJson(errorBody, Error::class.java)
                    viewModel._postRefundCartItemLiveData.postValue(ResultWrapper.error(error, null))
                } catch (e: JsonSyntaxException) {
                    viewModel._postRefundCartItemLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else -> {
                viewModel._postRefundCartItemLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
