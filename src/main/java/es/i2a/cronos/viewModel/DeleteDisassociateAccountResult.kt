package es.i2a.cronos.viewModel

import es.i2a.cronos.service.I2AAPIService
import kotlin.Unit
import retrofit2.Response

/**
 * Carga el resultado de desasociar la cuenta del colegiado de un sistema externo en el servidor
 * de los servicios de I2A.
 *
 * @param externSystemCode Identificador del sistema externo.
 * @param sessionToken JWT con los datos de la sesión.
 *
 * @return Response con la respuesta del servidor.
 */
suspend fun deleteDisassociateAccountResult(externSystemCode: String, sessionToken: String?): Response<Unit> {
    // A null session token is sent as an empty string. The null argument builds the service
    // without a custom URL.
    return I2AAPIService(null).i2AAPI.deleteDisassociateAccount(externSystemCode, sessionToken ?: "")
}
