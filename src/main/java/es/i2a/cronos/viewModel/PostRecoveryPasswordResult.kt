/*
 * Posts a password recovery request through a new I2AAPIService built for the given baseUrl on
 * each call.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.RecoveryPassword
import es.i2a.cronos.service.I2AAPIService

suspend fun postRecoveryPasswordResult(baseUrl: String?, recoveryPassword: RecoveryPassword) =
    I2AAPIService(baseUrl).i2AAPI.postRecoveryPassword(recoveryPassword)
