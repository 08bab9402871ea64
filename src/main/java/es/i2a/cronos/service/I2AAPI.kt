/*
 * Declares the backend REST API as a Retrofit interface. Each suspend method stands for one HTTP
 * call whose relative path is resolved against the base URL set by I2AAPIService, with path
 * segments filled from the arguments in URL order and URL-encoded. The session token travels as a
 * query parameter, and where it is nullable a null token is left out of the URL, as are the other
 * null query filters. Methods typed with a model return the parsed JSON body and throw on a
 * non-2xx status, while Response-typed methods hand back the response for the caller to check.
 * Same-named overloads each map to a different route, so the argument list chosen decides the URL.
 */
package es.i2a.cronos.service

import es.i2a.cronos.model.Account
import es.i2a.cronos.model.BonusTicketType
import es.i2a.cronos.model.Capacity
import es.i2a.cronos.model.Card
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartConfirmation
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.ChangePassword
import es.i2a.cronos.model.Classification
import es.i2a.cronos.model.Consent
import es.i2a.cronos.model.ContactEmail
import es.i2a.cronos.model.ContactMobilePhoneNumber
import es.i2a.cronos.model.Course
import es.i2a.cronos.model.Credential
import es.i2a.cronos.model.Enclosure
import es.i2a.cronos.model.EntryTicketType
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Group
import es.i2a.cronos.model.Locale
import es.i2a.cronos.model.LoggedAccess
import es.i2a.cronos.model.Login
import es.i2a.cronos.model.Match
import es.i2a.cronos.model.Notification
import es.i2a.cronos.model.Penalty
import es.i2a.cronos.model.PersonData
import es.i2a.cronos.model.PersonSearch
import es.i2a.cronos.model.RecoveryPassword
import es.i2a.cronos.model.RefreshToken
import es.i2a.cronos.model.ReservationType
import es.i2a.cronos.model.SeasonTicketType
import es.i2a.cronos.model.Section
import es.i2a.cronos.model.Service
import es.i2a.cronos.model.Session
import es.i2a.cronos.model.Signup
import es.i2a.cronos.model.Verification
import es.i2a.cronos.model.Wallet
import es.i2a.cronos.model.WalletRechargeType
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.model.Zone

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Appended to the server root to form the default Retrofit base URL when I2AAPIService gets no
 * url. The trailing slash is needed because Retrofit rejects a base URL that does not end in one.
 */
const val ID_APP = "CronosWebApi/api/"
/** Server root; the system property cronos.server, read at each use, replaces the default. */
val URL_SERVICES: String get() = System.getProperty("cronos.server", "https://api.service.example/")

interface I2AAPI {

