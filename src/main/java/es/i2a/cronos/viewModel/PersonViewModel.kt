/*
 * Starts remote requests for a person's data inside viewModelScope: search, phone and email
 * updates, reading and updating a consent, wallets, penalties, one penalty, notifications, one
 * notification and the unread notification count. Requests are cancelled when the view model is
 * cleared. Each public method posts loading, builds a Gson and a request-specific exception
 * handler that is given this view model, then launches a coroutine that awaits a helper and posts
 * its result. Failures thrown inside that coroutine reach the handler, never the caller. Calling a
 * method again while its request runs starts a second coroutine posting to the same LiveData.
 */
package es.i2a.cronos.viewModel

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import es.i2a.cronos.model.Consent
import es.i2a.cronos.model.ContactEmail
import es.i2a.cronos.model.ContactMobilePhoneNumber
import es.i2a.cronos.model.Notification
import es.i2a.cronos.model.Penalty
import es.i2a.cronos.model.PersonData
import es.i2a.cronos.model.PersonSearch
import es.i2a.cronos.model.Wallet
import es.i2a.cronos.service.ResultWrapper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Exposes one pair of LiveData per remote call: an internal MutableLiveData the view model and its
 * exception handlers post to and a read-only LiveData for observers. Every call posts loading
 * first, then exactly one of success or error.
 */
class PersonViewModel(private val application: Application) : ViewModel() {

 internal val _postPersonDataSearchLiveData = MutableLiveData<ResultWrapper<List<PersonData>?>>()
    /**
     * postValue hands values to the main thread later, so if the result is posted before loading
     * is dispatched, it replaces loading and an observer may see only the result.
     */
    val postPersonDataSearchLiveData: LiveData<ResultWrapper<List<PersonData>?>> = _postPersonDataSearchLiveData

    /**
     * Returns nothing; the outcome arrives only through postPersonDataSearchLiveData, and a null
     * url or session_token is passed on unchanged to the helper.
     */
    fun postPersonSearch(url: String?, session_token: String?, personSearch: PersonSearch) {
        _postPersonDataSearchLiveData.postValue(ResultWrapper.loading(null))

        // A fresh Gson with no options, equivalent to Gson(), is made on every call and kept only
        // by the handler.
        val gson = GsonBuilder().create()
        // An HttpException's reply is decoded into an error, an IOException is reported as
        // networkError, and anything else as unknownError.
        val handler = PersonSearchExceptionHandler(CoroutineExceptionHandler, this, gson)

        // The handler sits on the root launch: an exception in the async child cancels this
        // coroutine and surfaces there, while cancellation from clearing the view model is not
        // passed to a CoroutineExceptionHandler and so posts nothing.
        viewModelScope.launch(handler) {
            // async followed at once by await runs the request in a child coroutine and suspends
            // until it finishes, so success is posted only with the result in hand.
            val personSearchResult = async { personSearchResult(url, session_token, personSearch) }.await()
            _postPersonDataSearchLiveData.postValue(ResultWrapper.success(personSearchResult))
        }
    }

    internal val _postPersonUpdateMobilePhoneNumberLiveData =
        MutableLiveData<ResultWrapper<ContactMobilePhoneNumber?>>()
    val postPersonUpdateMobilePhoneNumberLiveData: LiveData<ResultWrapper<ContactMobilePhoneNumber?>> =
        _postPersonUpdateMobilePhoneNumberLiveData

    fun postPersonUpdateMobilePhoneNumber(
        url: String?,
        menu_code: String?,
        session_token: String?,
        mobilePhoneNumber: ContactMobilePhoneNumber
    ) {
        _postPersonUpdateMobilePhoneNumberLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        // The bare CoroutineExceptionHandler argument is that interface's companion object Key,
        // the context key for exception handlers.
        val handler = PersonViewModelPostPersonUpdateMobilePhoneNumberExceptionHandler(CoroutineExceptionHandler, this, gson)

        viewModelScope.launch(handler) {
            // Unlike search or consent, this helper yields a Retrofit Response, so the HTTP status
            // has to be checked here instead of arriving as a thrown exception.
            val response =
                async { mobilePhoneNumberUpdateResult(url, menu_code, session_token, mobilePhoneNumber) }.await()
            // A refusal goes to the exception handler, as a thrown HttpException does elsewhere.
            if (!response.isSuccessful) throw HttpException(response)
            // body() can be null even for a 2xx reply, for example a 204 with no content, and that
            // null is then posted as a success.
            val updatedMobilePhoneNumber = response.body()
            _postPersonUpdateMobilePhoneNumberLiveData.postValue(ResultWrapper.success(updatedMobilePhoneNumber))
        }
    }

