/*
 * Fetches the locale list from the remote API and publishes each stage through LiveData as a
 * ResultWrapper. getLocales posts a loading state, then runs the request in viewModelScope and
 * posts the list on success. Any exception thrown along the way reaches the exception handler,
 * which maps it to a network error, an API error or an unknown error.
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
import es.i2a.cronos.model.Locale
import es.i2a.cronos.service.I2AAPIService
import es.i2a.cronos.service.ResultWrapper
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.HttpException

class LocalesViewModel (private val application: Application): ViewModel() {

    private val _getLocalesLiveData = MutableLiveData<ResultWrapper<List<Locale>>>()
    val getLocalesLiveData: LiveData<ResultWrapper<List<Locale>>> = _getLocalesLiveData

    fun getLocales() {
        _getLocalesLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        // A failure inside the async block also cancels its parent launch, so it ends up here
        // because the handler is installed on that root coroutine.
        val handler = CoroutineExceptionHandler { _, throwable ->
            when (throwable) {
                is IOException -> {
                    _getLocalesLiveData.postValue(ResultWrapper.networkError())
                }
                is HttpException -> {
                    try {
                        // A missing response or error body becomes an empty string before parsing.
                        val errorBodyString = throwable.response()?.errorBody()?.string() ?: ""
                        val errorData = gson.fromJson(errorBodyString, Error::class.java)
                        _getLocalesLiveData.postValue(ResultWrapper.error(errorData, null))
                    } catch (e: JsonSyntaxException) {
                        _getLocalesLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> {
                    _getLocalesLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
        viewModelScope.launch(handler) {
            val getLocalesDeferred = async {
                I2AAPIService(null).getI2AAPI().getLocales()
            }
            val getLocalesResult = getLocalesDeferred.await()
            _getLocalesLiveData.postValue(ResultWrapper.success(getLocalesResult))
        }
    }
}
