package es.i2a.cronos.model

/**
 * Both fields are nullable, so a response may carry only a code or only a message.
 */
data class Error (
    val error_code: Int?,// tipo del error
    val message: String?) // mensaje de error