    internal val _postPersonUpdateEmailLiveData = MutableLiveData<ResultWrapper<ContactEmail?>>()
    val postPersonUpdateEmailLiveData: LiveData<ResultWrapper<ContactEmail?>> = _postPersonUpdateEmailLiveData

    fun postPersonUpdateEmail(url: String?, menu_code: String?, session_token: String?, email: ContactEmail) {
        _postPersonUpdateEmailLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val handler = PersonViewModelPostPersonUpdateEmailExceptionHandler(CoroutineExceptionHandler, this, gson)

        viewModelScope.launch(handler) {
            val response = async { emailUpdateResult(url, menu_code, session_token, email) }.await()
            // Same check as the phone update: any status outside 200 to 299, such as 409, becomes
            // an HttpException for the email handler.
            if (!response.isSuccessful) throw HttpException(response)
            val updatedEmail = response.body()
            _postPersonUpdateEmailLiveData.postValue(ResultWrapper.success(updatedEmail))
        }
    }

    internal val _getConsentLiveData = MutableLiveData<ResultWrapper<Consent?>>()
    val getConsentLiveData: LiveData<ResultWrapper<Consent?>> = _getConsentLiveData

    /**
     * consent_type_code is the only String parameter that cannot be null; the others pass null on
     * to the helper.
     */
    fun getConsent(
        url: String?, consent_code: String?, linkup_code: String?, consent_type_code: String, session_token: String?
    ) {
        _getConsentLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val handler = ConsentExceptionHandler(CoroutineExceptionHandler, this, gson)

        viewModelScope.launch(handler) {
            // The helper takes the arguments in a different order from this method: session_token
            // goes third, ahead of linkup_code and consent_type_code.
            val consent =
                async { consentResult(url, consent_code, session_token, linkup_code, consent_type_code) }.await()
            _getConsentLiveData.postValue(ResultWrapper.success(consent))
        }
    }

    internal val _postConsentUpdateLiveData = MutableLiveData<ResultWrapper<Consent?>>()
    val postConsentUpdateLiveData: LiveData<ResultWrapper<Consent?>> = _postConsentUpdateLiveData

    fun postConsentUpdate(url: String?, session_token: String?, consent: Consent) {
        _postConsentUpdateLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val handler = ConsentUpdateExceptionHandler(CoroutineExceptionHandler, this, gson)

        viewModelScope.launch(handler) {
            // Whatever the helper returns, null included, is posted as success; no status check is
            // made here.
            val updatedConsent = async { consentUpdateResult(url, session_token, consent) }.await()
            _postConsentUpdateLiveData.postValue(ResultWrapper.success(updatedConsent))
        }
    }

    internal val _getWalletsLiveData = MutableLiveData<ResultWrapper<List<Wallet>?>>()
    val getWalletsLiveData: LiveData<ResultWrapper<List<Wallet>?>> = _getWalletsLiveData

    /**
     * menu_code is non-null here, whereas the contact update methods accept a null menu_code.
     */
    fun getWallets(url: String?, menu_code: String, session_token: String?) {
        _getWalletsLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val handler = WalletsExceptionHandler(CoroutineExceptionHandler, this, gson)

        viewModelScope.launch(handler) {
            val wallets = async { walletsResult(url, menu_code, session_token) }.await()
            _getWalletsLiveData.postValue(ResultWrapper.success(wallets))
        }
    }

    internal val _getPenaltiesLiveData = MutableLiveData<ResultWrapper<List<Penalty>?>>()
    val getPenaltiesLiveData: LiveData<ResultWrapper<List<Penalty>?>> = _getPenaltiesLiveData

