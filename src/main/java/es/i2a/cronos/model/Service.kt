/*
 * Plain data holder for service-level settings; unlike the neighbouring models, it is not
 * Parcelable.
 */
package es.i2a.cronos.model

data class Service(
        val appConfiguration: AppConfiguration?,
        val allow_guest: Boolean,
        val legal_conditions: LegalConditions?,
        val privacy_policy: PrivacyPolicy?,
        val authentication_providers: List<AuthenticationProvider>?)
