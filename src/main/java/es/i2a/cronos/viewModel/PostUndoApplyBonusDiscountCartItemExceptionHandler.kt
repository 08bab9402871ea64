/*
 * Handles uncaught exceptions from the coroutine that undoes a bonus discount on a cart item. Each
 * outcome is written to the view model's _postUndoApplyBonusTicketDiscountCartItemLiveData. The
 * when block checks IOException before HttpException and sends every other exception to unknown
 * error.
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

class PostUndoApplyBonusDiscountCartItemExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CartsViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> {
                viewModel._postUndoApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.networkError())
            }
            is HttpException -> {
                try {
                    val errorBody = exception.response()?.errorBody()?.string() ?: ""
                    // The parsed Error goes to ResultWrapper.error with null as its second
                    // argument.
                    val error = gson.fromJson(errorBody, Error::class.java)
                    viewModel._postUndoApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.error(error, null))
                } catch (e: JsonSyntaxException) {
                    viewModel._postUndoApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else -> {
                // Any exception that is neither an IOException nor an HttpException is reported
                // here as unknown error.
                viewModel._postUndoApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.unknownError())
            }
        }
    }
}
