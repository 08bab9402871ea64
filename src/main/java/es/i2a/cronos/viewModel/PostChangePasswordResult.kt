package es.i2a.cronos.viewModel

import es.i2a.cronos.model.ChangePassword
import es.i2a.cronos.service.I2AAPIService
import kotlin.Unit
import retrofit2.Response

/**
 * Carga el resultado de cambiar la contraseña de un colegiado al servidor de los
 * servicios de I2A.
 *
 * @param url URL del servicio.
 * @param jwtText JWT con los datos del usuario.
 * @param passwordModel Instancia de la clase ChangePassword con la
 * nueva y antigua password.
 *
 * @return Response con la respuesta del servidor.
 */
suspend fun postChangePasswordResult(url: String?, jwtText: String?, passwordModel: ChangePassword): Response<Unit> {
    // The service is built against the given url. A null jwtText is sent as an empty string, and
    // the password model is passed through as given.
    return I2AAPIService(url).i2AAPI.postChangePassword(jwtText ?: "", passwordModel)
}
