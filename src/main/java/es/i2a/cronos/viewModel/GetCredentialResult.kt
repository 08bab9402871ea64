package es.i2a.cronos.viewModel

import es.i2a.cronos.model.Credential
import es.i2a.cronos.service.I2AAPIService

/**
 * Carga el resultado de solicitar las credenciales de un usuario
 * al servidor de los servicios de I2A.
 *
 * @param url URL del servicio.
 * @param credentialCode Código identificador de la credencial.
 * @param sessionToken JWT con los datos de la sesión.
 *
 * @return Credential con las credenciales recuperadas.
 */
suspend fun getCredentialResult(url: String?, credentialCode: String, sessionToken: String?): Credential {
    // The service is built against the given url. A null session token is sent as an empty string.
    return I2AAPIService(url).i2AAPI.getCredential(credentialCode, sessionToken ?: "")
}
