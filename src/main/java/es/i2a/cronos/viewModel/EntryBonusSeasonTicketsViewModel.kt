/*
 * Loads three catalogues of ticket types (entry, bonus and season) from a remote API and publishes
 * each one as a stream of ResultWrapper states that a screen can observe. Every fetch method first
 * posts a loading state and then runs the request in viewModelScope. It then posts either success
 * with the returned list or one of three error states, chosen by a CoroutineExceptionHandler. Each
 * catalogue has one private MutableLiveData that its two overloads share; the overloads differ
 * only in whether an activity code is sent. All updates go through postValue, so the methods can
 * be called from any thread, and the three fetches need no particular order.
 */
package es.i2a.cronos.viewModel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import es.i2a.cronos.model.BonusTicketType
import es.i2a.cronos.model.EntryTicketType
import es.i2a.cronos.model.Error
import es.i2a.cronos.model.SeasonTicketType
import es.i2a.cronos.service.I2AAPIService
import es.i2a.cronos.service.ResultWrapper
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Holds no per-request state beyond the three LiveData fields. Each call builds its own Gson,
 * exception handler and API service instance, so overlapping calls share only the LiveData they
 * write to.
 */
class EntryBonusSeasonTicketsViewModel (private val application: Application) : ViewModel(){


    /**
     * Encapsulated LiveData that will be updated when changes occurs.
     */
    // Get Entry Ticket Types from backoffice
    private val _getEntryTicketTypesLiveData = MutableLiveData<ResultWrapper<List<EntryTicketType>>>()
    /**
     * Read-only view of the entry result. For each call, observers see loading and then at most
     * one of success, error, networkError or unknownError. Because postValue can merge a loading
     * value with a fast result, observers may receive only the later value.
     */
    val getEntryTicketTypesLiveData: LiveData<ResultWrapper<List<EntryTicketType>>>
        get() = _getEntryTicketTypesLiveData

    // Get Bonus Ticket Types from backoffice
    private val _getBonusTicketTypesLiveData = MutableLiveData<ResultWrapper<List<BonusTicketType>>>()
    /**
     * Both getBonusTicketTypes overloads write here. Earlier launches are never cancelled, so when
     * two calls overlap, whichever request finishes last sets the value left here.
     */
    val getBonusTicketTypesLiveData: LiveData<ResultWrapper<List<BonusTicketType>>>
        get() = _getBonusTicketTypesLiveData

    // Get Season Ticket Types from backoffice
    private val _getSeasonTicketTypesLiveData = MutableLiveData<ResultWrapper<List<SeasonTicketType>>>()
    /**
     * Follows the same contract as the entry and bonus streams and is written only by the two
     * getSeasonTicketTypes overloads.
     */
    val getSeasonTicketTypesLiveData: LiveData<ResultWrapper<List<SeasonTicketType>>>
        get() = _getSeasonTicketTypesLiveData


