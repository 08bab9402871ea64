/*
 * Sends a cart to one of six lock endpoints and reports each request's state through its own
 * LiveData stream. Every public method follows the same path. It first posts a loading state, then
 * builds a Gson instance and a coroutine exception handler, and then launches the API call in
 * viewModelScope. The reply becomes a success state, and any failure is turned by the handler into
 * a network, server or unknown error state. The six operations share no state with each other, and
 * each stream is written only by its matching method.
 */
package es.i2a.cronos.viewModel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import es.i2a.cronos.model.Cart
import es.i2a.cronos.service.I2AAPIService
import es.i2a.cronos.service.ResultWrapper
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.HttpException

class LockViewModel(private val application: Application): ViewModel() {

    /**
     * Private mutable source for the wallet-recharge result; only this class posts to it, and
     * observers see it through the read-only LiveData below.
     */
    private val _postCartLockWalletRechargeLiveData = MutableLiveData<ResultWrapper<Cart>>()
    val postCartLockWalletRechargeLiveData: LiveData<ResultWrapper<Cart>> = _postCartLockWalletRechargeLiveData

    /**
     * Runs one wallet-recharge lock request. The outcome reaches observers only through
     * postCartLockWalletRechargeLiveData: loading first, then either success with the returned
     * Cart or one of the error states.
     */
    fun postCartLockWalletRecharge(url: String?, facility_code: String, menu_code: String, session_token: String?, cart: Cart) {
        // postValue can be called from any thread. If success is posted before the main thread has
        // dispatched this loading value, LiveData delivers only the latest one.
        _postCartLockWalletRechargeLiveData.postValue(ResultWrapper.loading(null))

        // A new Gson instance per call; it is used only to parse an HTTP error body inside the
        // handler.
        val gson = GsonBuilder().create()
        // init exception handler
        val coroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            // Receives any exception that escapes the launched coroutine, including one rethrown
            // from the async child at await. Coroutine cancellation, for example when the
            // ViewModel is cleared, does not reach this handler.
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                when (exception) {
                    is IOException -> {
                        // IOException covers I/O failures during the request, which are reported
                        // without any error details.
                        _postCartLockWalletRechargeLiveData.postValue(ResultWrapper.networkError())
                    }
                    is HttpException -> {
                        try {
                            // An HttpException with no response or no error body gives empty text
                            // here. The body can be read only once, so it is read just this one
                            // time.
                            val errorBody = exception.response()?.errorBody()?.string() ?: ""
                            // The server's error JSON is mapped onto the app's Error model and
                            // passed as the error payload.
                            val error = gson.fromJson(errorBody, es.i2a.cronos.model.Error::class.java)
                            _postCartLockWalletRechargeLiveData.postValue(ResultWrapper.error(error, null))
                        } catch (e: JsonSyntaxException) {
                            // Error bodies that are not valid JSON are reported as unknown errors
                            // instead of escaping the handler.
                            _postCartLockWalletRechargeLiveData.postValue(ResultWrapper.unknownError())
                        }
                    }
                    else -> _postCartLockWalletRechargeLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }


        // The handler has to sit on this root launch in viewModelScope; a handler on the inner
        // async would be ignored. The scope cancels the request when the ViewModel is cleared, and
        // calling again starts a second request without cancelling the first.
        viewModelScope.launch(coroutineExceptionHandler) {
            // A new I2AAPIService is built from url on every call. Awaiting async straight away
            // behaves like a direct call, and a failure is rethrown here and then handed to the
            // handler.
            val response = async { I2AAPIService(url).i2AAPI.postCartLockWalletRecharge(
                facility_code,
                menu_code,
                session_token ?: "",
                cart
            ) }.await()
            // Reached only if the API call returned without throwing.
            _postCartLockWalletRechargeLiveData.postValue(ResultWrapper.success(response))
        }
    }

    /**
     * Holds the state of the entry-ticket lock request, separate from the other operations.
     */
    private val _postCartLockEntryTicketLiveData = MutableLiveData<ResultWrapper<Cart>>()
    val postCartLockEntryTicketLiveData: LiveData<ResultWrapper<Cart>> = _postCartLockEntryTicketLiveData

