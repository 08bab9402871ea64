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
 * Manejador de las excepciones producidas al desasociar la cuenta de un sistema externo
 * en el servidor de los servicios de I2A.
 *
 * @param key Clave que recoge el tipo de excepcion.
 * @param viewModel AccountViewModel en el que se tratan los datos.
 * @param gson Instancia de Gson.
 */
class DeleteDisassociateAccountExceptionHandler(key: CoroutineExceptionHandler.Key, private val viewModel: AccountViewModel, private val gson: Gson) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    /**
     * Runs when a coroutine launched with this handler fails; every failure ends in a post to the
     * delete LiveData, so observers always get a result.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Network failures map to networkError, HTTP failures to the server's Error, and anything
        // else to unknownError.
        when (exception) {
            is IOException -> viewModel._deleteDisassociateAccountLiveData.postValue(ResultWrapper.networkError())

            is HttpException -> {
                try {
                    // A missing response or error body becomes an empty string, so parsing always
                    // gets non-null input.
                    val errorBody = exception.response()?.errorBody()?.string() ?: ""
                    // Gson returns null for an empty body, so error() may receive null.
                    val error = gson.fromJson(errorBody, Error::class.java)
                    viewModel._deleteDisassociateAccountLiveData.postValue(ResultWrapper.error(error, null))
                } catch (e: JsonSyntaxException) {
                    // A body that is not valid JSON for Error is reported as unknownError instead
                    // of escaping the handler.
                    viewModel._deleteDisassociateAccountLiveData.postValue(ResultWrapper.unknownError())
                }
            }

            else -> viewModel._deleteDisassociateAccountLiveData.postValue(ResultWrapper.unknownError())
        }
    }
}
