/*
 * Runs the account and session requests behind login, token refresh, credentials, password change
 * and recovery, signup and external-system association, and publishes each outcome through its own
 * LiveData. Each public method posts a loading state, builds a Gson and a per-call exception
 * handler, and starts a coroutine in viewModelScope that awaits a suspend helper. Calls that
 * return a model post it as success directly. The calls with no reply model check the HTTP status
 * and decode any error body themselves. Observers read only the public getters, while the backing
 * MutableLiveData fields are internal, so the handlers given this view model can reach them within
 * the module.
 */
package es.i2a.cronos.viewModel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.ChangePassword
import es.i2a.cronos.model.Credential
import es.i2a.cronos.model.Error
import es.i2a.cronos.model.Login
import es.i2a.cronos.model.RecoveryPassword
import es.i2a.cronos.model.RefreshToken
import es.i2a.cronos.model.Signup
import es.i2a.cronos.model.Verification
import es.i2a.cronos.service.ResultWrapper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class AccountViewModel(private val application: Application) : ViewModel() {

    /**
     * Each pair below follows one shape: an internal MutableLiveData that this class writes and a
     * read-only getter for observers. Observers see loading first, then either success or an error
     * state for that single operation.
     */
    internal val _postLoginLiveData = MutableLiveData<ResultWrapper<Account>>()
    val postLoginLiveData: LiveData<ResultWrapper<Account>>
        get() = _postLoginLiveData

    internal val _postRequestVerificationLoginLiveData = MutableLiveData<ResultWrapper<Verification>>()
    val postRequestVerificationLoginLiveData: LiveData<ResultWrapper<Verification>>
        get() = _postRequestVerificationLoginLiveData

    internal val _postRefreshTokenLiveData = MutableLiveData<ResultWrapper<Account>>()
    val postRefreshTokenLiveData: LiveData<ResultWrapper<Account>>
        get() = _postRefreshTokenLiveData

    internal val _getCredentialLiveData = MutableLiveData<ResultWrapper<Credential>>()
    /**
     * Unlike the other getters, this one is typed MutableLiveData, so a caller holding it can also
     * post values into the credential stream.
     */
    val getCredentialLiveData: MutableLiveData<ResultWrapper<Credential>>
        get() = _getCredentialLiveData

    internal val _postChangePasswordLiveData = MutableLiveData<ResultWrapper<String>>()
    val postChangePasswordLiveData: LiveData<ResultWrapper<String>>
        get() = _postChangePasswordLiveData

    internal val _postRecoveryPasswordLiveData = MutableLiveData<ResultWrapper<String>>()
    val postRecoveryPasswordLiveData: LiveData<ResultWrapper<String>>
        get() = _postRecoveryPasswordLiveData

    internal val _postSignupLiveData = MutableLiveData<ResultWrapper<String>>()
    val postSignupLiveData: LiveData<ResultWrapper<String>>
        get() = _postSignupLiveData

    internal val _postAssociateAccountLiveData = MutableLiveData<ResultWrapper<Account>>()
    val postAssociateAccountLiveData: LiveData<ResultWrapper<Account>>
        get() = _postAssociateAccountLiveData

    internal val _deleteDisassociateAccountLiveData = MutableLiveData<ResultWrapper<String>>()
    val deleteDisassociateAccountLiveData: LiveData<ResultWrapper<String>>
        get() = _deleteDisassociateAccountLiveData

    /* ---------------------------------------------------------------------------------------------
    * Sec: Login
    --------------------------------------------------------------------------------------------- */

    /**
     *  Login account.
     * */
    fun postLogin(url: String?, login: Login) {
        // postValue may be called from any thread and hands the value to the main thread later. If
        // success is posted before that hand-off runs, only the latest value is delivered, so an
        // observer can miss the loading state on a fast reply.
        _postLoginLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        // An HttpException's reply is decoded into an error, an IOException is reported as
        // networkError, and anything else as unknownError.
        val handler = PostLoginExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            // async followed by an immediate await runs the request in sequence. If
            // postLoginResult throws, the failure cancels this launch and goes to the handler, so
            // the success post below never runs.
            val responseDeferred = async { postLoginResult(url, login) }
            val response = responseDeferred.await()
            _postLoginLiveData.postValue(ResultWrapper.success(response))
        }
    }

    /**
     * Request verification login.
     * */
    fun postRequestVerificationLogin(url: String?, login: Login) {
        _postRequestVerificationLoginLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val handler = PostRequestVerificationLoginExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            val responseDeferred = async { postRequestVerificationLoginResult(url, login) }
            val response = responseDeferred.await()
            _postRequestVerificationLoginLiveData.postValue(ResultWrapper.success(response))
        }
    }

    /**
     * Refresh token account.
     * */
    fun postRefreshToken(url: String?, session_token: String?, refreshToken: RefreshToken) {
        _postRefreshTokenLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val handler = PostRefreshTokenExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            // session_token is nullable and is passed to the helper unchanged; nothing in this
            // method checks it before the request.
            val responseDeferred = async { postRefreshTokenResult(url, session_token, refreshToken) }
            val response = responseDeferred.await()
            _postRefreshTokenLiveData.postValue(ResultWrapper.success(response))
        }
    }

    /* ---------------------------------------------------------------------------------------------
    * Sec: Account
    --------------------------------------------------------------------------------------------- */

    /**
     * Get credential account.
     * */
    fun getCredential(url: String?, credential_code: String, session_token: String?) {
        _getCredentialLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val handler = GetCredentialExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            // credential_code is required, while url and session_token may be null; all three are
            // passed to the helper as given.
            val responseDeferred = async { getCredentialResult(url, credential_code, session_token) }
            val response = responseDeferred.await()
            _getCredentialLiveData.postValue(ResultWrapper.success(response))
        }
    }

    /**
     * Change account password.
     * */
    fun postChangePassword(url: String?, session_token: String?, changePassword: ChangePassword) {
        // Unlike the calls that return a model, this flow reads the HTTP status itself and leaves
        // only thrown exceptions to the handler.
        _postChangePasswordLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val handler = PostChangePasswordExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            // The helper returns the raw response rather than a parsed body, because a password
            // change has no reply model to publish.
            val responseChangePasswordDeferred = async { postChangePasswordResult(url, session_token, changePassword) }
            val responseChangePassword = responseChangePasswordDeferred.await()
            if (responseChangePassword.isSuccessful) {
                // A successful reply has no body to publish, so success carries the literal
                // no_data; observers should go by the status, not the string.
                _postChangePasswordLiveData.postValue(ResultWrapper.success("no_data"))
            } else {
                try {
                    // errorBody() can be null, and string() reads the whole body. A null or empty
                    // result falls to unknownError below. Any exception other than
                    // JsonSyntaxException raised while reading leaves this try and goes to the
                    // handler.
                    val msgError = responseChangePassword.errorBody()?.string()
                    if (!msgError.isNullOrEmpty()) {
                        // Example: a 400 reply whose body is a JSON object is decoded into Error
                        // and posted with null data. A plain-text body that Gson cannot map to an
                        // object throws JsonSyntaxException and is caught below.
                        val error = gson.fromJson(msgError, Error::class.java)
                        _postChangePasswordLiveData.postValue(ResultWrapper.error(error, null))
                    } else {
                        _postChangePasswordLiveData.postValue(ResultWrapper.unknownError())
                    }
                } catch (e: JsonSyntaxException) {
                    // Malformed error JSON is reported the same way as a missing body, so
                    // observers cannot tell the two apart.
                    _postChangePasswordLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
    }

    /**
     * Request recovery password.
     * */
    fun postRecoveryPassword(url: String?, recoveryPassword: RecoveryPassword) {
        // Recovery takes no session token; its status check and its three error outcomes match
        // postChangePassword.
        _postRecoveryPasswordLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val handler = PostRecoveryPasswordExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            val responseRecoveryPasswordDeferred = async { postRecoveryPasswordResult(url, recoveryPassword) }
            val responseRecoveryPassword = responseRecoveryPasswordDeferred.await()
            if (responseRecoveryPassword.isSuccessful) {
                _postRecoveryPasswordLiveData.postValue(ResultWrapper.success("no_data"))
            } else {
                try {
                    val msgError = responseRecoveryPassword.errorBody()?.string()
                    if (!msgError.isNullOrEmpty()) {
                        val error = gson.fromJson(msgError, Error::class.java)
                        _postRecoveryPasswordLiveData.postValue(ResultWrapper.error(error, null))
                    } else {
                        _postRecoveryPasswordLiveData.postValue(ResultWrapper.unknownError())
                    }
                } catch (e: JsonSyntaxException) {
                    _postRecoveryPasswordLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
    }

    /**
     * Signup account.
     * */
    fun postSignup(url: String?, signup: Signup) {
        // Signup also has no reply model, so it posts no_data on success and decodes the error
        // body the same way as the password flows.
        _postSignupLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val handler = PostSignupExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            val responseRecoveryPasswordDeferred = async { postSignupResult(url, signup) }
            val responseRecoveryPassword = responseRecoveryPasswordDeferred.await()
            if (responseRecoveryPassword.isSuccessful) {
                _postSignupLiveData.postValue(ResultWrapper.success("no_data"))
            } else {
                try {
                    val msgError = responseRecoveryPassword.errorBody()?.string()
                    if (!msgError.isNullOrEmpty()) {
                        val error = gson.fromJson(msgError, Error::class.java)
                        _postSignupLiveData.postValue(ResultWrapper.error(error, null))
                    } else {
                        _postSignupLiveData.postValue(ResultWrapper.unknownError())
                    }
                } catch (e: JsonSyntaxException) {
                    _postSignupLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
    }

    /**
     * Associate an account to a client.
     * */
    fun postAssociateAccount(extern_system_code: String, session_token: String?, refreshToken: RefreshToken) {
        // Association is addressed by extern_system_code instead of a url. The refreshToken body
        // and session token are forwarded to the helper, and the returned Account is posted as
        // success.
        _postAssociateAccountLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val handler = PostAssociateAccountExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            val responseDeferred = async { postAssociateAccountResult(extern_system_code, session_token, refreshToken) }
            val response = responseDeferred.await()
            _postAssociateAccountLiveData.postValue(ResultWrapper.success(response))
        }
    }

    /**
     * Disassociate an account from an external system.
     * */
    fun deleteDisassociateAccount(extern_system_code: String, session_token: String?) {
        // Disassociation returns no model, so it uses the status check from postChangePassword. A
        // failure ends as a decoded Error when the body parses, and as unknownError when the body
        // is null, empty or not valid JSON.
        _deleteDisassociateAccountLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val handler = DeleteDisassociateAccountExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            val responseChangePasswordDeferred = async { deleteDisassociateAccountResult(extern_system_code, session_token) }
            val responseDisassociateAccount = responseChangePasswordDeferred.await()
            if (responseDisassociateAccount.isSuccessful) {
                _deleteDisassociateAccountLiveData.postValue(ResultWrapper.success("no_data"))
            } else {
                try {
                    val msgError = responseDisassociateAccount.errorBody()?.string()
                    if (!msgError.isNullOrEmpty()) {
                        val error = gson.fromJson(msgError, Error::class.java)
                        _deleteDisassociateAccountLiveData.postValue(ResultWrapper.error(error, null))
                    } else {
                        _deleteDisassociateAccountLiveData.postValue(ResultWrapper.unknownError())
                    }
                } catch (e: JsonSyntaxException) {
                    _deleteDisassociateAccountLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
    }
}
