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
 * Manejador de las excepciones producidas en la búsqueda de credenciales
 * en el servidor de los servicios de I2A.
 *
 * @param key Clave que recoge el tipo de excepcion.
 * @param viewModel AccountViewModel en el que se tratan los datos.
 * @param gson Instancia de Gson.
 */
class GetCredentialExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val viewModel: AccountViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    /**
     * Runs when a coroutine launched with this handler fails; every failure ends in a post to the
     * credential LiveData, so observers always get a result.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> viewModel._getCredentialLiveData.postValue(ResultWrapper.networkError())

            is HttpException -> {
                try {
                    // A missing response or error body becomes an empty string, so parsing always
                    // gets non-null input.
                    val errorBody = exception.response()?.errorBody()?.string() ?: ""
                    // Gson returns null for an empty body, so error() may receive null.
                    val error = gson.fromJson(errorBody, Error::class.java)
                    viewModel._getCredentialLiveData.postValue(ResultWrapper.error(error, null))
                } catch (e: JsonSyntaxException) {
                    // A body that is not valid JSON for Error is reported as unknownError.
                    viewModel._getCredentialLiveData.postValue(ResultWrapper.unknownError())
                }
            }

            else -> viewModel._getCredentialLiveData.postValue(ResultWrapper.unknownError())
        }
    }
}
