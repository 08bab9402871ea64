/*
 * Holds legal conditions as HTML content or a URL, with two byte constants for information_type.
 */
package es.i2a.cronos.model

const val LEGAL_CONDITIONS_INFORMATION_TYPE_HTML_CONTENT: Byte = 1
const val LEGAL_CONDITIONS_INFORMATION_TYPE_URL: Byte = 2

data class LegalConditions(val information_type: Byte?, val html_content: String?, val url: String?,
                           val open_in_external_browser: Boolean?)
