/*
 * Sends a login through a freshly built I2AAPIService for baseUrl.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.Login
import es.i2a.cronos.service.I2AAPIService

suspend fun postLoginResult(baseUrl: String?, login: Login) =
    I2AAPIService(baseUrl).i2AAPI.postLogin(login)
