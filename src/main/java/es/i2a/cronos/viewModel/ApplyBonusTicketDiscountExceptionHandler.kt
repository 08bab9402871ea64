/*
 * Maps an uncaught failure of the apply-bonus-ticket-discount coroutine to a ResultWrapper posted
 * on the model's _postApplyBonusTicketDiscountCartItemLiveData: I/O failures become networkError,
 * HTTP errors carry the parsed error body, and anything else becomes unknownError.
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

/**
 * Keyed by CoroutineExceptionHandler, so putting it in a coroutine context replaces any other
 * exception handler there.
 */
class ApplyBonusTicketDiscountExceptionHandler(
    private val model: CartsViewModel,
    private val gson: Gson
) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (exception) {
            is IOException -> {
                model._postApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.Companion.networkError())
            }

            is HttpException -> {
                // A missing error body becomes "", which Gson parses to null, so error then gets a
                // null Error.
                try {
                    model._postApplyBonusTicketDiscountCartItemLiveData.postValue(
                        ResultWrapper.Companion.error(
                            gson.fromJson(
                                exception.response()?.errorBody()?.string() ?: "",
                                Error::class.java
                            ),
                            null
                        )
                    )
                } catch (e: JsonSyntaxException) {
                    // A body that is not valid JSON for Error falls back to unknownError.
                    model._postApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.Companion.unknownError())
                }
            }

            else -> {
                model._postApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.Companion.unknownError())
            }
        }
    }
}
