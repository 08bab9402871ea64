package es.i2a.cronos.viewModel

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.service.ResultWrapper
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import retrofit2.HttpException

/**
 * Manejador de excepciones para obtener los tickets.
 *
 * @param key Clave del contexto.
 * @param viewModel el [CartsViewModel].
 * @param gson Gson.
 */
class GetCartItemsBonusTicketsExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: CartsViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    /**
     * Manejamos las posibles excepciones que se vayan a producir.
     *
     * @param context Contexto en el que ha de realizarse la acción.
     * @param exception Excepción capturada.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {

        // IOException must be checked before HttpException so connectivity failures are reported
        // as network errors; anything else becomes an unknown error.
        when (exception) {
            is IOException -> viewModel._getCartItemsLiveData.postValue(ResultWrapper.networkError())
            is HttpException -> {
                // Only JSON syntax failures are caught here; other parse failures propagate out of
                // the handler.
                try {
                    // A missing response or error body becomes an empty string, so Gson parses
                    // empty input instead of a null reference.
                    val errorResponse = gson.fromJson(
                        exception.response()?.errorBody()?.string() ?: "",
                        es.i2a.cronos.model.Error::class.java
                    )
                    // Posts to the cart items LiveData shared with the other item handlers, so the
                    // latest failure overwrites earlier results.
                    viewModel._getCartItemsLiveData.postValue(
                        ResultWrapper.error<List<CartItem>>(
                            errorResponse, null
                        )
                    )
                } catch (e: JsonSyntaxException) {
                    // A malformed error body is reported as an unknown error rather than a server
                    // error.
                    viewModel._getCartItemsLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else -> viewModel._getCartItemsLiveData.postValue(ResultWrapper.unknownError())
        }
    }
}
