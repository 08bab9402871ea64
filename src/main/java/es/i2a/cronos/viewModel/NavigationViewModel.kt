/*
 * Loads navigation data (sections, a menu and pinned menus) from the i2A API and publishes each
 * result through its own LiveData pair. Each public method first posts a loading state, then
 * launches a coroutine in viewModelScope that builds an I2AAPIService and awaits the call. Success
 * posts the returned data, and any exception reaches a per-call CoroutineExceptionHandler that
 * maps it to a network, API or unknown error on the same LiveData. The three flows share no state
 * beyond their own LiveData, so they may run at the same time.
 */
package es.i2a.cronos.viewModel

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import es.i2a.cronos.model.Error
import es.i2a.cronos.model.Section
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.service.I2AAPIService
import es.i2a.cronos.service.ResultWrapper
import java.io.IOException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import retrofit2.HttpException

class NavigationViewModel(private val application: Application) : ViewModel() {

    /**
     * Writable backing store for section results; observers read it through getSectionsLiveData,
     * and every update goes through postValue, so it works from whichever thread the coroutine or
     * handler runs on.
     */
    internal val _getSectionsLiveData = MutableLiveData<ResultWrapper<List<Section>>>()
    var getSectionsLiveData: LiveData<ResultWrapper<List<Section>>> = _getSectionsLiveData

    internal val _getMenuLiveData = MutableLiveData<ResultWrapper<WidgetMenu>>()
    val getMenuLiveData: LiveData<ResultWrapper<WidgetMenu>> = _getMenuLiveData

    internal val _getPinnedMenusLiveData = MutableLiveData<ResultWrapper<List<WidgetMenu>>>()
    val getPinnedMenusLiveData: LiveData<ResultWrapper<List<WidgetMenu>>> = _getPinnedMenusLiveData