    /**
     * Gets the entry ticket types from backoffice.
     */
    fun getEntryTicketTypes(url:String?, facility_code: String, menu_code: String, session_token: String?) {

        // Posted before launching so observers can show progress. postValue delivers on the main
        // thread later, so if the result is posted before that happens, observers see only the
        // result.
        _getEntryTicketTypesLiveData.postValue(ResultWrapper.loading(null))

        // A default Gson is enough because it is used only to read the server's error body into
        // Error.
        val gson = GsonBuilder().create()
        // The handler is installed on the root launch, so a failure inside the child async reaches
        // this handler once. Cancellation when the ViewModel is cleared is not reported to a
        // CoroutineExceptionHandler, so nothing is posted in that case.
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            if (exception is IOException)
                // IOException covers transport failures such as a refused connection or a timeout.
                _getEntryTicketTypesLiveData.postValue(ResultWrapper.networkError())
            else if (exception is HttpException) {
                // HttpException means the server answered with a non-2xx status, so its body may
                // carry a structured Error.
                try{
                    // A missing response or error body falls back to "", and Gson returns null for
                    // empty input instead of throwing; that case is sent to the JsonSyntaxException
                    // branch, like malformed JSON.
                    val jsonError = exception.response()?.errorBody()?.string() ?: ""
                    // Example: a body of [1,2] is an array, not an object, so Gson throws
                    // JsonSyntaxException and observers get unknownError instead of error.
                    val errorResponse: Error = gson.fromJson(jsonError, Error::class.java)
                        ?: throw JsonSyntaxException("Empty error body")
                    // The data argument is null because a failed request has no list to show.
                    _getEntryTicketTypesLiveData.postValue(ResultWrapper.error(errorResponse, null))
                }
                catch (ex: JsonSyntaxException){
                    // unknownError is used whenever the body cannot become an Error, so observers
                    // never receive error with a null Error.
                    _getEntryTicketTypesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else
                _getEntryTicketTypesLiveData.postValue(ResultWrapper.unknownError())
        }

        // viewModelScope ties the request to this ViewModel's lifetime, so the request ends when
        // the ViewModel is cleared.
        viewModelScope.launch(exceptionHandler){
            // Following async directly with await adds no concurrency, so the effect is the same
            // as calling the API inside launch. A null session token is sent as an empty string.
            // session_token is passed by name because this overload supplies no activity code.
            val getEntryTicketTypesDeferred = async { I2AAPIService(url).getI2AAPI().getEntryTicketTypes(
                                                facility_code, menu_code, session_token = session_token ?: ""
                                                    ) }
            // If the request throws, await rethrows, so the success line below is skipped and the
            // handler decides the posted state.
            val result = getEntryTicketTypesDeferred.await()

            // Reached only when await returns without throwing. The list is posted as it came
            // back, including when it is empty.
            _getEntryTicketTypesLiveData.postValue(ResultWrapper.success (result))
        }
    }

    /**
     * Gets the entry ticket types from backoffice.
     */
    fun getEntryTicketTypes(url:String?, facility_code: String, menu_code: String, activity_code: String?, session_token: String?) {

        // Produces the same state sequence as the three-argument overload; this overload also
        // forwards an activity code.
        _getEntryTicketTypesLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            if (exception is IOException)
                _getEntryTicketTypesLiveData.postValue(ResultWrapper.networkError())
            else if (exception is HttpException) {
                try{
                    // Same fallback as in the three-argument overload: an empty body parses to
                    // null and goes to the JsonSyntaxException branch.
                    val jsonError = exception.response()?.errorBody()?.string() ?: ""
                    val errorResponse: Error = gson.fromJson(jsonError, Error::class.java)
                        ?: throw JsonSyntaxException("Empty error body")
                    _getEntryTicketTypesLiveData.postValue(ResultWrapper.error(errorResponse, null))
                }
                catch (ex: JsonSyntaxException){
                    _getEntryTicketTypesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else
                _getEntryTicketTypesLiveData.postValue(ResultWrapper.unknownError())
        }

        viewModelScope.launch(exceptionHandler){
            // Both nullable codes become empty strings, so a null activity code and an empty one
            // reach the API in the same form.
            val getEntryTicketTypesDeferred = async { I2AAPIService(url).getI2AAPI().getEntryTicketTypes(
                facility_code, menu_code,  activity_code ?: "", session_token ?: ""
            ) }
            val result = getEntryTicketTypesDeferred.await()

            // Writes to the same LiveData as the overload above, so observers cannot tell which
            // overload produced the list.
            _getEntryTicketTypesLiveData.postValue(ResultWrapper.success (result))
        }
    }

    /**
     * Gets the bonus ticket types from backoffice.
     */
    fun getBonusTicketTypes(url: String?, facility_code: String, menu_code: String, session_token: String?) {

        // Loading is posted before the request starts, so even a call that fails at once shows a
        // loading state first.
        _getBonusTicketTypesLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        // Any exception that is neither IOException nor HttpException, such as a runtime failure
        // while building the service, ends as unknownError.
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            if (exception is IOException)
                _getBonusTicketTypesLiveData.postValue(ResultWrapper.networkError())
            else if (exception is HttpException) {
                try{
                    // errorBody().string() consumes the response stream, so the body can be read
                    // only once; the text is kept in jsonError for parsing.
                    val jsonError = exception.response()?.errorBody()?.string() ?: ""
                    val errorResponse: Error = gson.fromJson(jsonError, Error::class.java)
                        ?: throw JsonSyntaxException("Empty error body")
                    _getBonusTicketTypesLiveData.postValue(ResultWrapper.error(errorResponse, null))
                }
                catch (ex: JsonSyntaxException){
                    _getBonusTicketTypesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else
                _getBonusTicketTypesLiveData.postValue(ResultWrapper.unknownError())
        }

        viewModelScope.launch(exceptionHandler){
            val getBonusTicketTypesDeferred = async {
                                                // A new I2AAPIService is built from url on every
                                                // call; no client is cached between requests.
                                                I2AAPIService(url).getI2AAPI().getBonusTicketTypes(
                                                    facility_code, menu_code, session_token = session_token ?: ""
                                                ) }
            val result = getBonusTicketTypesDeferred.await()

            // Only a completed request gets here, so the value posted here always replaces the
            // loading state for this call.
            _getBonusTicketTypesLiveData.postValue(ResultWrapper.success(result))
        }
    }

    /**
     * Gets the bonus ticket types from backoffice.
     */
    fun getBonusTicketTypes(url: String?, facility_code: String, menu_code: String, activity_code: String?, session_token: String?) {

        // Like the three-argument bonus overload, this overload writes only to the bonus LiveData.
        _getBonusTicketTypesLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            if (exception is IOException)
                _getBonusTicketTypesLiveData.postValue(ResultWrapper.networkError())
            else if (exception is HttpException) {
                try{
                    val jsonError = exception.response()?.errorBody()?.string() ?: ""
                    val errorResponse: Error = gson.fromJson(jsonError, Error::class.java)
                        ?: throw JsonSyntaxException("Empty error body")
                    _getBonusTicketTypesLiveData.postValue(ResultWrapper.error(errorResponse, null))
                }
                catch (ex: JsonSyntaxException){
                    _getBonusTicketTypesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else
                _getBonusTicketTypesLiveData.postValue(ResultWrapper.unknownError())
        }

        viewModelScope.launch(exceptionHandler){
            val getBonusTicketTypesDeferred = async {
                                                // activity_code falls back to an empty string, the
                                                // same as in the entry overload.
                                                I2AAPIService(url).getI2AAPI().getBonusTicketTypes(
                                                        facility_code, menu_code,  activity_code ?: "" , session_token ?: ""
                                                    )
            }
            val result = getBonusTicketTypesDeferred.await()

            // Success carries the raw list from the API with no filtering or sorting.
            _getBonusTicketTypesLiveData.postValue(ResultWrapper.success(result))
        }
    }

    /**
     * Gets the season ticket types from backoffice.
     */
    fun getSeasonTicketTypes(url: String?, facility_code: String, menu_code: String, session_token: String?) {

        // The season fetch follows the same sequence: loading, then success or a mapped error
        // state.
        _getSeasonTicketTypesLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            if (exception is IOException)
                _getSeasonTicketTypesLiveData.postValue(ResultWrapper.networkError())
            else if (exception is HttpException) {
                try{
                    val jsonError = exception.response()?.errorBody()?.string() ?: ""
                    val errorResponse: Error = gson.fromJson(jsonError, Error::class.java)
                        ?: throw JsonSyntaxException("Empty error body")
                    _getSeasonTicketTypesLiveData.postValue(ResultWrapper.error(errorResponse, null))
                }
                catch (ex: JsonSyntaxException){
                    _getSeasonTicketTypesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else
                _getSeasonTicketTypesLiveData.postValue(ResultWrapper.unknownError())
        }

        viewModelScope.launch(exceptionHandler){
            val getSeasonTicketTypesDeferred = async {
                                                // A null session token becomes an empty string, and
                                                // the token is passed by name because no activity
                                                // code is given.
                                                I2AAPIService(url).getI2AAPI().getSeasonTicketTypes(
                                                        facility_code, menu_code, session_token = session_token ?: ""
                                                    )
            }
            val result = getSeasonTicketTypesDeferred.await()

            // Posted only after await returns normally; failures go through the handler above
            // instead.
            _getSeasonTicketTypesLiveData.postValue(ResultWrapper.success(result))
        }
    }

    /**
     * Gets the season ticket types from backoffice.
     */
    fun getSeasonTicketTypes(url: String?, facility_code: String, menu_code: String, activity_code: String?, session_token: String?) {

        // Shares the season LiveData with the overload above, so the last call to finish decides
        // the shown value.
        _getSeasonTicketTypesLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            if (exception is IOException)
                _getSeasonTicketTypesLiveData.postValue(ResultWrapper.networkError())
            else if (exception is HttpException) {
                try{
                    val jsonError = exception.response()?.errorBody()?.string() ?: ""
                    val errorResponse: Error = gson.fromJson(jsonError, Error::class.java)
                        ?: throw JsonSyntaxException("Empty error body")
                    _getSeasonTicketTypesLiveData.postValue(ResultWrapper.error(errorResponse, null))
                }
                catch (ex: JsonSyntaxException){
                    _getSeasonTicketTypesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else
                _getSeasonTicketTypesLiveData.postValue(ResultWrapper.unknownError())
        }

        viewModelScope.launch(exceptionHandler){
            val getSeasonTicketTypesDeferred = async {
                                                    // Both codes default to empty strings when null,
                                                    // matching the other five-argument overloads.
                                                    I2AAPIService(url).getI2AAPI().getSeasonTicketTypes(
                                                        facility_code, menu_code,  activity_code ?: "" , session_token ?: ""
                                                    )
            }
            val result = getSeasonTicketTypesDeferred.await()

            // Ends the season fetch; no further state is posted for this call after success.
            _getSeasonTicketTypesLiveData.postValue(ResultWrapper.success(result))
        }
    }
}
