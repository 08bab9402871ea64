/*
 * Plain data pair of a nullable name and a nullable key.
 */
package es.i2a.cronos.model

data class Locale(val name: String?, val key: String?)
