/*
 * States of a ResultWrapper. observeOnce treats LOADING as non-final, and owner-bound observers
 * also treat RESET as non-final.
 */
package es.i2a.cronos.service

enum class Status{
    SUCCESS,
    BACKEND_ERROR,
    NETWORK_ERROR,
    UNKNOWN_ERROR,
    LOADING,
    RESET
}
