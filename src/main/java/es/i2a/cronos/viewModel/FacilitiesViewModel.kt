/*
 * Fetches facility lists and single facilities and sets or clears favorites through I2AAPIService,
 * publishing each outcome as a ResultWrapper on a LiveData. Every public method follows the same
 * order: post a loading state, build a CoroutineExceptionHandler, then launch in viewModelScope an
 * async request that is awaited at once and whose value is posted as success. Thrown failures
 * reach the handler, which maps IOException to a network error, HttpException to a parsed Error or
 * an unknown error, and anything else to an unknown error. The two favorite methods also inspect
 * the returned Response, because a non-2xx status there arrives as a value rather than an
 * exception.
 */
package es.i2a.cronos.viewModel

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import es.i2a.cronos.model.Error
import es.i2a.cronos.model.Facility
import es.i2a.cronos.service.I2AAPIService
import es.i2a.cronos.service.ResultWrapper
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Holds four independent result streams. Each method writes only its own stream, except that both
 * getFacility overloads write to _getFacilityLiveData.
 */
class FacilitiesViewModel(private val application: Application) : ViewModel() {

    /**
     * Written only via postValue from inside this class, so updates can come from any thread; the
     * public getter exposes it read-only.
     */
    private val _getFacilitiesLiveData = MutableLiveData<ResultWrapper<List<Facility>>>()
    val getFacilitiesLiveData: LiveData<ResultWrapper<List<Facility>>>
        get() = _getFacilitiesLiveData

    private val _getFacilityLiveData = MutableLiveData<ResultWrapper<Facility>>()
    val getFacilityLiveData: MutableLiveData<ResultWrapper<Facility>>
        get() = _getFacilityLiveData

    private val _postSetFavoriteLiveData = MutableLiveData<ResultWrapper<String>>()
    val postSetFavoriteLiveData: LiveData<ResultWrapper<String>>
        get() = _postSetFavoriteLiveData

    private val _postUnsetFavoriteLiveData = MutableLiveData<ResultWrapper<String>>()
    val postUnsetFavoriteLiveData: LiveData<ResultWrapper<String>>
        get() = _postUnsetFavoriteLiveData

