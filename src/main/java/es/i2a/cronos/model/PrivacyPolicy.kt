/*
 * Privacy policy payload whose fields are all nullable, so any may be absent.
 */
package es.i2a.cronos.model

data class PrivacyPolicy(
    val information_type: Byte?,
    val html_content: String?,
    val url: String?,
    val open_in_external_browser: Boolean?
)
