/*
 * Reports failures of the whole-cart refund coroutine on the refund LiveData of CartsViewModel,
 * classifying them as network, server or unknown error. Only a JsonSyntaxException from parsing
 * the HTTP error body is caught here, and it becomes unknown error.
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

class PostRefundCartExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CartsViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> {
                // LiveData's postValue hands the value to the main thread, so this works from any
                // thread; if several values are posted before delivery, only the last one reaches
                // observers.
                viewModel._postRefundCartLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    val errorBody = exception.response()?.errorBody()?.string() ?: ""
                    val error = gson.fromJson(errorBody, Error::class.java)
                    viewModel._postRefundCartLiveData.postValue(ResultWrapper.error(error, null))
                } catch (e: JsonSyntaxException) {
                    viewModel._postRefundCartLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else -> {
                viewModel._postRefundCartLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