    fun getFacilities(
        menu_code: String,
        onlyFavorites: Boolean,
        activity_code: String?,
        date: String?,
        from_hour: String?,
        session_token: String?
    ) {
        // postValue coalesces values that arrive before the main thread runs, so a fast response
        // can replace loading before any observer sees it. A call cancelled with viewModelScope
        // leaves loading as the last state, since cancellation does not reach the handler.
        _getFacilitiesLiveData.postValue(ResultWrapper.loading(null))
        // Used only to turn HTTP error bodies into Error objects.
        val gson = GsonBuilder().create()

        // The async block is a child of the launched coroutine, so its failure cancels the parent
        // and the exception ends up here as well as being rethrown by await. The handler is
        // therefore the single place where failures become states.
        val exceptionHandler = CoroutineExceptionHandler { context, exception ->
            when (exception) {
                is IOException -> _getFacilitiesLiveData.postValue(ResultWrapper.networkError())
                is HttpException -> {
                    try {
                        val errors = exception.response()?.errorBody()?.string() ?: ""
                        // With an empty or non-JSON error body Gson may return null instead of
                        // throwing; that case is sent to the JsonSyntaxException branch, like
                        // malformed JSON.
                        val error: Error = gson.fromJson(errors, Error::class.java)
                            ?: throw JsonSyntaxException("Empty error body")
                        // An Error parsed from the server body is posted with null data, so
                        // observers get the server's message instead of a list.
                        _getFacilitiesLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (e: JsonSyntaxException) {
                        _getFacilitiesLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> _getFacilitiesLiveData.postValue(ResultWrapper.unknownError())
            }
        }

        viewModelScope.launch(exceptionHandler) {
            val request = async {
                val model = I2AAPIService(null)
                // A missing token becomes an empty string, so every endpoint below receives a
                // non-null token.
                val token = session_token ?: ""

                // The endpoint depends on which of the optional filters were given
                if (onlyFavorites) {
                    // Three null checks pick one of eight calls. For example, onlyFavorites true,
                    // activity_code "A", date "D" and from_hour null ends in
                    // getFacilitiesByMenuCodeOnlyFavoritesActivityCodeDate(menu_code, "A", "D",
                    // token). from_hour is read only when date is non-null, so an hour without a
                    // date is ignored.
                    if (activity_code == null) {
                        if (date == null) {
                            model.getI2AAPI().getFacilitiesByOnlyFavorites(menu_code, session_token = token)
                        } else {
                            if (from_hour == null) {
                                model.getI2AAPI()
                                    .getFacilitiesByOnlyFavorites(menu_code, date, session_token = token)
                            } else {
                                model.getI2AAPI()
                                    .getFacilitiesByOnlyFavorites(menu_code, date, from_hour, session_token = token)
                            }
                        }
                    } else {
                        if (date == null) {
                            model.getI2AAPI()
                                .getFacilitiesByMenuCodeOnlyFavoritesActivityCode(
                                    menu_code,
                                    activity_code,
                                    token
                                )
                        } else {
                            if (from_hour == null) {
                                model.getI2AAPI()
                                    .getFacilitiesByMenuCodeOnlyFavoritesActivityCodeDate(
                                        menu_code, activity_code, date, token
                                    )
                            } else {
                                // A five-argument overload of getFacilitiesByOnlyFavorites that
                                // takes the activity code; arguments are positional here, so their
                                // order must match that overload.
                                model.getI2AAPI()
                                    .getFacilitiesByOnlyFavorites(
                                        menu_code, activity_code, date, from_hour, token
                                    )
                            }
                        }
                    }
                } else {
                    // Mirrors the favorites branch with the non-favorite endpoints, covering the
                    // same eight combinations of activity_code, date and from_hour.
                    if (activity_code == null) {
                        if (date == null) {
                            model.getI2AAPI().getFacilities(menu_code, session_token = token)
                        } else {
                            if (from_hour == null) {
                                model.getI2AAPI()
                                    .getFacilities(menu_code, date, session_token = token)
                            } else {
                                model.getI2AAPI()
                                    .getFacilities(menu_code, date, from_hour, session_token = token)
                            }
                        }
                    } else {
                        if (date == null) {
                            model.getI2AAPI()
                                .getFacilitiesByMenuCodeActivityCode(
                                    menu_code,
                                    activity_code,
                                    token
                                )
                        } else {
                            if (from_hour == null) {
                                model.getI2AAPI()
                                    .getFacilitiesByMenuCodeActivityCodeDate(
                                        menu_code, activity_code, date, token
                                    )
                            } else {
                                model.getI2AAPI()
                                    .getFacilities(
                                        menu_code, activity_code, date, from_hour, token
                                    )
                            }
                        }
                    }
                }
            }
            // The nested if-expressions are the async block's value, so each branch must end with
            // its API call for the list to reach this point.
            val response = request.await()
            _getFacilitiesLiveData.postValue(ResultWrapper.success(response))
        }
    }

    /**
     * Lets the caller choose the service url; the menu code is not sent.
     */
    fun getFacility(url: String?, facility_code: String, session_token: String?) {
        _getFacilityLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()

        val exceptionHandler = CoroutineExceptionHandler { context, exception ->
            when (exception) {
                is IOException -> _getFacilityLiveData.postValue(ResultWrapper.networkError())
                is HttpException -> {
                    try {
                        val errors = exception.response()?.errorBody()?.string() ?: ""
                        val error: Error = gson.fromJson(errors, Error::class.java)
                            ?: throw JsonSyntaxException("Empty error body")
                        _getFacilityLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (e: JsonSyntaxException) {
                        _getFacilityLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> _getFacilityLiveData.postValue(ResultWrapper.unknownError())
            }
        }

        viewModelScope.launch(exceptionHandler) {
            val request = async {
                // A new service is built for each call from the caller's url. The other methods in
                // this class pass null instead.
                val model = I2AAPIService(url)
                model.getI2AAPI().getFacility(facility_code, session_token = session_token ?: "")
            }
            val response = request.await()
            _getFacilityLiveData.postValue(ResultWrapper.success(response))
        }
    }

    /**
     * Same flow as the overload above, but also sends menu_code. Both overloads post to one
     * LiveData, so while two calls are in flight the observer keeps whichever result is posted
     * last.
     */
    fun getFacility(
        url: String?,
        facility_code: String,
        menu_code: String,
        session_token: String?
    ) {
        _getFacilityLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()

        val exceptionHandler = CoroutineExceptionHandler { context, exception ->
            when (exception) {
                is IOException -> _getFacilityLiveData.postValue(ResultWrapper.networkError())
                is HttpException -> {
                    try {
                        val errors = exception.response()?.errorBody()?.string() ?: ""
                        val error: Error = gson.fromJson(errors, Error::class.java)
                            ?: throw JsonSyntaxException("Empty error body")
                        _getFacilityLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (e: JsonSyntaxException) {
                        _getFacilityLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> _getFacilityLiveData.postValue(ResultWrapper.unknownError())
            }
        }

        viewModelScope.launch(exceptionHandler) {
            val request = async {
                val model = I2AAPIService(url)
                model.getI2AAPI().getFacility(facility_code, menu_code, session_token ?: "")
            }
            val response = request.await()
            _getFacilityLiveData.postValue(ResultWrapper.success(response))
        }
    }

    /**
     * Here the call returns a Response that is checked below, so a non-2xx status is handled in
     * the coroutine instead of the handler. The HttpException branch still covers failures thrown
     * by the call itself.
     */
    fun postSetFavorite(facility_code: String, session_token: String?) {
        _postSetFavoriteLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()

        val exceptionHandler = CoroutineExceptionHandler { context, exception ->
            when (exception) {
                is IOException -> _postSetFavoriteLiveData.postValue(ResultWrapper.networkError())
                is HttpException -> {
                    try {
                        val errors = exception.response()?.errorBody()?.string() ?: ""
                        val error = gson.fromJson(errors, Error::class.java)
                        _postSetFavoriteLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (e: JsonSyntaxException) {
                        _postSetFavoriteLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> _postSetFavoriteLiveData.postValue(ResultWrapper.unknownError())
            }
        }

        viewModelScope.launch(exceptionHandler) {
            val request = async {
                val model = I2AAPIService(null)
                model.getI2AAPI().postSetFavorite(facility_code, session_token ?: "")
            }
            val response = request.await()
            // A successful call carries no data the screen needs, so a fixed "no_data" string
            // marks success.
            if (response.isSuccessful) {
                _postSetFavoriteLiveData.postValue(ResultWrapper.success("no_data"))
            } else {
                try {
                    // A null or empty error body cannot be parsed and is reported as an unknown
                    // error; any other body must parse as Error, or JsonSyntaxException turns it
                    // into an unknown error too.
                    val errors = response.errorBody()?.string()
                    if (!errors.isNullOrEmpty()) {
                        val error: Error = gson.fromJson(errors, Error::class.java)
                        _postSetFavoriteLiveData.postValue(ResultWrapper.error(error, null))
                    } else {
                        _postSetFavoriteLiveData.postValue(ResultWrapper.unknownError())
                    }
                } catch (e: JsonSyntaxException) {
                    _postSetFavoriteLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
    }

    /**
     * Same flow as postSetFavorite, writing to its own stream and logging the raw response before
     * the result is decided.
     */
    fun postUnsetFavorite(facility_code: String, session_token: String?) {
        _postUnsetFavoriteLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()

        val exceptionHandler = CoroutineExceptionHandler { context, exception ->
            when (exception) {
                is IOException -> _postUnsetFavoriteLiveData.postValue(ResultWrapper.networkError())
                is HttpException -> {
                    try {
                        val errors = exception.response()?.errorBody()?.string() ?: ""
                        val error = gson.fromJson(errors, Error::class.java)
                        _postUnsetFavoriteLiveData.postValue(ResultWrapper.error(error, null))
                    } catch (e: JsonSyntaxException) {
                        _postUnsetFavoriteLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> _postUnsetFavoriteLiveData.postValue(ResultWrapper.unknownError())
            }
        }

        viewModelScope.launch(exceptionHandler) {
            val request = async {
                val model = I2AAPIService(null)
                model.getI2AAPI().postUnsetFavorite(facility_code, session_token ?: "")
            }
            val response = request.await()

            // The error body can only be read once, so it is kept for the parsing below
            val errorBody = response.errorBody()?.string()
            // Logged before branching, so both successful and failed responses show their status
            // code and error body.
            Log.d("API Response", "isSuccessful: ${response.isSuccessful}, code: ${response.code()}, errorBody: $errorBody")

            if (response.isSuccessful) {
                _postUnsetFavoriteLiveData.postValue(ResultWrapper.success("no_data"))
            } else {
                try {
                    // Uses the body string read above rather than calling errorBody() again.
                    if (!errorBody.isNullOrEmpty()) {
                        val error: Error = gson.fromJson(errorBody, Error::class.java)
                        _postUnsetFavoriteLiveData.postValue(ResultWrapper.error(error, null))
                    } else {
                        _postUnsetFavoriteLiveData.postValue(ResultWrapper.unknownError())
                    }
                } catch (e: JsonSyntaxException) {
                    _postUnsetFavoriteLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
    }
}
