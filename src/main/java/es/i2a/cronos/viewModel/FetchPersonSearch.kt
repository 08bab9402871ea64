/*
 * Posts a person search and returns every matching person record, using the microsecond date
 * pattern for the service; a missing session token is replaced by an empty string.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.PersonData
import es.i2a.cronos.model.PersonSearch
import es.i2a.cronos.service.I2AAPIService

internal suspend fun personSearchResult(
    url: String?,
    sessionToken: String?,
    search: PersonSearch
): List<PersonData> {
    return I2AAPIService(
        url,
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ"
    ).i2AAPI
        .postPersonSearch(sessionToken ?: "", search)
}