    /**
     * Same flow as postCartLockWalletRecharge, but it targets the entry-ticket endpoint and posts
     * to postCartLockEntryTicketLiveData.
     */
    fun postCartLockEntryTicket(
        url: String?,
        facility_code: String,
        menu_code: String,
        session_token: String?,
        cart: Cart
    ) {
        // Observers see loading before the request is launched.
        _postCartLockEntryTicketLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        // init exception handler
        val coroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                when (exception) {
                    is IOException -> {
                        _postCartLockEntryTicketLiveData.postValue(ResultWrapper.networkError())
                    }
                    is HttpException -> {
                        try {
                            // No response or no error body gives empty text instead of a null
                            // dereference.
                            val errorBody = exception.response()?.errorBody()?.string() ?: ""
                            val error = gson.fromJson(errorBody, es.i2a.cronos.model.Error::class.java)
                            _postCartLockEntryTicketLiveData.postValue(ResultWrapper.error(error, null))
                        } catch (e: JsonSyntaxException) {
                            // Malformed error JSON falls back to unknownError.
                            _postCartLockEntryTicketLiveData.postValue(ResultWrapper.unknownError())
                        }
                    }
                    else -> _postCartLockEntryTicketLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }


        // Launched with the handler so that failures become states on this stream instead of
        // crashing.
        viewModelScope.launch(coroutineExceptionHandler) {
            // A null session_token is sent as an empty string, because the API parameter takes
            // non-null text.
            val response = async { I2AAPIService(url).i2AAPI.postCartLockEntryTicket(
                facility_code,
                menu_code,
                session_token ?: "",
                cart
            ) }.await()
            _postCartLockEntryTicketLiveData.postValue(ResultWrapper.success(response))
        }
    }

    /**
     * State stream for the bonus-ticket lock; it starts with no value until
     * postCartLockBonusTicket is first called.
     */
    private val _postCartLockBonusTicketLiveData = MutableLiveData<ResultWrapper<Cart>>()
    val postCartLockBonusTicketLiveData: LiveData<ResultWrapper<Cart>> = _postCartLockBonusTicketLiveData

    /**
     * Locks a bonus-ticket cart using the same loading, success and error sequence as the other
     * methods.
     */
    fun postCartLockBonusTicket(
        url: String?,
        facility_code: String,
        menu_code: String,
        session_token: String?,
        cart: Cart
    ) {
        _postCartLockBonusTicketLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        // init exception handler
        val coroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                when (exception) {
                    is IOException -> {
                        _postCartLockBonusTicketLiveData.postValue(ResultWrapper.networkError())
                    }
                    is HttpException -> {
                        try {
                            // The error body is consumed here and cannot be read again later.
                            val errorBody = exception.response()?.errorBody()?.string() ?: ""
                            val error = gson.fromJson(errorBody, es.i2a.cronos.model.Error::class.java)
                            _postCartLockBonusTicketLiveData.postValue(ResultWrapper.error(error, null))
                        } catch (e: JsonSyntaxException) {
                            _postCartLockBonusTicketLiveData.postValue(ResultWrapper.unknownError())
                        }
                    }
                    else -> _postCartLockBonusTicketLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }


        // Runs in viewModelScope, so it stops without posting anything if the ViewModel is cleared
        // first.
        viewModelScope.launch(coroutineExceptionHandler) {
            val response = async { I2AAPIService(url).i2AAPI.postCartLockBonusTicket(
                facility_code,
                menu_code,
                session_token ?: "",
                cart
            ) }.await()
            // Posts the Cart returned by the bonus-ticket endpoint.
            _postCartLockBonusTicketLiveData.postValue(ResultWrapper.success(response))
        }
    }

    /**
     * State stream for the season-ticket lock.
     */
    private val _postCartLockSeasonTicketLiveData = MutableLiveData<ResultWrapper<Cart>>()
    val postCartLockSeasonTicketLiveData: LiveData<ResultWrapper<Cart>> = _postCartLockSeasonTicketLiveData