    companion object {

        /**
         * Shared, mutable slot for a Service; it is null until some caller assigns it.
         */
        var service: Service? = null

        /**
         * Builds a full URL by string interpolation, outside Retrofit. A null or empty url falls
         * back to the server root plus api/, and a null token leaves the query value empty.
         * Example: url U, facility F1, menu M1 and token T give
         * U/v8/facilities/F1/menucode/M1/normative?session_token=T.
         */
        fun getNormativeUrl(url: String?, menu_code: String, facility_code: String, session_token: String?): String {
            return "${if (Utils.stringIsNullOrEmpty(url)) URL_SERVICES + "api/" else
                url}/v8/facilities/$facility_code/menucode/$menu_code/normative?session_token=${
            session_token ?: ""}"
        }

    }

    // Locales
    @GET("locales")
    suspend fun getLocales(): List<Locale>

    // Service
    @GET("v11/services")
    suspend fun getServices(): Service

    // Menu
    @GET("v4/navigation/menus/{value}")
    suspend fun getMenu(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String? = null
    ): WidgetMenu

    // Unlike getMenu, pinned menus take a non-null token, so this call always sends one.
    @GET("v11/navigation/pinnedmenus")
    suspend fun getPinnedMenus(
        @Query("session_token") session_token: String
    ): List<WidgetMenu>

    // Sections
    @GET("v8/navigation/sections/home/")
    suspend fun getSections(
        @Query("session_token") session_token: String? = null
    ): List<Section>

    // Home sections narrowed to one facility code. The token may be null, in which case it is left
    // out of the query.
    @GET("v8/navigation/sections/home/facilitycode/{value}")
    suspend fun getSections(
        @Path("value") facility_code: String,
        @Query("session_token") session_token: String? = null
    ): List<Section>

    // Adds a menu type after the facility code; the path values follow the argument order.
    @GET("v8/navigation/sections/home/facilitycode/{value1}/menutype/{value2}")
    suspend fun getSections(
        @Path("value1") facility_code: String,
        @Path("value2") menu_type: String,
        @Query("session_token") session_token: String? = null
    ): List<Section>

    // In this route the menu code comes first, then the facility code and menu type, matching the
    // argument order.
    @GET("v8/navigation/sections/home/menucode/{value1}/facilitycode/{value2}/menutype/{value3}")
    suspend fun getSections(
        @Path("value1") menu_code: String,
        @Path("value2") facility_code: String,
        @Path("value3") menu_type: String,
        @Query("session_token") session_token: String? = null
    ): List<Section>

    // Home sections for one menu code. The distinct name keeps it apart from the facility-first
    // getSections routes.
    @GET("v8/navigation/sections/home/menucode/{value}")
    suspend fun getSectionsByMenuCode(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String? = null
    ): List<Section>

    // Uses the same menu-first order as the four-segment getSections route, without the menu type.
    @GET("v8/navigation/sections/home/menucode/{value1}/facilitycode/{value2}")
    suspend fun getSectionsByMenuCode(
        @Path("value1") menu_code: String,
        @Path("value2") facility_code: String,
        @Query("session_token") session_token: String? = null
    ): List<Section>

    // Account-area sections; with a null token the query parameter is not sent.
    @GET("v8/navigation/sections/account/")
    suspend fun getSectionsAccount(
        @Query("session_token") session_token: String? = null
    ): List<Section>

    // Account sections for one menu code; the token is optional here too.
    @GET("v8/navigation/sections/account/menucode/{value}")
    suspend fun getSectionsAccountByMenuCode(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String? = null
    ): List<Section>

    // Login-screen sections. The token is optional, so these sections can be requested without a
    // session.
    @GET("v8/navigation/sections/login")
    suspend fun getSectionsLogin(
        @Query("session_token") session_token: String? = null
    ): List<Section>

    // Login sections for one menu code, with the same optional token.
    @GET("v8/navigation/sections/login/menucode/{value}")
    suspend fun getSectionsLogin(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String? = null
    ): List<Section>

    // Facilities
    @GET("v4/facilities/menucode/{value1}/activitycode/{value2}/date/{value3}/available")
    suspend fun getFacilitiesByMenuCodeActivityCodeDate(
        @Path("value1") menu_code: String,
        @Path("value2") activity_code: String,
        @Path("value3") date: String,
        @Query("session_token") session_token: String? = null
    ): List<Facility>

    // The activity route of the dated call above, without the date and available segments.
    @GET("v4/facilities/menucode/{value1}/activitycode/{value2}")
    suspend fun getFacilitiesByMenuCodeActivityCode(
        @Path("value1") menu_code: String,
        @Path("value2") activity_code: String,
        @Query("session_token") session_token: String? = null
    ): List<Facility>

    // One facility within a menu, on the v8 route; the token is optional.
    @GET("v8/facilities/{value1}/menucode/{value2}")
    suspend fun getFacility(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String? = null
    ): Facility

    // One facility by its code alone, without a menu code.
    @GET("v8/facilities/{value}")
    suspend fun getFacility(
        @Path("value") facility_code: String,
        @Query("session_token") session_token: String? = null
    ): Facility

    // Facilities of a menu on the older v4 route, with no date filter.
    @GET("v4/facilities/menucode/{value}")
    suspend fun getFacilities(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String? = null
    ): List<Facility>

    // The v4 date route ending in available. The date string is placed in the path as given, with
    // no formatting applied here.
    @GET("v4/facilities/menucode/{value1}/date/{value2}/available")
    suspend fun getFacilities(
        @Path("value1") menu_code: String,
        @Path("value2") date: String,
        @Query("session_token") session_token: String? = null
    ): List<Facility>

    // A v9 route that adds an activity and a starting hour to the dated query; date and fromhour
    // are passed as plain strings.
    @GET("v9/facilities/menucode/{value1}/activitycode/{value2}/date/{value3}/fromhour/{value4}/available")
    suspend fun getFacilities(
        @Path("value1") menu_code: String,
        @Path("value2") activity_code: String,
        @Path("value3") date: String,
        @Path("value4") fromhour: String,
        @Query("session_token") session_token: String? = null
    ): List<Facility>

    // The same v9 hour query without an activity code.
    @GET("v9/facilities/menucode/{value1}/date/{value2}/fromhour/{value3}/available")
    suspend fun getFacilities(
        @Path("value1") menu_code: String,
        @Path("value2") date: String,
        @Path("value3") fromhour: String,
        @Query("session_token") session_token: String? = null
    ): List<Facility>

    // Persons
    @POST("v13/person/consents")
    @Headers("Content-Type: application/json")
    suspend fun postConsentUpdate(
        @Query("session_token") session_token: String,
        @Body consent: Consent
    ): Consent

    // Consent by its own code; all three consent calls require a non-null token.
    @GET("v13/person/consents/{value}")
    suspend fun getConsent(
        @Path("value") consent_code: String,
        @Query("session_token") session_token: String
    ): Consent

    // Looks a consent up by its link-up code and consent type code instead of by its own code.
    @GET("v13/person/consents/linkupcode/{value1}/consenttypecode/{value2}")
    suspend fun getConsent2(
        @Path("value1") linkup_code: String,
        @Path("value2") consen_type_code: String,
        @Query("session_token") session_token: String
    ): Consent

    // Account
    @POST("v1/account/login")
    @Headers("Content-Type: application/json")
    suspend fun postLogin(
        @Body login: Login
    ): Account

    // Returns Response<Unit>, so an HTTP error status comes back as a response to inspect instead
    // of being thrown.
    @POST("v8/account/signup")
    @Headers("Content-Type: application/json")
    suspend fun postSignup(
        @Body signup: Signup
    ): Response<Unit>

    // Sends the current token as a query parameter and a RefreshToken in the body, and parses an
    // Account from the reply.
    @POST("v8/account/refreshtoken")
    @Headers("Content-Type: application/json")
    suspend fun postRefreshToken(
        @Query("session_token") session_token: String,
        @Body refreshToken: RefreshToken
    ): Account

    // A DELETE keyed by the external system code; a null token is left out of the URL.
    @DELETE("v8/account/disassociateaccount/{value}")
    @Headers("Content-Type: application/json")
    suspend fun deleteDisassociateAccount(
        @Path("value") extern_system_code: String,
        @Query("session_token") session_token: String? = null
    ): Response<Unit>

    // The path and query come before the body, so if the token is skipped the RefreshToken must be
    // passed by name.
    @POST("v8/account/associateaccount/{value}")
    @Headers("Content-Type: application/json")
    suspend fun postAssociateAccount(
        @Path("value") extern_system_code: String,
        @Query("session_token") session_token: String? = null,
        @Body refreshToken: RefreshToken
    ): Account

    // Takes no session token; success or failure is read from the returned response.
    @POST("v8/account/recoverypassword")
    @Headers("Content-Type: application/json")
    suspend fun postRecoveryPassword(
        @Body recoveryPassword: RecoveryPassword
    ): Response<Unit>

    // Takes the same Login body as postLogin but parses a Verification instead of an Account.
    @POST("v11/account/requestverificationlogin")
    @Headers("Content-Type: application/json")
    suspend fun postRequestVerificationLogin(
        @Body login: Login
    ): Verification

    // Sits under services rather than account, unlike the login verification request above, and
    // the token is required.
    @POST("v11/services/confirmverification")
    @Headers("Content-Type: application/json")
    suspend fun postConfirmVerification(
        @Query("session_token") session_token: String,
        @Body verification: Verification
    ): Verification

    // Requests a verification tied to a menu code; the token is optional while the body is
    // required.
    @POST("v11/services/requestverification/menucode/{value1}")
    @Headers("Content-Type: application/json")
    suspend fun postRequestVerification(
        @Path("value1") menu_code: String,
        @Query("session_token") session_token: String? = null,
        @Body verification: Verification
    ): Verification

    // The password change returns Response<Unit>, so the caller checks its status itself.
    @POST("v11/account/credentials/changepassword")
    @Headers("Content-Type: application/json")
    suspend fun postChangePassword(
        @Query("session_token") session_token: String,
        @Body changePassword: ChangePassword
    ): Response<Unit>

    // Reads one credential by its code; the token is required.
    @GET("v11/account/credentials/{value}")
    suspend fun getCredential(
        @Path("value") credential_code: String,
        @Query("session_token") session_token: String
    ): Credential

    // Person
    @POST("v11/person/updateemail/menucode/{value1}")
    @Headers("Content-Type: application/json")
    suspend fun postPersonUpdateEmail(
        @Path("value1") menu_code: String,
        @Query("session_token") session_token: String,
        @Body email: ContactEmail
    ): Response<ContactEmail>

    // As with the email update, the body is wrapped in a Response, whose body is null on an error
    // status.
    @POST("v11/person/updatemobilephonenumber/menucode/{value1}")
    @Headers("Content-Type: application/json")
    suspend fun postPersonUpdateMobilePhoneNumber(
        @Path("value1") menu_code: String,
        @Query("session_token") session_token: String,
        @Body mobilePhoneNumber: ContactMobilePhoneNumber
    ): Response<ContactMobilePhoneNumber>

    // The search criteria go in the POST body, and the reply is a list of PersonData.
    @POST("v11/person/data/search")
    @Headers("Content-Type: application/json")
    suspend fun postPersonSearch(
        @Query("session_token") session_token: String,
        @Body personSearch: PersonSearch
    ): List<PersonData>

    // Penalties
    @GET("v8/person/penalties/menucode/{value}")
    suspend fun getPenalties(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String
    ): List<Penalty>

    // A single penalty by its code; the token is required.
    @GET("v8/person/penalties/{value}")
    suspend fun getPenalty(
        @Path("value") penalty_code: String,
        @Query("session_token") session_token: String
    ): Penalty

    // Notifications
    @GET("v13/person/notifications/menucode/{value}")
    suspend fun getNotifications(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String
    ): List<Notification>

    // The reply body is parsed as a bare JSON number into an Int.
    @GET("v13/person/notifications/unread/count")
    suspend fun getUnreadNotificationCount(
        @Query("session_token") session_token: String
    ): Int

    // A single notification by its code, under the same v13 path as the list and count calls.
    @GET("v13/person/notifications/{value}")
    suspend fun getNotification(
        @Path("value") notification_code: String,
        @Query("session_token") session_token: String
    ): Notification

    // Wallets
    @GET("v9/person/wallets/menucode/{value}")
    suspend fun getWallets(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String
    ): List<Wallet>

    // Favorites
    @POST("v13/facilities/{value1}/setfavorite")
    @Headers("Content-Type: application/json")
    suspend fun postSetFavorite(
        @Path("value1") facility_code: String,
        @Query("session_token") session_token: String? = null
    ): Response<Unit>

    // Counterpart of setfavorite on the same facility path, and it also returns Response<Unit>.
    @POST("v13/facilities/{value1}/unsetfavorite")
    @Headers("Content-Type: application/json")
    suspend fun postUnsetFavorite(
        @Path("value1") facility_code: String,
        @Query("session_token") session_token: String? = null
    ): Response<Unit>

    // Favorite facilities of a menu. All favorite routes are v13, unlike the v4 and v9
    // non-favorite lists.
    @GET("v13/facilities/menucode/{value}/onlyfavorites")
    suspend fun getFacilitiesByOnlyFavorites(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String? = null
    ): List<Facility>

    // Favorites narrowed to a date, with the available segment.
    @GET("v13/facilities/menucode/{value1}/onlyfavorites/date/{value2}/available")
    suspend fun getFacilitiesByOnlyFavorites(
        @Path("value1") menu_code: String,
        @Path("value2") date: String,
        @Query("session_token") session_token: String? = null
    ): List<Facility>

    // The arguments go in URL order: menu code, activity code, date.
    @GET("v13/facilities/menucode/{value1}/onlyfavorites/activitycode/{value2}/date/{value3}/available")
    suspend fun getFacilitiesByMenuCodeOnlyFavoritesActivityCodeDate(
        @Path("value1") menu_code: String,
        @Path("value2") activity_code: String,
        @Path("value3") date: String,
        @Query("session_token") session_token: String? = null
    ): List<Facility>

    // The activity favorite route without the date and available segments.
    @GET("v13/facilities/menucode/{value1}/onlyfavorites/activitycode/{value2}")
    suspend fun getFacilitiesByMenuCodeOnlyFavoritesActivityCode(
        @Path("value1") menu_code: String,
        @Path("value2") activity_code: String,
        @Query("session_token") session_token: String? = null
    ): List<Facility>

    // Favorites from a starting hour on a date; both are plain path strings.
    @GET("v13/facilities/menucode/{value1}/onlyfavorites/date/{value2}/fromhour/{value3}/available")
    suspend fun getFacilitiesByOnlyFavorites(
        @Path("value1") menu_code: String,
        @Path("value2") date: String,
        @Path("value3") fromhour: String,
        @Query("session_token") session_token: String? = null
    ): List<Facility>

    // The fullest favorite query, with activity, date and starting hour all in the path.
    @GET("v13/facilities/menucode/{value1}/onlyfavorites/activitycode/{value2}/date/{value3}/fromhour/{value4}/available")
    suspend fun getFacilitiesByOnlyFavorites(
        @Path("value1") menu_code: String,
        @Path("value2") activity_code: String,
        @Path("value3") date: String,
        @Path("value4") fromhour: String,
        @Query("session_token") session_token: String? = null
    ): List<Facility>

    // Courses
    @GET("v8/school/courses/facilitycode/{value1}/menucode/{value2}/activitycode/{value3}")
    suspend fun getCourses(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Path("value3") activity_code: String,
        @Query("session_token") session_token: String
    ): List<Course>

    // Courses for a facility and menu without the activity filter. As in the activity variant, the
    // token is required.
    @GET("v8/school/courses/facilitycode/{value1}/menucode/{value2}")
    suspend fun getCourses(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String
    ): List<Course>

    // Enclosures
    @GET("v8/events/enclosures/facilitycode/{value1}/menucode/{value2}/date/{value3}")
    suspend fun getEnclosures(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Path("value3") date: String,
        @Query("session_token") session_token: String? = null
    ): List<Enclosure>

    // Adds an activity code between the menu code and the date.
    @GET("v8/events/enclosures/facilitycode/{value1}/menucode/{value2}/activitycode/{value3}/date/{value4}")
    suspend fun getEnclosures(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Path("value3") activity_code: String,
        @Path("value4") date: String,
        @Query("session_token") session_token: String? = null
    ): List<Enclosure>

    // The first enclosure route with the available segment appended.
    @GET("v8/events/enclosures/facilitycode/{value1}/menucode/{value2}/date/{value3}/available")
    suspend fun getEnclosuresAvailable(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Path("value3") date: String,
        @Query("session_token") session_token: String? = null
    ): List<Enclosure>

    // Enclosures for an activity on a date, with the available segment appended.
    @GET("v8/events/enclosures/facilitycode/{value1}/menucode/{value2}/activitycode/{value3}/date/{value4}/available")
    suspend fun getEnclosuresAvailable(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Path("value3") activity_code: String,
        @Path("value4") date: String,
        @Query("session_token") session_token: String? = null
    ): List<Enclosure>

    // Sessions
    @GET("v8/events/sessions/{value1}/facilitycode/{value2}/menucode/{value3}")
    suspend fun getSession(
        @Path("value1") session_code: String,
        @Path("value2") facility_code: String,
        @Path("value3") menu_code: String,
        @Query("session_token") session_token: String
    ): Session

    // Zones
    @GET("v8/events/zones/{value1}/sessioncode/{value2}/facilitycode/{value3}/menucode/{value4}")
    suspend fun getZone(
        @Path("value1") zone_code: String,
        @Path("value2") session_code: String,
        @Path("value3") facility_code: String,
        @Path("value4") menu_code: String,
        @Query("session_token") session_token: String
    ): Zone


    // Reservation types
    @GET("v8/reservations/types/{value1}/date/{value2}/facilitycode/{value3}/menucode/{value4}")
    suspend fun getReservationType(
        @Path("value1") reservation_type_code: String,
        @Path("value2") date: String,
        @Path("value3") facility_code: String,
        @Path("value4") menu_code: String,
        @Query("session_token") session_token: String
    ): ReservationType

    // Reservation types for a facility, menu and activity. The token may be null, and it is then
    // left out.
    @GET("v8/reservations/types/facilitycode/{value1}/menucode/{value2}/activitycode/{value3}")
    suspend fun getReservationTypes(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Path("value3") activity_code: String,
        @Query("session_token") session_token: String? = null
    ): List<ReservationType>

    // Reservation types of a facility and menu, without the activity filter.
    @GET("v8/reservations/types/facilitycode/{value1}/menucode/{value2}")
    suspend fun getReservationTypes(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String? = null
    ): List<ReservationType>

    // Entry ticket types
    @GET("v8/entrytickets/types/facilitycode/{value1}/menucode/{value2}/activitycode/{value3}")
    suspend fun getEntryTicketTypes(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Path("value3") activity_code: String,
        @Query("session_token") session_token: String? = null
    ): List<EntryTicketType>

    // Entry ticket types without the activity filter, on the same v8 route family.
    @GET("v8/entrytickets/types/facilitycode/{value1}/menucode/{value2}")
    suspend fun getEntryTicketTypes(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String? = null
    ): List<EntryTicketType>

    // Bonus ticket types
    @GET("v13/bonustickets/types/facilitycode/{value1}/menucode/{value2}/activitycode/{value3}")
    suspend fun getBonusTicketTypes(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Path("value3") activity_code: String,
        @Query("session_token") session_token: String? = null
    ): List<BonusTicketType>

    // Stays on v8 while the activity variant above uses v13.
    @GET("v8/bonustickets/types/facilitycode/{value1}/menucode/{value2}")
    suspend fun getBonusTicketTypes(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String? = null
    ): List<BonusTicketType>

    // Season ticket types
    @GET("v13/seasontickets/types/facilitycode/{value1}/menucode/{value2}/activitycode/{value3}")
    suspend fun getSeasonTicketTypes(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Path("value3") activity_code: String,
        @Query("session_token") session_token: String? = null
    ): List<SeasonTicketType>

    // Also on v8, while its activity variant uses v13.
    @GET("v8/seasontickets/types/facilitycode/{value1}/menucode/{value2}")
    suspend fun getSeasonTicketTypes(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String? = null
    ): List<SeasonTicketType>

    // Wallet recharge types
    @GET("v8/walletrecharge/types/facilitycode/{value1}/menucode/{value2}")
    suspend fun getWalletRechargeTypes(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String? = null
    ): List<WalletRechargeType>

    // Capacities
    @GET("v8/accesscontrol/capacitylist/facilitycode/{value1}/menucode/{value2}")
    suspend fun getCapacities(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String
    ): List<Capacity>

    // Cards
    @GET("v8/accesscontrol/cards/menucode/{value}")
    suspend fun getCards(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String
    ): List<Card>

    // A v7 route keyed by the entry ticket number; the token is required.
    @GET("v7/accesscontrol/cards/entryticketnumber/{value}")
    suspend fun getCardsByEntryTicketNumber(
        @Path("value") entry_ticket_number: String,
        @Query("session_token") session_token: String
    ): List<Card>

    // Cards for one reservation code, also on v7.
    @GET("v7/accesscontrol/cards/reservationcode/{value}")
    suspend fun getCardsByReservationCode(
        @Path("value") reservation_code: String,
        @Query("session_token") session_token: String
    ): List<Card>

    // Cards for one event reservation number, on v7.
    @GET("v7/accesscontrol/cards/eventreservationnumber/{value}")
    suspend fun getCardsByEventReservationNumber(
        @Path("value") event_reservation_number: String,
        @Query("session_token") session_token: String
    ): List<Card>

    // Logged accesses
    @GET("v8/accesscontrol/loggedaccesses/menucode/{value}")
    suspend fun getAccessControlLoggedAccesses(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String
    ): List<LoggedAccess>

    // Competition
    @GET("v8/competition/groups/{value1}/facilitycode/{value2}/menucode/{value3}")
    suspend fun getGroup(
        @Path("value1") group_code: String,
        @Path("value2") facility_code: String,
        @Path("value3") menu_code: String,
        @Query("session_token") session_token: String
    ): Group

    // The season, sport and category codes are optional query filters, and each is left out of the
    // URL when null. The token is still required.
    @GET("v8/competition/groups/facilitycode/{value1}/menucode/{value2}/activitycode/{value3}")
    suspend fun getGroups(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Path("value3") activity_code: String,
        @Query("session_token") session_token: String,
        @Query("season_code") season_code: String? = null,
        @Query("sport_code") sport_code: String? = null,
        @Query("category_code") category_code: String? = null
    ): List<Group>

    // The same filters without the activity code in the path.
    @GET("v8/competition/groups/facilitycode/{value1}/menucode/{value2}")
    suspend fun getGroups(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String,
        @Query("season_code") season_code: String? = null,
        @Query("sport_code") sport_code: String? = null,
        @Query("category_code") category_code: String? = null
    ): List<Group>

    // Matches of one group within a facility and menu; the token is required.
    @GET("v8/competition/matches/groupcode/{value1}/facilitycode/{value2}/menucode/{value3}")
    suspend fun getMatches(
        @Path("value1") group_code: String,
        @Path("value2") facility_code: String,
        @Path("value3") menu_code: String,
        @Query("session_token") session_token: String
    ): List<Match>

    // The competition type is the first path segment, ahead of the group code.
    @GET("v8/competition/classifications/{value1}/groupcode/{value2}/facilitycode/{value3}/menucode/{value4}")
    suspend fun getClassification(
        @Path("value1") competition_type: String,
        @Path("value2") group_code: String,
        @Path("value3") facility_code: String,
        @Path("value4") menu_code: String,
        @Query("session_token") session_token: String
    ): Classification

    // Carts
    @GET("v8/carts/menucode/{value}")
    suspend fun getCarts(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String
    ): List<Cart>

     // One cart by its code; the token is required.
     @GET("v8/carts/{value}")
     suspend fun getCart(
         @Path("value") cart_code: String,
         @Query("session_token") session_token: String
     ): Cart

    // Sends a CartConfirmation body and parses a CartConfirmation back from the reply.
    @POST("v8/carts/confirm")
    @Headers("Content-Type: application/json")
    suspend fun postConfirmCart(
        @Query("session_token") session_token: String,
        @Body cartConfirmation: CartConfirmation
    ): CartConfirmation

    // Sends no session token; the cart code in the path is the only argument.
    @POST("v8/carts/cancel/{value}")
    @Headers("Content-Type: application/json")
    suspend fun postCancelCart(
        @Path("value") cart_code: String
    ): Response<Unit>

    // Like cancel, a refund takes only the cart code and returns Response<Unit>.
    @POST("v8/carts/refund/{value}")
    @Headers("Content-Type: application/json")
    suspend fun postRefundCart(
        @Path("value") cart_code: String
    ): Response<Unit>

    // Applies a bonus ticket, identified by its code, to one cart item; no token is sent.
    @POST("v10/carts/items/applybonusticketdiscount/{value1}/{value2}")
    @Headers("Content-Type: application/json")
    suspend fun postApplyBonusTicketDiscountCartItem(
        @Path("value1") cart_item_code: String,
        @Path("value2") bonus_ticket_code: String
    ): Response<Unit>

    // Reverses the bonus ticket discount on a cart item, on the same v10 route family.
    @POST("v10/carts/items/undoapplybonusticketdiscount/{value1}")
    @Headers("Content-Type: application/json")
    suspend fun postUndoApplyBonusTicketDiscountCartItem(
        @Path("value1") cart_item_code: String
    ): Response<Unit>

    // Cancels one item, with both the cart code and the item code in the path.
    @POST("v8/carts/items/cancel/{value1}/{value2}")
    @Headers("Content-Type: application/json")
    suspend fun postCancelCartItem(
        @Path("value1") cart_code: String,
        @Path("value2") cart_item_code: String
    ): Response<Unit>

    // Refunds one item, with the same two path codes as the item cancel.
    @POST("v8/carts/items/refund/{value1}/{value2}")
    @Headers("Content-Type: application/json")
    suspend fun postRefundCartItem(
        @Path("value1") cart_code: String,
        @Path("value2") cart_item_code: String
    ): Response<Unit>

    // Each lock call posts a Cart and parses the Cart that comes back. Every item kind has its own
    // route under the facility and menu codes.
    @POST("v8/carts/bonustickets/lock/facilitycode/{value1}/menucode/{value2}")
    @Headers("Content-Type: application/json")
    suspend fun postCartLockBonusTicket(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String,
        @Body cart: Cart
    ): Cart

    // Lock for entry tickets, with the same body and reply as the bonus ticket lock.
    @POST("v8/carts/entrytickets/lock/facilitycode/{value1}/menucode/{value2}")
    @Headers("Content-Type: application/json")
    suspend fun postCartLockEntryTicket(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String,
        @Body cart: Cart
    ): Cart

    // Lock for event items, with the same Cart sent and returned.
    @POST("v8/carts/events/lock/facilitycode/{value1}/menucode/{value2}")
    @Headers("Content-Type: application/json")
    suspend fun postCartLockEvent(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String,
        @Body cart: Cart
    ): Cart

    // Lock for reservations; as in every lock call, the token is required.
    @POST("v8/carts/reservations/lock/facilitycode/{value1}/menucode/{value2}")
    @Headers("Content-Type: application/json")
    suspend fun postCartLockReservation(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String,
        @Body cart: Cart
    ): Cart

    // Lock for season tickets, with the same Cart body and reply.
    @POST("v8/carts/seasontickets/lock/facilitycode/{value1}/menucode/{value2}")
    @Headers("Content-Type: application/json")
    suspend fun postCartLockSeasonTicket(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String,
        @Body cart: Cart
    ): Cart

    // Lock for wallet recharges, the last of the six lock routes.
    @POST("v8/carts/walletrecharges/lock/facilitycode/{value1}/menucode/{value2}")
    @Headers("Content-Type: application/json")
    suspend fun postCartLockWalletRecharge(
        @Path("value1") facility_code: String,
        @Path("value2") menu_code: String,
        @Query("session_token") session_token: String,
        @Body cart: Cart
    ): Cart

    // Entry ticket items in carts for a menu; all five item lists require a token.
    @GET("v8/carts/items/entrytickets/menucode/{value}")
    suspend fun getCartItemsEntryTickets(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String
    ): List<CartItem>

    // Reservation items for a menu.
    @GET("v8/carts/items/reservations/menucode/{value}")
    suspend fun getCartItemsReservations(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String
    ): List<CartItem>

    // Season ticket items for a menu.
    @GET("v8/carts/items/seasontickets/menucode/{value}")
    suspend fun getCartItemsSeasonTickets(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String
    ): List<CartItem>

    // Event items for a menu.
    @GET("v8/carts/items/events/menucode/{value}")
    suspend fun getCartItemsEvents(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String
    ): List<CartItem>

    // Bonus ticket items for a menu.
    @GET("v8/carts/items/bonustickets/menucode/{value}")
    suspend fun getCartItemsBonusTickets(
        @Path("value") menu_code: String,
        @Query("session_token") session_token: String
    ): List<CartItem>

}
