/*
 * Fetches competition data from a remote API (match lists, group lists, a single group and a
 * classification) and publishes each outcome through LiveData. Every fetch method follows the same
 * path: it posts a loading state, then launches a coroutine in viewModelScope. That coroutine
 * builds a service for the given base url, awaits the API call and posts success. Failures go to a
 * per-call CoroutineExceptionHandler, which maps IOException to networkError, HttpException to an
 * error parsed from the JSON error body, and anything else to unknownError. Both getGroups
 * overloads write to the same LiveData, so whichever request finishes last decides the state
 * observers see.
 */
package es.i2a.cronos.viewModel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import es.i2a.cronos.model.Classification
import es.i2a.cronos.model.Error
import es.i2a.cronos.model.Group
import es.i2a.cronos.model.Match
import es.i2a.cronos.service.I2AAPIService
import es.i2a.cronos.service.ResultWrapper
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Each request kind pairs a private MutableLiveData, which only this class posts to, with a
 * read-only LiveData view that the UI observes.
 */
class CompetitionViewModel(private val application: Application) : ViewModel() {
    private val _getMatchesLiveData = MutableLiveData<ResultWrapper<List<Match>>>()
    val getMatchesLiveData: LiveData<ResultWrapper<List<Match>>> = _getMatchesLiveData

