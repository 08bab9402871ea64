/*
 * Runs three network requests and publishes each one's progress and outcome as a ResultWrapper on
 * its own LiveData: listing the services, requesting identity verification and confirming it.
 * Every public method first posts a loading state, then starts a coroutine in viewModelScope that
 * builds an API client from the given URL, awaits the call and posts success. Any throwable from
 * that coroutine goes to a CoroutineExceptionHandler local to the call, which posts a network,
 * parsed server or unknown error. Because each request has its own LiveData, observers of one
 * request never see another's states.
 */
package es.i2a.cronos.viewModel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import es.i2a.cronos.model.Error
import es.i2a.cronos.model.Service
import es.i2a.cronos.model.Verification
import es.i2a.cronos.service.I2AAPIService
import es.i2a.cronos.service.ResultWrapper
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.HttpException

class ServicesViewModel(application: Application) : ViewModel() {

    private val application = application

    /**
     * Private mutable holder with a read-only public view, so only this class can publish results;
     * the same pattern is used for all three requests.
     */
    private val _getServicesLiveData = MutableLiveData<ResultWrapper<Service>>()
    val getServicesLiveData: LiveData<ResultWrapper<Service>> get() = _getServicesLiveData

    private val _postRequestVerificationLiveData = MutableLiveData<ResultWrapper<Verification>>()
    val postRequestVerificationLiveData: LiveData<ResultWrapper<Verification>> get() = _postRequestVerificationLiveData

    private val _postConfirmVerificationLiveData = MutableLiveData<ResultWrapper<Verification>>()
    val postConfirmVerificationLiveData: LiveData<ResultWrapper<Verification>> get() = _postConfirmVerificationLiveData


    /*
     * Obtener los servicios ofrecidos por la entidad
     */
    fun getServices(url: String?) {

        // Posted before the coroutine starts, so observers can show progress at once; postValue
        // may be called from any thread and delivers on the main thread.
        _getServicesLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()

        // Attached to the root launch below; a failure inside the awaited async child propagates
        // up to that root coroutine and ends here instead of crashing the app.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            // Manejo errores coneccion a internet
            if (throwable is IOException) {
                _getServicesLiveData.postValue(ResultWrapper.networkError())
                // Manejo error de I2A
            } else if (throwable is HttpException) {
                try {
                    // A missing response or error body becomes an empty string, for which Gson
                    // returns null, so an error state with a null Error can be posted.
                    val errorBody = throwable.response()?.errorBody()?.string() ?: ""
                    // A body that is not valid JSON throws JsonSyntaxException, which is reported
                    // below as an unknown error.
                    val error = gson.fromJson(errorBody, Error::class.java)
                    _getServicesLiveData.postValue(ResultWrapper.error(error, null))

                } catch (exception: JsonSyntaxException) {
                    // Manejo error desconocido
                    _getServicesLiveData.postValue(ResultWrapper.unknownError())
                }
                // Manejo error desconocido
            } else {
                // Any other throwable, such as a runtime exception raised while making the call,
                // is reported as an unknown error.
                _getServicesLiveData.postValue(ResultWrapper.unknownError())
            }
        }

        viewModelScope.launch (exceptionHandler){
            // async followed at once by await runs the call as a child and suspends until it
            // finishes, so the success value is posted only after the response arrives.
            val result = async {
                // A new client is built from the URL on every call, so each request may target a
                // different base address.
                I2AAPIService(url).i2AAPI.getServices()
            }.await()
            // Reached only when no exception was thrown; repeated calls post to the same LiveData,
            // and if several values are posted before the main thread runs, observers receive only
            // the last one.
            _getServicesLiveData.postValue(ResultWrapper.success(result))
        }
    }

    /*
     * Enviar peticion para verificación de identidad
     */
    fun postRequestVerification(url: String?, menuCode: String?, sessionToken: String?, verification: Verification) {

        _postRequestVerificationLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()

        // Same error mapping as in getServices, but published to the request-verification
        // LiveData.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            // Manejo errores coneccion a internet
            if (throwable is IOException) {
                _postRequestVerificationLiveData.postValue(ResultWrapper.networkError())
                // Manejo error de I2A
            } else if (throwable is HttpException) {
                try {
                    val errorBody = throwable.response()?.errorBody()?.string() ?: ""
                    val error = gson.fromJson(errorBody, Error::class.java)
                    _postRequestVerificationLiveData.postValue(ResultWrapper.error(error, null))

                } catch (exception: JsonSyntaxException) {
                    // Manejo error desconocido
                    _postRequestVerificationLiveData.postValue(ResultWrapper.unknownError())
                }
                // Manejo error desconocido
            } else {
                _postRequestVerificationLiveData.postValue(ResultWrapper.unknownError())
            }
        }

        viewModelScope.launch (exceptionHandler){
            val result = async {
                // Null menu code or session token are sent as empty strings rather than failing
                // before the request.
                I2AAPIService(url).i2AAPI.postRequestVerification(menuCode ?: "", sessionToken ?: "", verification)
            }.await()
            _postRequestVerificationLiveData.postValue(ResultWrapper.success(result))
        }
    }

    /*
     * Enviar peticion confirmar datos de verificación de identidad
     */
    fun postConfirmVerification(url: String?, menu_code: String?, session_token: String?, verification: Verification) {

        _postConfirmVerificationLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()

        // Same error mapping, published to the confirm-verification LiveData.
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            // Manejo errores coneccion a internet
            if (throwable is IOException) {
                _postConfirmVerificationLiveData.postValue(ResultWrapper.networkError())
                // Manejo error de I2A
            } else if (throwable is HttpException) {
                try {
                    val errorBody = throwable.response()?.errorBody()?.string() ?: ""
                    val error = gson.fromJson(errorBody, Error::class.java)
                    _postConfirmVerificationLiveData.postValue(ResultWrapper.error(error, null))

                } catch (exception: JsonSyntaxException) {
                    // Manejo error desconocido
                    _postConfirmVerificationLiveData.postValue(ResultWrapper.unknownError())
                }
                // Manejo error desconocido
            } else {
                _postConfirmVerificationLiveData.postValue(ResultWrapper.unknownError())
            }
        }

        viewModelScope.launch (exceptionHandler){
            val result = async {
                // A null session token is sent as an empty string.
                I2AAPIService(url).i2AAPI.postConfirmVerification(session_token ?: "", verification)
            }.await()
            _postConfirmVerificationLiveData.postValue(ResultWrapper.success(result))
        }
    }
}
