/*
 * Loads the course list from the remote API and publishes each stage of the request (loading,
 * success, network error, API error or unknown error) through one LiveData that the UI observes.
 * Both getCourses overloads work the same way. Each posts a loading state first, then launches a
 * coroutine in viewModelScope that calls the service. A shared CoroutineExceptionHandler turns any
 * thrown exception into one of the error states.
 */
package es.i2a.cronos.viewModel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import es.i2a.cronos.model.Course
import es.i2a.cronos.model.Error
import es.i2a.cronos.service.I2AAPIService
import es.i2a.cronos.service.ResultWrapper
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.HttpException

class SchoolViewModel(private val application: Application) : ViewModel() {
    /**
     * Both overloads write to this single holder, so observers see whichever request posted last.
     * Only the read-only getCoursesLiveData view is exposed, so outside code cannot post into it.
     */
    private val _getCoursesLiveData = MutableLiveData<ResultWrapper<List<Course>>>()
    val getCoursesLiveData: LiveData<ResultWrapper<List<Course>>> = _getCoursesLiveData

    fun getCourses(
        url: String?, facility_code: String, menu_code: String, session_token: String?
    ) {
        // This is posted before the coroutine starts. postValue hands the value to the main
        // thread, and several posts made before it runs collapse to the last one.
        _getCoursesLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder()
            .create()

        // A failure in the async child cancels this coroutine and reaches this handler. This
        // happens because await is called inside the same launch.
        viewModelScope.launch(
            CoroutineExceptionHandler { context, t: Throwable ->
                if (t is IOException) {
                    _getCoursesLiveData.postValue(ResultWrapper.networkError())
                } else if (t is HttpException) {
                    try {
                        // An empty string stands in when there is no response or no error body.
                        val errorBody = t?.response()?.errorBody()?.string() ?: ""
                        // Gson returns null for empty input. Throwing here sends that case, like
                        // malformed JSON, to the unknownError branch.
                        val error: Error =
                            gson.fromJson(errorBody, Error::class.java)
                                ?: throw JsonSyntaxException("Empty error body")
                        _getCoursesLiveData.postValue(
                            ResultWrapper.error(
                                error,
                                null
                            )
                        )
                    } catch (e: JsonSyntaxException) {
                        _getCoursesLiveData.postValue(ResultWrapper.unknownError())
                    }
                } else {
                    // Any other exception, such as a runtime error while parsing a successful
                    // response, is reported as an unknown error.
                    _getCoursesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        ) {
            val deferredCourses = async {
                // A new service is built for every call from the given url. Nothing is cached
                // between requests.
                I2AAPIService(url)
                    .i2AAPI
                    .getCourses(
                        facility_code,
                        menu_code,
                        session_token ?: ""
                    )
            }

            val courses = deferredCourses.await()
            _getCoursesLiveData.postValue(ResultWrapper.success(courses))
        }
    }

    /**
     * Works like the overload above but also sends activity_code. It reports to the same LiveData
     * with the same error mapping.
     */
    fun getCourses(
        url: String?,
        facility_code: String,
        menu_code: String,
        activity_code: String?,
        session_token: String?
    ) {
        _getCoursesLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder()
            .create()

        viewModelScope.launch(
            CoroutineExceptionHandler { context, t: Throwable ->
                if (t is IOException) {
                    _getCoursesLiveData.postValue(ResultWrapper.networkError())
                } else if (t is HttpException) {
                    try {
                        val errorBody = t?.response()?.errorBody()?.string() ?: ""
                        val error: Error =
                            gson.fromJson(errorBody, Error::class.java)
                                ?: throw JsonSyntaxException("Empty error body")
                        _getCoursesLiveData.postValue(
                            ResultWrapper.error(
                                error,
                                null
                            )
                        )
                    } catch (e: JsonSyntaxException) {
                        _getCoursesLiveData.postValue(ResultWrapper.unknownError())
                    }
                } else {
                    _getCoursesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        ) {
            val deferredCourses = async {
                I2AAPIService(url)
                    .i2AAPI
                    .getCourses(
                        facility_code,
                        menu_code,
                        activity_code ?: "",
                        session_token ?: ""
                    )
            }

            val courses = deferredCourses.await()
            _getCoursesLiveData.postValue(ResultWrapper.success(courses))
        }
    }
}
