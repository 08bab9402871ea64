/*
 * Posts the outcome of an uncaught failure while loading carts to the model's _getCartsLiveData as
 * a ResultWrapper. It picks networkError, error with the decoded server Error, or unknownError by
 * the exception's type.
 */
package es.i2a.cronos.viewModel

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import es.i2a.cronos.model.Error
import es.i2a.cronos.service.ResultWrapper

import java.io.IOException

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import retrofit2.HttpException

class CartsExceptionHandler(
    private val model: CartsViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Retrofit's HttpException is not an IOException, so the two branches never overlap, and
        // whatever neither matches goes to else.
        when (exception) {
            is IOException -> {
                model._getCartsLiveData.postValue(ResultWrapper.Companion.networkError())
            }

            is HttpException -> {
                // gson.fromJson returns null for the "" used when the body is missing, and throws
                // JsonSyntaxException for malformed text, which the catch turns into unknownError.
                try {
                    model._getCartsLiveData.postValue(
                        ResultWrapper.Companion.error(
                            gson.fromJson(
                                exception.response()?.errorBody()?.string() ?: "",
                                Error::class.java
                            ),
                            null
                        )
                    )
                } catch (e: JsonSyntaxException) {
                    model._getCartsLiveData.postValue(ResultWrapper.Companion.unknownError())
                }
            }

            else -> {
                model._getCartsLiveData.postValue(ResultWrapper.Companion.unknownError())
            }
        }
    }
}
