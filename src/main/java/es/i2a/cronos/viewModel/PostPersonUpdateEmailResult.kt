package es.i2a.cronos.viewModel

import es.i2a.cronos.model.ContactEmail
import es.i2a.cronos.service.I2AAPIService
import retrofit2.Response

/**
 * Sends the person's contact e-mail to the back-end service through postPersonUpdateEmail
 *
 * @param baseUrl The base URL of the back-end service
 * @param menuCode The menu code sent with the request; null is sent as an empty string
 * @param sessionToken The session token sent with the request; null is sent as an empty string
 */
internal suspend fun emailUpdateResult(baseUrl: String?, menuCode: String?, sessionToken: String?, email: ContactEmail): Response<ContactEmail> =
    I2AAPIService(url = baseUrl).i2AAPI.postPersonUpdateEmail(
        menu_code = menuCode ?: "",
        session_token = sessionToken ?: "",
        email = email
    )
