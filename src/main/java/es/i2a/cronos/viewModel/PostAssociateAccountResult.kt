package es.i2a.cronos.viewModel

import es.i2a.cronos.model.Account
import es.i2a.cronos.model.RefreshToken
import es.i2a.cronos.service.I2AAPIService

/**
 * Carga el resultado de subir las cuentas de un colegiado para ser utilizadas
 * en un sistema externo al servidor de los servicios de I2A.
 *
 * @param sessionToken JWT con los datos de la sesión.
 * @param refreshToken Instancia de la clase RefreshToken con el refresh token de la sesión.
 * @param externSystemCode Identificador del sistema externo.
 *
 * @return Account con los datos de la cuenta en el sistema externo.
 */
suspend fun postAssociateAccountResult(externSystemCode: String, sessionToken: String?, refreshToken: RefreshToken): Account {
    // The null argument builds the service without a custom URL. A null session token is sent as
    // an empty string, and the refresh token is passed through as given.
    return I2AAPIService(null).i2AAPI.postAssociateAccount(externSystemCode, sessionToken ?: "", refreshToken)
}
