/*
 * Fetches the wallet recharge types from the remote API on a coroutine and publishes each stage of
 * the request as a ResultWrapper through LiveData. Observers first see loading, then either
 * success or an error state. Any failure during the request is caught by a
 * CoroutineExceptionHandler, which sorts network, HTTP and other exceptions into separate wrapper
 * states.
 */
package es.i2a.cronos.viewModel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException

import es.i2a.cronos.model.WalletRechargeType
import es.i2a.cronos.service.I2AAPIService
import es.i2a.cronos.service.ResultWrapper

import java.io.IOException

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import retrofit2.HttpException

class WalletViewModel(private val application: Application) : ViewModel() {

    private val _getWalletRechargeTypesLiveData =
        MutableLiveData<ResultWrapper<List<WalletRechargeType>>>()
    val getWalletRechargeTypesLiveData: LiveData<ResultWrapper<List<WalletRechargeType>>>
        get() = _getWalletRechargeTypesLiveData

    fun getWalletRechargeTypes(
        url: String?,
        facility_code: String,
        menu_code: String,
        session_token: String?,
    ) {
        // Loading is posted before the request starts, and postValue lets this run from any
        // thread.
        _getWalletRechargeTypesLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val handler = CoroutineExceptionHandler { _, exception ->
            when (exception) {
                is IOException -> _getWalletRechargeTypesLiveData.postValue(ResultWrapper.networkError())
                is HttpException -> {
                    // An HTTP failure's error body is parsed into the model's Error type, so
                    // observers get the server's error details.
                    try {
                        val errorResponse = gson.fromJson(
                            exception.response()?.errorBody()?.string() ?: "",
                            es.i2a.cronos.model.Error::class.java
                        )
                        _getWalletRechargeTypesLiveData.postValue(ResultWrapper.error(errorResponse, null))
                    } catch (e: JsonSyntaxException) {
                        _getWalletRechargeTypesLiveData.postValue(ResultWrapper.unknownError())
                    }
                }
                else -> _getWalletRechargeTypesLiveData.postValue(ResultWrapper.unknownError())
            }
        }
        viewModelScope.launch(handler) {
            val call = async {
                // A new service is built from url for each call.
                I2AAPIService(url).getI2AAPI()
                    .getWalletRechargeTypes(facility_code, menu_code, session_token ?: "")
            }
            // await rethrows any failure from the async block, which then reaches the handler.
            _getWalletRechargeTypesLiveData.postValue(ResultWrapper.success(call.await()))
        }
    }
}