    /**
     * section_location picks the endpoint family (1, 2 or 3), and in family 2 a menu_type of 0
     * means no menu type is sent.
     */
    fun getSections(url: String, section_location: Int, menu_code: String?, facility_code: String?, menu_type: Int, session_token: String) {
        // Loading is posted before the request starts, so observers see it before any success or
        // error.
        _getSectionsLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        // A failure inside the async block cancels the launched coroutine and lands here, since
        // launch is the root and this handler is installed on it.
        val handler = CoroutineExceptionHandler { _, exception ->
            if (exception is IOException) {
                _getSectionsLiveData.postValue(ResultWrapper.networkError())
            }
            else if (exception is HttpException) {
                try {
                    // An HTTP error body is parsed as the API's Error model, with an empty string
                    // when there is no response or body; malformed JSON falls through to
                    // unknownError.
                    val error = gson.fromJson(exception.response()?.errorBody()?.string() ?: "", Error::class.java)
                    _getSectionsLiveData.postValue(ResultWrapper.error(error, null))
                } catch (e: JsonSyntaxException) {
                    _getSectionsLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else {
                _getSectionsLiveData.postValue(ResultWrapper.unknownError())
            }
        }
        viewModelScope.launch(handler) {
            val data = async {
                loadSections(url, section_location, menu_code, facility_code, menu_type, session_token)
            }
            Log.i("i2AApi", "EndRequest <- getSectionsAsync")
            // loadSections yields different types across its branches, so its result is cast back
            // to the sections wrapper type here.
            _getSectionsLiveData.postValue(ResultWrapper.success(data.await()) as ResultWrapper<List<Section>>)
        }
    }

    /**
     * Opens a new service for the given base url on every call and returns whatever the chosen
     * endpoint returns.
     */
    private suspend fun loadSections(url: String, section_location: Int, menu_code: String?, facility_code: String?, menu_type: Int, session_token: String) =
        run {
            Log.i("i2AApi", "BeginRequest <- getSectionsAsync")
            val service = I2AAPIService(url)
            val i2AAPI = service.getI2AAPI()
            when (section_location) {
                // Login sections are always requested with an empty session token, whether or not
                // menu_code is given.
                1 -> {
                    if (menu_code != null) {
                        i2AAPI.getSectionsLogin(menu_code, "")
                    } else {
                        i2AAPI.getSectionsLogin(session_token = "")
                    }
                }
                // Branches on which optional filters are present, e.g. facility_code "F",
                // menu_type 0 and menu_code null call getSections with the facility code and
                // session_token only, while menu_type 3 would also send "3".
                2 -> {
                    if (facility_code != null && menu_type != 0) {
                        if (menu_code != null)
                            i2AAPI.getSections(menu_code, facility_code, menu_type.toString(), session_token)
                        else i2AAPI.getSections(facility_code, menu_type.toString(), session_token = session_token)
                    } else if (facility_code != null) {
                        if (menu_code != null)
                            i2AAPI.getSectionsByMenuCode(menu_code, facility_code, session_token)
                        else i2AAPI.getSections(facility_code, session_token = session_token)
                    } else {
                        if (menu_code != null)
                            i2AAPI.getSectionsByMenuCode(menu_code, session_token = session_token)
                        else i2AAPI.getSections(session_token = session_token)
                    }
                }
                // Account sections depend only on whether menu_code is present.
                3 -> {
                    if (menu_code != null)
                        i2AAPI.getSectionsAccountByMenuCode(menu_code, session_token)
                    else i2AAPI.getSectionsAccount(session_token)
                }
                else -> {
                }
            }
        }

    /**
     * Null menu_code or session_token are sent as empty strings rather than omitted.
     */
    fun getMenu(menu_code: String?, session_token: String?) {
        _getMenuLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val handler = CoroutineExceptionHandler { _, exception ->
            if (exception is IOException) {
                _getMenuLiveData.postValue(ResultWrapper.networkError())
            }
            else if (exception is HttpException) {
                try {
                    val error = gson.fromJson(exception.response()?.errorBody()?.string() ?: "", Error::class.java)
                    _getMenuLiveData.postValue(ResultWrapper.error(error, null))
                } catch (e: JsonSyntaxException) {
                    _getMenuLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else {
                _getMenuLiveData.postValue(ResultWrapper.unknownError())
            }
        }
        viewModelScope.launch(handler) {
            val widgetMenu = async {
                // The service is built with a null url here, unlike the other two flows, which
                // pass one in.
                val i2AAPI = I2AAPIService(null).getI2AAPI()
                i2AAPI.getMenu(menu_code ?: "", session_token ?: "")
            }
            _getMenuLiveData.postValue(ResultWrapper.success(widgetMenu.await()))
        }
    }

    /**
     * Same loading, error mapping and success sequence as getMenu, but on the pinned menus
     * LiveData and with the caller's url.
     */
    fun getPinnedMenus(url: String?, session_token: String?) {
        _getPinnedMenusLiveData.postValue(ResultWrapper.loading(null))
        val gson = GsonBuilder().create()
        val handler = CoroutineExceptionHandler { _, exception ->
            if (exception is IOException) {
                _getPinnedMenusLiveData.postValue(ResultWrapper.networkError())
            }
            else if (exception is HttpException) {
                try {
                    val error = gson.fromJson(exception.response()?.errorBody()?.string() ?: "", Error::class.java)
                    _getPinnedMenusLiveData.postValue(ResultWrapper.error(error, null))
                } catch (e: JsonSyntaxException) {
                    _getPinnedMenusLiveData.postValue(ResultWrapper.unknownError())
                }
            }
            else {
                _getPinnedMenusLiveData.postValue(ResultWrapper.unknownError())
            }
        }
        viewModelScope.launch(handler) {
            val pinnedmenus = async {
                val i2AAPI = I2AAPIService(url).getI2AAPI()
                // A null session_token is replaced by an empty string before the request.
                i2AAPI.getPinnedMenus(session_token ?: "")
            }
            _getPinnedMenusLiveData.postValue(ResultWrapper.success(pinnedmenus.await()))
        }
    }
}
