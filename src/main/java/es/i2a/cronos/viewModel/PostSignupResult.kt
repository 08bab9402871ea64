/*
 * Submits a signup through a fresh I2AAPIService for baseUrl.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.Signup
import es.i2a.cronos.service.I2AAPIService

suspend fun postSignupResult(baseUrl: String?, signup: Signup) =
    I2AAPIService(baseUrl).i2AAPI.postSignup(signup)