    /**
     * Locks a season-ticket cart. Each call posts loading, then exactly one success or error
     * value, unless the scope is cancelled first.
     */
    fun postCartLockSeasonTicket(
        url: String?,
        facility_code: String,
        menu_code: String,
        session_token: String?,
        cart: Cart
    ) {
        _postCartLockSeasonTicketLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        // init exception handler
        val coroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                when (exception) {
                    is IOException -> {
                        _postCartLockSeasonTicketLiveData.postValue(ResultWrapper.networkError())
                    }
                    is HttpException -> {
                        try {
                            // Empty text replaces a missing response or body.
                            val errorBody = exception.response()?.errorBody()?.string() ?: ""
                            val error = gson.fromJson(errorBody, es.i2a.cronos.model.Error::class.java)
                            _postCartLockSeasonTicketLiveData.postValue(ResultWrapper.error(error, null))
                        } catch (e: JsonSyntaxException) {
                            _postCartLockSeasonTicketLiveData.postValue(ResultWrapper.unknownError())
                        }
                    }
                    else -> _postCartLockSeasonTicketLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }


        // Each call creates its own coroutine, so results from overlapping calls arrive in the
        // order the requests finish.
        viewModelScope.launch(coroutineExceptionHandler) {
            val response = async { I2AAPIService(url).i2AAPI.postCartLockSeasonTicket(
                facility_code,
                menu_code,
                session_token ?: "",
                cart
            ) }.await()
            _postCartLockSeasonTicketLiveData.postValue(ResultWrapper.success(response))
        }
    }

    /**
     * State stream for the reservation lock.
     */
    private val _postCartLockReservationLiveData = MutableLiveData<ResultWrapper<Cart>>()
    val postCartLockReservationLiveData: LiveData<ResultWrapper<Cart>> = _postCartLockReservationLiveData

    /**
     * Locks a reservation cart by the same sequence, posting to postCartLockReservationLiveData.
     */
    fun postCartLockReservation(
        url: String?,
        facility_code: String,
        menu_code: String,
        session_token: String?,
        cart: Cart
    ) {
        _postCartLockReservationLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        // init exception handler
        val coroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                when (exception) {
                    is IOException -> {
                        _postCartLockReservationLiveData.postValue(ResultWrapper.networkError())
                    }
                    is HttpException -> {
                        try {
                            val errorBody = exception.response()?.errorBody()?.string() ?: ""
                            // The parsed server error is posted with no data alongside it.
                            val error = gson.fromJson(errorBody, es.i2a.cronos.model.Error::class.java)
                            _postCartLockReservationLiveData.postValue(ResultWrapper.error(error, null))
                        } catch (e: JsonSyntaxException) {
                            _postCartLockReservationLiveData.postValue(ResultWrapper.unknownError())
                        }
                    }
                    else -> _postCartLockReservationLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }


        // The request starts after the loading value has been posted.
        viewModelScope.launch(coroutineExceptionHandler) {
            val response = async { I2AAPIService(url).i2AAPI.postCartLockReservation(
                facility_code,
                menu_code,
                session_token ?: "",
                cart
            ) }.await()
            _postCartLockReservationLiveData.postValue(ResultWrapper.success(response))
        }
    }


    /**
     * State stream for the event lock.
     */
    private val _postCartLockEventLiveData = MutableLiveData<ResultWrapper<Cart>>()
    val postCartLockEventLiveData: LiveData<ResultWrapper<Cart>> = _postCartLockEventLiveData

    /**
     * Locks an event cart, the last of the six variants, which differ only in endpoint and target
     * stream.
     */
    fun postCartLockEvent(
        url: String?,
        facility_code: String,
        menu_code: String,
        session_token: String?,
        cart: Cart
    ) {
        _postCartLockEventLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        // init exception handler
        val coroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                when (exception) {
                    is IOException -> {
                        _postCartLockEventLiveData.postValue(ResultWrapper.networkError())
                    }
                    is HttpException -> {
                        try {
                            // A missing error body becomes empty text before parsing.
                            val errorBody = exception.response()?.errorBody()?.string() ?: ""
                            val error = gson.fromJson(errorBody, es.i2a.cronos.model.Error::class.java)
                            _postCartLockEventLiveData.postValue(ResultWrapper.error(error, null))
                        } catch (e: JsonSyntaxException) {
                            _postCartLockEventLiveData.postValue(ResultWrapper.unknownError())
                        }
                    }
                    else -> _postCartLockEventLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }


        // Failures here are routed to the handler above and become states on
        // postCartLockEventLiveData.
        viewModelScope.launch(coroutineExceptionHandler) {
            val response = async { I2AAPIService(url).i2AAPI.postCartLockEvent(
                facility_code,
                menu_code,
                session_token ?: "",
                cart
            ) }.await()
            // The success state carries the Cart from the event-lock endpoint.
            _postCartLockEventLiveData.postValue(ResultWrapper.success(response))
        }
    }
}
