/*
 * Fetches enclosure lists, a single session and a single zone from a remote API, and gives each
 * outcome to observers as a ResultWrapper through read-only LiveData. Every public method follows
 * the same path. It posts a loading state, then builds a CoroutineExceptionHandler that turns
 * failures into networkError, error or unknownError. It then launches a coroutine in
 * viewModelScope that awaits one async API call and posts success with the returned data. The four
 * enclosure methods all write to one LiveData, while session and zone each have their own.
 */
package es.i2a.cronos.viewModel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import es.i2a.cronos.model.Enclosure
import es.i2a.cronos.model.Error
import es.i2a.cronos.model.Session
import es.i2a.cronos.model.Zone
import es.i2a.cronos.service.I2AAPIService
import es.i2a.cronos.service.ResultWrapper
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.HttpException

class EnclosuresViewModel(
    private val application: Application
) : ViewModel() {

    /**
     * Shared by all four enclosure methods. When calls overlap, observers see whatever was posted
     * last and cannot tell which of the four requests produced it.
     */
    private val _getEnclosuresLiveData = MutableLiveData<ResultWrapper<List<Enclosure>>>()
    val getEnclosuresLiveData: LiveData<ResultWrapper<List<Enclosure>>> get() = _getEnclosuresLiveData

    private val _getSessionLiveData = MutableLiveData<ResultWrapper<Session>>()
    val getSessionLiveData: LiveData<ResultWrapper<Session>> get() = _getSessionLiveData

    private val _getZoneLiveData = MutableLiveData<ResultWrapper<Zone>>()
    val getZoneLiveData: LiveData<ResultWrapper<Zone>> get() = _getZoneLiveData

    fun getEnclosures(
        url: String?,
        facility_code: String,
        menu_code: String,
        date: String,
        session_token: String?,
    ) {
        // postValue may be called from any thread and hands the value to the main thread. If the
        // result is posted before that hand-off runs, LiveData keeps only the newer value, so
        // observers never see this loading state.
        _getEnclosuresLiveData.postValue(ResultWrapper.loading(null))
        // Gson is used only inside the handler below, to read an HTTP error body into Error.
        val gson = GsonBuilder().create()
        // Attached to the parent launch below. When the async child throws, the failure cancels
        // the parent and reaches this handler, which maps IOException to networkError,
        // HttpException to a parsed error and anything else to unknownError. Cancellation from
        // viewModelScope is not delivered to a CoroutineExceptionHandler, so a cleared ViewModel
        // posts nothing.
        val exceptionHandlerGetEnclosures =
            CoroutineExceptionHandler { coroutineContext, throwable ->
                if (throwable is IOException) {
                    // Connection and read failures surface from Retrofit as IOException, so they
                    // become networkError without any body parsing.
                    _getEnclosuresLiveData.postValue(ResultWrapper.networkError())
                } else if (throwable is HttpException) {
                    try {
                        val response = throwable.response()
                        // When there is no response or no error body, an empty string is parsed
                        // instead, so reaching the body does not throw on null.
                        val json = response?.errorBody()?.string() ?: ""
                        // Malformed JSON makes Gson throw JsonSyntaxException, which is caught
                        // below and reported as unknownError rather than escaping the handler.
                        val error = gson.fromJson(json, Error::class.java)
                        // Posts the parsed Error alongside null data.
                        _getEnclosuresLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (e: JsonSyntaxException) {
                        _getEnclosuresLiveData.postValue(ResultWrapper.unknownError())
                    }
                } else {
                    // Any failure that is neither an I/O nor an HTTP failure ends up here with no
                    // detail kept.
                    _getEnclosuresLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        // The launch is tied to viewModelScope, so clearing the ViewModel cancels the request in
        // flight.
        viewModelScope.launch(exceptionHandlerGetEnclosures) {
            //1.Consultar la API en una coroutina
            val enclosures = async {
                // A fresh service is built from url on every call, and nothing is cached between
                // requests.
                val i2AAPIService = I2AAPIService(url).getI2AAPI()
                // A null session_token is sent as an empty string, passed by name after the three
                // positional values.
                i2AAPIService.getEnclosures(
                    facility_code,
                    menu_code,
                    date,
                    session_token = session_token ?: ""
                )
            }
            //2.Esperar el resultado
            val enclosuresResult = enclosures.await()
            //3.Emitir el resultado hacia las capas interesadas
            _getEnclosuresLiveData.postValue(ResultWrapper.success(enclosuresResult))
        }

    }

    /**
     * Identical to the first getEnclosures except for the API method called. The result lands in
     * the same LiveData, so a caller that mixes both must track which request it made last.
     */
    fun getEnclosuresAvailable(
        url: String?,
        facility_code: String,
        menu_code: String,
        date: String,
        session_token: String?,
    ) {
        _getEnclosuresLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val exceptionHandlerGetEnclosures =
            CoroutineExceptionHandler { coroutineContext, throwable ->
                if (throwable is IOException) {
                    _getEnclosuresLiveData.postValue(ResultWrapper.networkError())
                } else if (throwable is HttpException) {
                    try {
                        val response = throwable.response()
                        val json = response?.errorBody()?.string() ?: ""
                        val error = gson.fromJson(json, Error::class.java)
                        _getEnclosuresLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (e: JsonSyntaxException) {
                        _getEnclosuresLiveData.postValue(ResultWrapper.unknownError())
                    }
                } else {
                    _getEnclosuresLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        viewModelScope.launch(exceptionHandlerGetEnclosures) {
            //1.Consultar la API en una coroutina
            val enclosures = async {
                val i2AAPIService = I2AAPIService(url).getI2AAPI()
                // Sends the same three positional values and the same null-defaulted token as the
                // plain enclosure request, only to a different API method.
                i2AAPIService.getEnclosuresAvailable(
                    facility_code,
                    menu_code,
                    date,
                    session_token = session_token ?: ""
                )
            }
            //2.Esperar el resultado
            val enclosuresResult = enclosures.await()
            //3.Emitir el resultado hacia las capas interesadas
            _getEnclosuresLiveData.postValue(ResultWrapper.success(enclosuresResult))
        }

    }

    //Con actividad
    fun getEnclosures(
        url: String?,
        facility_code: String,
        menu_code: String,
        activity_code: String?,
        date: String,
        session_token: String?,
    ) {
        // Overload that also sends activity_code. A null activity_code is replaced by an empty
        // string before the request, and all outcomes still go to the shared enclosure LiveData.
        _getEnclosuresLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val exceptionHandlerGetEnclosures =
            CoroutineExceptionHandler { coroutineContext, throwable ->
                if (throwable is IOException) {
                    _getEnclosuresLiveData.postValue(ResultWrapper.networkError())
                } else if (throwable is HttpException) {
                    try {
                        val response = throwable.response()
                        val json = response?.errorBody()?.string() ?: ""
                        val error = gson.fromJson(json, Error::class.java)
                        _getEnclosuresLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (e: JsonSyntaxException) {
                        _getEnclosuresLiveData.postValue(ResultWrapper.unknownError())
                    }
                } else {
                    _getEnclosuresLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        viewModelScope.launch(exceptionHandlerGetEnclosures) {
            //1.Consultar la API en una coroutina
            val enclosures = async {
                val i2AAPIService = I2AAPIService(url).getI2AAPI()
                i2AAPIService.getEnclosures(
                    facility_code,
                    menu_code,
                    activity_code ?: "",
                    date,
                    session_token = session_token ?: ""
                )
            }
            //2.Esperar el resultado
            val enclosuresResult = enclosures.await()
            //3.Emitir el resultado hacia las capas interesadas
            _getEnclosuresLiveData.postValue(ResultWrapper.success(enclosuresResult))
        }

    }

    //Con actividad
    fun getEnclosuresAvailable(
        url: String?,
        facility_code: String,
        menu_code: String,
        activity_code: String?,
        date: String,
        session_token: String?,
    ) {
        // Activity overload of getEnclosuresAvailable, with the same null-to-empty handling of
        // activity_code and the same shared LiveData.
        _getEnclosuresLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val exceptionHandlerGetEnclosures =
            CoroutineExceptionHandler { coroutineContext, throwable ->
                if (throwable is IOException) {
                    _getEnclosuresLiveData.postValue(ResultWrapper.networkError())
                } else if (throwable is HttpException) {
                    try {
                        val response = throwable.response()
                        val json = response?.errorBody()?.string() ?: ""
                        val error = gson.fromJson(json, Error::class.java)
                        _getEnclosuresLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (e: JsonSyntaxException) {
                        _getEnclosuresLiveData.postValue(ResultWrapper.unknownError())
                    }
                } else {
                    _getEnclosuresLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        viewModelScope.launch(exceptionHandlerGetEnclosures) {
            //1.Consultar la API en una coroutina
            val enclosures = async {
                val i2AAPIService = I2AAPIService(url).getI2AAPI()
                i2AAPIService.getEnclosuresAvailable(
                    facility_code,
                    menu_code,
                    activity_code ?: "",
                    date,
                    session_token = session_token ?: ""
                )
            }
            //2.Esperar el resultado
            val enclosuresResult = enclosures.await()
            //3.Emitir el resultado hacia las capas interesadas
            _getEnclosuresLiveData.postValue(ResultWrapper.success(enclosuresResult))
        }

    }

    //Sesión
    fun getSession(
        url: String?,
        session_code: String,
        facility_code: String,
        menu_code: String,
        session_token: String?
    ) {
        // Session results go to their own LiveData, so a session request never overwrites an
        // enclosure list, and failures follow the same mapping as above.
        _getSessionLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val exceptionHandlerGetSession =
            CoroutineExceptionHandler { coroutineContext, throwable ->
                if (throwable is IOException) {
                    _getSessionLiveData.postValue(ResultWrapper.networkError())
                } else if (throwable is HttpException) {
                    try {
                        val response = throwable.response()
                        val json = response?.errorBody()?.string() ?: ""
                        val error = gson.fromJson(json, Error::class.java)
                        _getSessionLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (e: JsonSyntaxException) {
                        _getSessionLiveData.postValue(ResultWrapper.unknownError())
                    }
                } else {
                    _getSessionLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        viewModelScope.launch(exceptionHandlerGetSession) {
            //1.Consultar la API en una coroutina
            val session = async {
                val i2AAPIService = I2AAPIService(url).getI2AAPI()
                // Unlike the enclosure calls, session_token is passed here by position as the
                // fourth argument, so the order must match the API method's parameter list.
                i2AAPIService.getSession(
                    session_code,
                    facility_code,
                    menu_code,
                    session_token ?: ""
                )
            }
            //2.Esperar el resultado
            val session_result = session.await()
            //3.Emitir el resultado hacia las capas interesadas
            _getSessionLiveData.postValue(ResultWrapper.success(session_result))
        }

    }

    //Zona
    fun getZone(
        url: String?,
        zone_code: String,
        session_code: String,
        facility_code: String,
        menu_code: String,
        session_token: String?,
    ) {
        // Zone results go to their own LiveData. The handler below posts every outcome to
        // _getZoneLiveData only.
        _getZoneLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val exceptionHandlerGetSession =
            CoroutineExceptionHandler { coroutineContext, throwable ->
                if (throwable is IOException) {
                    _getZoneLiveData.postValue(ResultWrapper.networkError())
                } else if (throwable is HttpException) {
                    try {
                        val response = throwable.response()
                        val json = response?.errorBody()?.string() ?: ""
                        val error = gson.fromJson(json, Error::class.java)
                        _getZoneLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (e: JsonSyntaxException) {
                        _getZoneLiveData.postValue(ResultWrapper.unknownError())
                    }
                } else {
                    _getZoneLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        viewModelScope.launch(exceptionHandlerGetSession) {
            //1.Consultar la API en una coroutina
            val zone = async {
                val i2AAPIService = I2AAPIService(url).getI2AAPI()
                // Passes zone_code and session_code first, with session_token last by position and
                // null mapped to an empty string.
                i2AAPIService.getZone(
                    zone_code,
                    session_code,
                    facility_code,
                    menu_code,
                    session_token ?: ""
                )
            }
            //2.Esperar el resultado
            val zone_result = zone.await()
            //3.Emitir el resultado hacia las capas interesadas
            _getZoneLiveData.postValue(ResultWrapper.success(zone_result))
        }

    }

}
