/*
 * Fetches reservation types from a remote API and publishes each request's progress and outcome
 * through LiveData for observers. Each public method posts a loading state, builds a service for
 * the given url, runs the call in viewModelScope, and posts either success with the response or
 * one of three failure states from a CoroutineExceptionHandler. Both list overloads share one
 * LiveData pair, so whichever request finishes last decides what observers see. The single-type
 * fetch has its own pair, and outside code only reads the public LiveData.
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
import es.i2a.cronos.model.ReservationType
import es.i2a.cronos.service.I2AAPIService
import es.i2a.cronos.service.ResultWrapper
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.HttpException

class ReservationsViewModel(
    private val application: Application
) : ViewModel() {

    /**
     * Backing state for both getReservationTypes overloads. postValue lets background completions
     * write it, and if several posts arrive before the main thread runs, observers get only the
     * last.
     */
    private val _getReservationTypesLiveData =
        MutableLiveData<ResultWrapper<List<ReservationType>?>>()

    val getReservationTypesLiveData: LiveData<ResultWrapper<List<ReservationType>?>> =
        _getReservationTypesLiveData

    /**
     * Written only by getReservationType, so list requests never overwrite it.
     */
    private val _getReservationTypeLiveData =
        MutableLiveData<ResultWrapper<ReservationType?>>()

    val getReservationTypeLiveData: LiveData<ResultWrapper<ReservationType?>> =
        _getReservationTypeLiveData

    /**
     * Fetches the list without an activity code. A null session token is sent as an empty string.
     */
    fun getReservationTypes(
        url: String?,
        facility_code: String,
        menu_code: String,
        session_token: String?
    ) {

        // Posted before the launch, so observers see loading before any result or error can
        // arrive.
        _getReservationTypesLiveData.postValue(ResultWrapper.loading(data = null))

        val gson = GsonBuilder().create()

        // Also catches failures from the async child, because its exception cancels the launch and
        // reaches this root handler. A cancellation from viewModelScope being cleared does not
        // reach it, so nothing is posted then.
        val handler = CoroutineExceptionHandler { _, t: Throwable ->
            when (t) {
                is IOException -> {
                    // Transport failures such as a lost connection are reported without reading
                    // any body.
                    _getReservationTypesLiveData.postValue(ResultWrapper.networkError())
                }
                is HttpException -> {
                    // Only a body that is empty or that Gson cannot parse as JSON falls through to
                    // unknownError. A parsed body is posted as a server error with no data.
                    try {
                        // A missing body becomes "", for which Gson returns null. The elvis turns
                        // that null into a JsonSyntaxException so it ends in the catch below.
                        val errorObject: Error =
                            gson.fromJson(t.response()?.errorBody()?.string() ?: "", Error::class.java)
                                ?: throw JsonSyntaxException("Empty error body")
                        _getReservationTypesLiveData.postValue(
                            ResultWrapper.error(
                                errorObject,
                                null
                            )
                        )
                    } catch (e: JsonSyntaxException) {
                        _getReservationTypesLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> {
                    // Any other Throwable, including one thrown while building the service or
                    // converting the response, is reported as unknownError.
                    _getReservationTypesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }

        // The handler must sit on this root coroutine of viewModelScope, because a
        // CoroutineExceptionHandler installed on the async child would be ignored.
        viewModelScope.launch(handler) {

            // async followed at once by await runs the call in sequence. Its exception is rethrown
            // by await and also propagates to the parent launch.
            val deferredReservationTypes = async {
                I2AAPIService(url).i2AAPI.getReservationTypes(
                    facility_code,
                    menu_code,
                    session_token = session_token ?: ""
                )
            }

            // Reached only when the call returns normally. The result may be null, as the LiveData
            // type allows.
            val reservationTypes = deferredReservationTypes.await()
            _getReservationTypesLiveData.postValue(
                ResultWrapper.success(
                    reservationTypes
                )
            )
        }

    }

    /**
     * Same flow as the overload above, but it also sends an activity code, or an empty string when
     * that is null. It posts to the same LiveData, so the state alone cannot show which overload
     * produced it.
     */
    fun getReservationTypes(
        url: String?,
        facility_code: String,
        menu_code: String,
        activity_code: String?,
        session_token: String?
    ) {

        _getReservationTypesLiveData.postValue(ResultWrapper.loading(data = null))

        val gson = GsonBuilder().create()

        val handler = CoroutineExceptionHandler { _, t: Throwable ->
            when (t) {
                is IOException -> {
                    _getReservationTypesLiveData.postValue(ResultWrapper.networkError())
                }
                is HttpException -> {
                    try {
                        val errorObject: Error =
                            gson.fromJson(t.response()?.errorBody()?.string() ?: "", Error::class.java)
                                ?: throw JsonSyntaxException("Empty error body")
                        _getReservationTypesLiveData.postValue(
                            ResultWrapper.error(
                                errorObject,
                                null
                            )
                        )
                    } catch (e: JsonSyntaxException) {
                        _getReservationTypesLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> {
                    _getReservationTypesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }

        viewModelScope.launch(handler) {

            val deferredReservationTypes = async {
                I2AAPIService(url).i2AAPI.getReservationTypes(
                    facility_code,
                    menu_code,
                    activity_code ?: "",
                    session_token ?: ""
                )
            }

            val reservationTypes = deferredReservationTypes.await()
            _getReservationTypesLiveData.postValue(
                ResultWrapper.success(
                    reservationTypes
                )
            )
        }
    }

    /**
     * Fetches one reservation type for a code and a date within a facility and menu. A null
     * session token is sent as an empty string.
     */
    fun getReservationType(
        url: String?,
        reservation_type_code: String,
        date: String,
        facility_code: String,
        menu_code: String,
        session_token: String?
    ) {

        // Clears any earlier single-type result to loading, with no data, before the request
        // starts.
        _getReservationTypeLiveData.postValue(ResultWrapper.loading(data = null))

        val gson = GsonBuilder().create()

        val handler = CoroutineExceptionHandler { _, t: Throwable ->
            when (t) {
                is IOException -> {
                    _getReservationTypeLiveData.postValue(ResultWrapper.networkError())
                }
                is HttpException -> {
                    try {
                        val errorObject: Error =
                            gson.fromJson(t.response()?.errorBody()?.string() ?: "", Error::class.java)
                                ?: throw JsonSyntaxException("Empty error body")
                        _getReservationTypeLiveData.postValue(
                            ResultWrapper.error(
                                errorObject,
                                null
                            )
                        )
                    } catch (e: JsonSyntaxException) {
                        _getReservationTypeLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> {
                    _getReservationTypeLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }

        viewModelScope.launch(handler) {

            val deferredReservationType = async {
                // A new service is built for each call from url, so every request goes to whatever
                // base url the caller passes in.
                I2AAPIService(url).i2AAPI.getReservationType(
                    reservation_type_code,
                    date,
                    facility_code,
                    menu_code,
                    session_token = session_token ?: ""
                )
            }

            // Any failure, whether from building the service or from the request itself, skips
            // this line and goes to the handler, so success is never posted after an error.
            val reservationType = deferredReservationType.await()
            _getReservationTypeLiveData.postValue(
                ResultWrapper.success(
                    reservationType
                )
            )
        }
    }

}