    fun getMatches(
        url: String?,
        group_code: String?,
        facility_code: String?,
        menu_code: String?,
        session_token: String?
    ) {
        // postValue may be called from any thread. If loading and success are both posted before
        // the main thread runs, LiveData delivers only the last value, so an observer can miss the
        // loading state on a very fast response.
        _getMatchesLiveData.postValue(ResultWrapper.loading(null))
        // Used only to parse HttpException error bodies into Error, never the success payload.
        val gson: Gson = GsonBuilder().create()

        // The handler runs only for exceptions left uncaught in the launched coroutine. Because
        // async is a child of launch, its failure cancels the parent and ends up here.
        // Cancellation from a cleared ViewModel does not reach the handler, so nothing is posted
        // in that case.
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            when (exception) {
                is IOException -> _getMatchesLiveData.postValue(ResultWrapper.networkError())
                is HttpException -> {
                    try {
                        // A missing response or missing error body becomes an empty string. Gson
                        // returns null for empty input rather than throwing, so that case posts an
                        // error state whose payload is null.
                        val errorBody = exception.response()?.errorBody()?.string() ?: ""
                        // The body is read once here; a second string() call on the same body
                        // would not return the content again.
                        val errorResponse = gson.fromJson(errorBody, Error::class.java)

                        _getMatchesLiveData.postValue(ResultWrapper.error(errorResponse, null))
                    } catch (e: JsonSyntaxException) {
                        _getMatchesLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> {
                    // Covers every other failure, including exceptions raised while converting a
                    // successful response.
                    _getMatchesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }

        // viewModelScope cancels the request when the ViewModel is cleared, so a late result is
        // never posted to a discarded screen.
        viewModelScope.launch(exceptionHandler) {
            // async followed straight away by await runs the call sequentially, with the same
            // effect as calling it directly inside launch.
            val request = async {
                // A new service is created per call from url. Null arguments are sent as empty
                // strings, so the server receives empty values rather than missing ones.
                I2AAPIService(url).getI2AAPI().getMatches(
                    group_code ?: "",
                    facility_code ?: "",
                    menu_code ?: "",
                    session_token ?: ""
                )
            }

            val getMatchesResult = request.await()
            _getMatchesLiveData.postValue(ResultWrapper.success(getMatchesResult))
        }
    }

    /**
     * Shared by both getGroups overloads; a response from either one replaces whatever the other
     * posted.
     */
    private val _getGroupsLiveData = MutableLiveData<ResultWrapper<List<Group>>>()
    val getGroupsLiveData: LiveData<ResultWrapper<List<Group>>> = _getGroupsLiveData

    /**
     * facility_code and menu_code are non-nullable here and passed through unchanged; the other
     * nullable values fall back to empty strings.
     */
    fun getGroups(
        url: String?,
        facility_code: String,
        menu_code: String,
        session_token: String?,
        season_code: String?,
        sport_code: String?,
        category_code: String?
    ) {
        _getGroupsLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()

        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            when (exception) {
                is IOException -> _getGroupsLiveData.postValue(ResultWrapper.networkError())
                is HttpException -> {
                    try {
                        val errorBody = exception.response()?.errorBody()?.string() ?: ""
                        val errorResponse = gson.fromJson(errorBody, Error::class.java)

                        _getGroupsLiveData.postValue(ResultWrapper.error(errorResponse, null))
                    } catch (e: JsonSyntaxException) {
                        _getGroupsLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> {
                    _getGroupsLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }

        viewModelScope.launch(exceptionHandler) {
            val request = async {
                // session_token is passed by name and the rest by position, so the order of the
                // positional arguments must still match the API method's parameters.
                I2AAPIService(url).getI2AAPI().getGroups(
                    facility_code,
                    menu_code,
                    session_token = session_token ?: "",
                    season_code ?: "",
                    sport_code ?: "",
                    category_code ?: "",
                )
            }

            val getGroupsResult = request.await()
            _getGroupsLiveData.postValue(ResultWrapper.success(getGroupsResult))
        }

    }

    /**
     * Same flow as the previous overload but with an extra activity_code. Kotlin picks which API
     * getGroups to call from the argument count and types.
     */
    fun getGroups(
        url: String?,
        facility_code: String,
        menu_code: String,
        activity_code: String,
        session_token: String?,
        season_code: String?,
        sport_code: String?,
        category_code: String?
    ) {
        _getGroupsLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()

        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            when (exception) {
                is IOException -> _getGroupsLiveData.postValue(ResultWrapper.networkError())
                is HttpException -> {
                    try {
                        val errorBody = exception.response()?.errorBody()?.string() ?: ""
                        val errorResponse = gson.fromJson(errorBody, Error::class.java)

                        _getGroupsLiveData.postValue(ResultWrapper.error(errorResponse, null))
                    } catch (e: JsonSyntaxException) {
                        _getGroupsLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> {
                    _getGroupsLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }

        viewModelScope.launch(exceptionHandler) {
            val request = async {
                // Every argument here is positional, so the order must match the API method
                // signature exactly.
                I2AAPIService(url).getI2AAPI().getGroups(
                    facility_code,
                    menu_code,
                    activity_code,
                    session_token ?: "",
                    season_code ?: "",
                    sport_code ?: "",
                    category_code ?: ""
                )
            }

            val getGroupsResult = request.await()
            _getGroupsLiveData.postValue(ResultWrapper.success(getGroupsResult))
        }

    }

    /**
     * Holds a single Group, unlike the list-valued groups LiveData, so a getGroup call never
     * disturbs getGroups observers.
     */
    private val _getGroupLiveData = MutableLiveData<ResultWrapper<Group>>()
    val getGroupLiveData: LiveData<ResultWrapper<Group>> = _getGroupLiveData

    /**
     * Only session_token may be null; the three codes must be supplied and are forwarded as given.
     */
    fun getGroup(
        url: String?,
        group_code: String,
        facility_code: String,
        menu_code: String,
        session_token: String?
    ) {
        _getGroupLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()

        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            when (exception) {
                is IOException -> _getGroupLiveData.postValue(ResultWrapper.networkError())
                is HttpException -> {
                    try {
                        val errorBody = exception.response()?.errorBody()?.string() ?: ""
                        val errorResponse = gson.fromJson(errorBody, Error::class.java)

                        _getGroupLiveData.postValue(ResultWrapper.error(errorResponse, null))
                    } catch (e: JsonSyntaxException) {
                        _getGroupLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> {
                    _getGroupLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }

        viewModelScope.launch(exceptionHandler) {
            val request = async {
                I2AAPIService(url).getI2AAPI().getGroup(
                    group_code,
                    facility_code,
                    menu_code,
                    session_token ?: ""
                )
            }

            val getGroupResult = request.await()
            _getGroupLiveData.postValue(ResultWrapper.success(getGroupResult))
        }
    }

    /**
     * Carries one Classification object per request; each new call overwrites the previous state.
     */
    private val _getClassificationLiveData = MutableLiveData<ResultWrapper<Classification>>()
    val getClassificationLiveData: LiveData<ResultWrapper<Classification>> =
        _getClassificationLiveData

    /**
     * competition_type is forwarded as the first API argument ahead of the group, facility and
     * menu codes. Only session_token receives the empty-string fallback.
     */
    fun getClassification(
        url: String?,
        competition_type: String,
        group_code: String,
        facility_code: String,
        menu_code: String,
        session_token: String?
    ) {
        _getClassificationLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()

        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            when (exception) {
                is IOException -> _getClassificationLiveData.postValue(ResultWrapper.networkError())
                is HttpException -> {
                    try {
                        val errorBody = exception.response()?.errorBody()?.string() ?: ""
                        val errorResponse = gson.fromJson(errorBody, Error::class.java)

                        _getClassificationLiveData.postValue(ResultWrapper.error(errorResponse, null))
                    } catch (e: JsonSyntaxException) {
                        _getClassificationLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> {
                    _getClassificationLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }

        viewModelScope.launch(exceptionHandler) {
            val request = async {
                I2AAPIService(url).getI2AAPI().getClassification(
                    competition_type,
                    group_code,
                    facility_code,
                    menu_code,
                    session_token ?: ""
                )
            }

            val getClassificationResult = request.await()
            // The awaited value is posted as-is inside a success wrapper, with no further checks
            // on its content.
            _getClassificationLiveData.postValue(ResultWrapper.success(getClassificationResult))
        }
    }
}
