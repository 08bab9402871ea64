/*
 * Pairs a Status with optional data and an error, and the companion factories fill these fields
 * for each outcome. status is a var so that reset() can mark an already delivered wrapper as
 * RESET, which the owner-bound observeOnce does not treat as final.
 */
package es.i2a.cronos.service

import es.i2a.cronos.model.Error

data class ResultWrapper<out T>(var status: Status, val data: T?, val error: Error?) {
    companion object {
        fun <T> success(data: T): ResultWrapper<T> {
            return ResultWrapper(
                Status.SUCCESS,
                data,
                null
            )
        }

        /**
         * Backend errors may still carry data, unlike network and unknown errors, which carry
         * nothing.
         */
        fun <T> error(error: Error?, data: T?): ResultWrapper<T> {
            return ResultWrapper(
                Status.BACKEND_ERROR,
                data,
                error
            )
        }

        fun <T> networkError(
        ): ResultWrapper<T> {
            return ResultWrapper(
                Status.NETWORK_ERROR,
                null,
                null
            )
        }

        fun <T> unknownError(
        ): ResultWrapper<T> {
            return ResultWrapper(
                Status.UNKNOWN_ERROR,
                null,
                null
            )
        }

        fun <T> loading(data: T?): ResultWrapper<T> {
            return ResultWrapper(
                Status.LOADING,
                data,
                null
            )
        }
    }

    fun reset() {
        status = Status.RESET
    }

}
