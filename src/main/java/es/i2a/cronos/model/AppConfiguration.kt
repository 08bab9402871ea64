/*
 * Plain holder for version numbers, an optional logo and link, and a global flag.
 */
package es.i2a.cronos.model

data class AppConfiguration(
    val min_version: Int,
    val version: Int,
    val logo: String?,
    val extern_url: String?,
    val is_global: Boolean
)
