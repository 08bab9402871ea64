package es.i2a.cronos.viewModel

import es.i2a.cronos.model.ContactMobilePhoneNumber
import es.i2a.cronos.service.I2AAPIService
import retrofit2.Response

/**
 * Sends the person's mobile phone number to the back-end service through postPersonUpdateMobilePhoneNumber
 *
 * @param baseUrl The base URL of the back-end service
 * @param menuCode The menu code sent with the request; null is sent as an empty string
 * @param sessionToken The session token sent with the request; null is sent as an empty string
 */
internal suspend fun mobilePhoneNumberUpdateResult(baseUrl: String?, menuCode: String?, sessionToken: String?, mobilePhoneNumber: ContactMobilePhoneNumber): Response<ContactMobilePhoneNumber> =
    I2AAPIService(url = baseUrl).i2AAPI.postPersonUpdateMobilePhoneNumber(
        menu_code = menuCode ?: "",
        session_token = sessionToken ?: "",
        mobilePhoneNumber = mobilePhoneNumber
    )
