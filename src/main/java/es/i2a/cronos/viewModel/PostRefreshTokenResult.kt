/*
 * Calls postRefreshToken on a new I2AAPIService for baseUrl; a null header is passed on as an
 * empty string.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.RefreshToken
import es.i2a.cronos.service.I2AAPIService

suspend fun postRefreshTokenResult(baseUrl: String?, header: String?, refreshToken: RefreshToken) =
    I2AAPIService(baseUrl).i2AAPI.postRefreshToken(
        header ?: "", refreshToken
    )
