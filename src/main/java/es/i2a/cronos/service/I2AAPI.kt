package es.i2a.cronos.service

/**
 * Path appended to URL_SERVICES to form the default base URL.
 */
const val ID_APP = "CronosWebApi/api/"
const val URL_SERVICES = "https://api.service.example/"
