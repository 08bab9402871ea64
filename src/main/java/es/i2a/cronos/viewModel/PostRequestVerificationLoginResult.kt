/*
 * Requests a login verification through a new I2AAPIService built from baseUrl.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.Login
import es.i2a.cronos.service.I2AAPIService

suspend fun postRequestVerificationLoginResult(baseUrl: String?, login: Login) =
    I2AAPIService(baseUrl).i2AAPI.postRequestVerificationLogin(login)