    fun getPenalties(url: String?, menu_code: String, session_token: String?) {
        _getPenaltiesLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val handler = PenaltiesExceptionHandler(CoroutineExceptionHandler, this, gson)

        viewModelScope.launch(handler) {
            // A failure inside the child coroutine is rethrown by await, so the success post below
            // is skipped and the penalties handler takes over.
            val penalties = async { penaltiesResult(url, menu_code, session_token) }.await()
            _getPenaltiesLiveData.postValue(ResultWrapper.success(penalties))
        }
    }

    internal val _getPenaltyLiveData = MutableLiveData<ResultWrapper<Penalty?>>()
    val getPenaltyLiveData: LiveData<ResultWrapper<Penalty?>> = _getPenaltyLiveData

    /**
     * Fetches a single penalty by penalty_code into its own LiveData, apart from the list from
     * getPenalties, so a list request and a detail request can be in flight together.
     */
    fun getPenalty(url: String?, penalty_code: String, session_token: String?) {
        _getPenaltyLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val handler = PenaltyExceptionHandler(CoroutineExceptionHandler, this, gson)

        viewModelScope.launch(handler) {
            val penalty = async { penaltyResult(url, penalty_code, session_token) }.await()
            _getPenaltyLiveData.postValue(ResultWrapper.success(penalty))
        }
    }

    internal val _getNotificationsLiveData = MutableLiveData<ResultWrapper<List<Notification>?>>()
    val getNotificationsLiveData: LiveData<ResultWrapper<List<Notification>?>> = _getNotificationsLiveData

    fun getNotifications(url: String?, menu_code: String, session_token: String?) {
        _getNotificationsLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val handler = NotificationsExceptionHandler(CoroutineExceptionHandler, this, gson)

        viewModelScope.launch(handler) {
            // Like the other list calls, a null list from the helper is posted as a success, not
            // as an error.
            val notifications = async { notificationsResult(url, menu_code, session_token) }.await()
            _getNotificationsLiveData.postValue(ResultWrapper.success(notifications))
        }
    }

    internal val _getNotificationLiveData = MutableLiveData<ResultWrapper<Notification?>>()
    val getNotificationLiveData: LiveData<ResultWrapper<Notification?>> = _getNotificationLiveData

    /**
     * Keeps one notification separate from getNotificationsLiveData, so opening one does not
     * replace the loaded list.
     */
    fun getNotification(url: String?, notification_code: String, session_token: String?) {
        _getNotificationLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val handler = NotificationExceptionHandler(CoroutineExceptionHandler, this, gson)

        viewModelScope.launch(handler) {
            val notification = async { notificationResult(url, notification_code, session_token) }.await()
            _getNotificationLiveData.postValue(ResultWrapper.success(notification))
        }
    }

    internal val _getUnreadNotificationCountLiveData = MutableLiveData<ResultWrapper<Int?>>()
    val getUnreadNotificationCountLiveData: LiveData<ResultWrapper<Int?>> = _getUnreadNotificationCountLiveData

    /**
     * Needs only the session token; the helper receives no url or menu code.
     */
    fun getUnreadNotificationCount(session_token: String?) {
        _getUnreadNotificationCountLiveData.postValue(ResultWrapper.loading(null))

        val gson = GsonBuilder().create()
        val handler = UnreadNotificationCountExceptionHandler(CoroutineExceptionHandler, this, gson)

        viewModelScope.launch(handler) {
            Log.i("i2AApi", "BeginRequest <- getUnreadNotificationCountAsync")
            // The Deferred is kept and awaited only in the post below, so the EndRequest log line
            // runs as soon as the request has been started, without waiting for it to finish.
            val unreadNotificationCount = async {
                unreadNotificationCountResult(session_token)
            }
            Log.i("i2AApi", "EndRequest <- getUnreadNotificationCountAsync")
            // await rethrows any failure from the child, which then goes to the unread count
            // handler instead of posting success.
            _getUnreadNotificationCountLiveData.postValue(ResultWrapper.success(unreadNotificationCount.await()))
        }
    }

}
