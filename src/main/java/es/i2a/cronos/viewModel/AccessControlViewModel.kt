package es.i2a.cronos.viewModel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import es.i2a.cronos.model.Capacity
import es.i2a.cronos.model.Card
import es.i2a.cronos.model.Error
import es.i2a.cronos.model.LoggedAccess
import es.i2a.cronos.service.I2AAPIService
import es.i2a.cronos.service.ResultWrapper
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Access Control ViewModel class.
 *
 * It publishes access control related information (@see [getCapacitiesLiveData], [getCardsLiveData], [getAccessControlLoggedAccessesLiveData]).
 *
 */
class AccessControlViewModel(private val application: Application) : ViewModel() {

    /**
     * The mutable holder is internal so code in this module can post states; outside code observes
     * only the read-only view below.
     */
    internal val _getCapacitiesLiveData = MutableLiveData<ResultWrapper<List<Capacity>>>()
    val getCapacitiesLiveData: LiveData<ResultWrapper<List<Capacity>>> = _getCapacitiesLiveData

    internal val _getCardsLiveData = MutableLiveData<ResultWrapper<List<Card>>>()
    val getCardsLiveData: LiveData<ResultWrapper<List<Card>>> = _getCardsLiveData

    internal val _getAccessControlLoggedAccessesLiveData = MutableLiveData<ResultWrapper<List<LoggedAccess>>>()
    val getAccessControlLoggedAccessesLiveData: LiveData<ResultWrapper<List<LoggedAccess>>> = _getAccessControlLoggedAccessesLiveData

    /**
     * Obtain a list of the available facility capacities in the specified facility.
     *
     * @param url the API endpoint URL.
     * @param facility_code filter by facility.
     * @param menu_code the code of the menu entry to query.
     * @param session_token authorization session token.
     **/
    fun getCapacities(
        url: String?,
        facility_code: String,
        menu_code: String,
        session_token: String?
    ) {
        // Loading is posted before the request starts, so observers always see loading followed by
        // exactly one success or error state.
        _getCapacitiesLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        // Failures inside the async child propagate to this launch and end here; the child is not
        // a root coroutine, so its exception is not held back for await().
        val handler = CoroutineExceptionHandler { _, exception ->
            if (exception is IOException) {
                // IOException covers connection and timeout failures, checked before HttpException
                // so transport problems are reported apart from server replies.
                _getCapacitiesLiveData.postValue(ResultWrapper.networkError())
            } else {
                if (exception is HttpException) {
                    try {
                        // A missing response or body becomes an empty string; Gson then returns
                        // null rather than throwing, so error() may receive a null Error.
                        val jsonString = exception.response()?.errorBody()?.string().orEmpty()
                        val error = gson.fromJson(jsonString, Error::class.java)
                        _getCapacitiesLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (jsonError: JsonSyntaxException) {
                        _getCapacitiesLiveData.postValue(ResultWrapper.unknownError())
                    }
                } else {
                    _getCapacitiesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
        // viewModelScope cancels the request when the ViewModel is cleared, so no result is posted
        // after that.
        viewModelScope.launch(handler) {
            val response = async {
                // A new service is built per call from the given url, so each request may target a
                // different endpoint.
                I2AAPIService(url).i2AAPI.getCapacities(
                    facility_code = facility_code,
                    menu_code = menu_code,
                    session_token = session_token.orEmpty(),
                )
            }
            // postValue is used because the handler and coroutine may not run on the main thread;
            // rapid successive posts can coalesce so observers see only the last.
            _getCapacitiesLiveData.postValue(ResultWrapper.success(response.await()))
        }
    }

    /** Obtain a list of cards. The first non-null filter among entry ticket number,
     * reservation code and event reservation number is used; otherwise cards are queried by menu code.
     *
     * @param url the API endpoint URL.
     * @param menu_code the code of the menu entry to query.
     * @param entry_ticket_number filter by entry ticket number.
     * @param reservation_code filter by reservation code.
     * @param event_reservation_number filter by event reservation number.
     * @param session_token authorization session token.
     **/
    fun getCards(
        url: String?,
        menu_code: String?,
        entry_ticket_number: String?,
        reservation_code: String?,
        event_reservation_number: String?,
        session_token: String?
    ) {
        _getCardsLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val handler = CoroutineExceptionHandler { _, exception ->
            if (exception is IOException) {
                _getCardsLiveData.postValue(ResultWrapper.networkError())
            } else {
                if (exception is HttpException) {
                    try {
                        val jsonString = exception.response()?.errorBody()?.string().orEmpty()
                        val error = gson.fromJson(jsonString, Error::class.java)
                        _getCardsLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (jsonError: JsonSyntaxException) {
                        _getCardsLiveData.postValue(ResultWrapper.unknownError())
                    }
                } else {
                    _getCardsLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
        viewModelScope.launch(handler) {
            val response = async {
                // This client parses dates with six fractional-second digits and a numeric zone
                // offset, unlike the default client used by the other two calls.
                val i2aAPI = I2AAPIService(url, dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ").i2AAPI
                // Order sets priority: when several filters are non-null, only the first in this
                // chain is sent and the rest are ignored.
                if (entry_ticket_number != null) {
                    i2aAPI.getCardsByEntryTicketNumber(entry_ticket_number, session_token.orEmpty())
                } else if (reservation_code != null) {
                    i2aAPI.getCardsByReservationCode(reservation_code, session_token.orEmpty())
                } else if (event_reservation_number != null) {
                    i2aAPI.getCardsByEventReservationNumber(event_reservation_number, session_token.orEmpty())
                } else {
                    // Reached only when all three filters are null; a null menu code is sent as an
                    // empty string.
                    i2aAPI.getCards(menu_code.orEmpty(), session_token.orEmpty())
                }
            }
            _getCardsLiveData.postValue(ResultWrapper.success(response.await()))
        }
    }

    /** Obtain a list of logged accesses for the specified menu code.
     *
     * @param url the API endpoint URL.
     * @param menu_code the code of the menu entry to query.
     * @param session_token authorization session token.
     **/
    fun getAccessControlLoggedAccesses(url: String?, menu_code: String, session_token: String?) {
        _getAccessControlLoggedAccessesLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val handler = CoroutineExceptionHandler { _, exception ->
            if (exception is IOException) {
                _getAccessControlLoggedAccessesLiveData.postValue(ResultWrapper.networkError())
            } else {
                if (exception is HttpException) {
                    try {
                        val jsonString = exception.response()?.errorBody()?.string().orEmpty()
                        val error = gson.fromJson(jsonString, Error::class.java)
                        _getAccessControlLoggedAccessesLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (jsonError: JsonSyntaxException) {
                        _getAccessControlLoggedAccessesLiveData.postValue(ResultWrapper.unknownError())
                    }
                } else {
                    _getAccessControlLoggedAccessesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
        // Error handling matches getCapacities: network, parsed server error, or unknown error.
        viewModelScope.launch(handler) {
            val response = async {
                val i2aAPI = I2AAPIService(url).i2AAPI
                i2aAPI.getAccessControlLoggedAccesses(menu_code, session_token.orEmpty())
            }
            _getAccessControlLoggedAccessesLiveData.postValue(ResultWrapper.success(response.await()))
        }
    }
}
