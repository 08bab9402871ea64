/*
 * Connects cart network calls to observable state for the UI. Each public method posts a loading
 * value to its own LiveData holder, launches a coroutine in viewModelScope that runs a fetch, and
 * posts the outcome to that holder. The read methods (carts, cart items, a single cart, cart
 * confirmation) publish the fetched value as success. The cancel, refund and bonus-discount
 * methods check the response and publish either a "no_data" success or an error read from the
 * error body with Gson. Exceptions from the fetches are not caught inside the coroutines; they
 * leave them through the context given to launch, which holds a per-method handler built from this
 * ViewModel and the same Gson.
 */
package es.i2a.cronos.viewModel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartConfirmation
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.Error
import es.i2a.cronos.service.ResultWrapper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Takes an Application in its constructor, so the default no-argument ViewModel factory cannot
 * build it; it has to be created through a factory that supplies one.
 */
class CartsViewModel(private val application: Application) : ViewModel() {

    /**
     * Internal mutable holder with a read-only public view, so only this ViewModel and its
     * exception handlers can publish results.
     */
    internal val _getCartsLiveData = MutableLiveData<ResultWrapper<List<Cart>>>()
    /**
     * Observers get the LiveData type, which has no setter, so values only arrive through the
     * methods below.
     */
    val getCartsLiveData: LiveData<ResultWrapper<List<Cart>>> = _getCartsLiveData

    /**
     * All five getCartItems* methods share this one holder. Starting a new request cancels the
     * previous one, so only the latest requested category is published.
     */
    internal val _getCartItemsLiveData = MutableLiveData<ResultWrapper<List<CartItem>>>()
    /**
     * Holds the coroutine of the latest getCartItems* call. It is null until the first call and is
     * never cleared, so it may point to a finished job, and cancel() does nothing on one.
     */
    private var cartItemsJob: Job? = null
    val getCartItemsLiveData: LiveData<ResultWrapper<List<CartItem>>> = _getCartItemsLiveData

    /**
     * No job is kept for getCart, so two overlapping calls for different cart codes both post here
     * and whichever finishes last leaves its value.
     */
    internal val _getCartLiveData = MutableLiveData<ResultWrapper<Cart>>()
    val getCartLiveData: LiveData<ResultWrapper<Cart>> = _getCartLiveData

    internal val _postConfirmCartLiveData = MutableLiveData<ResultWrapper<CartConfirmation>>()
    val postConfirmCartLiveData: LiveData<ResultWrapper<CartConfirmation>> = _postConfirmCartLiveData

    /**
     * This and the following String holders carry the literal "no_data" on success; the text has
     * no payload, so the wrapper state is what tells the outcome.
     */
    internal val _postCancelCartItemLiveData = MutableLiveData<ResultWrapper<String>>()
    val postCancelCartItemLiveData: LiveData<ResultWrapper<String>> = _postCancelCartItemLiveData

    internal val _postCancelCartLiveData = MutableLiveData<ResultWrapper<String>>()
    val postCancelCartLiveData: LiveData<ResultWrapper<String>> = _postCancelCartLiveData

    internal val _postRefundCartItemLiveData = MutableLiveData<ResultWrapper<String>>()
    val postRefundCartItemLiveData: LiveData<ResultWrapper<String>> = _postRefundCartItemLiveData

    internal val _postRefundCartLiveData = MutableLiveData<ResultWrapper<String>>()
    val postRefundCartLiveData: LiveData<ResultWrapper<String>> = _postRefundCartLiveData

    internal val _postApplyBonusTicketDiscountCartItemLiveData = MutableLiveData<ResultWrapper<String>>()
    val postApplyBonusDiscountTicketCartItemLiveData: LiveData<ResultWrapper<String>> = _postApplyBonusTicketDiscountCartItemLiveData

    internal val _postUndoApplyBonusTicketDiscountCartItemLiveData = MutableLiveData<ResultWrapper<String>>()
    val postUndoApplyBonusTicketDiscountCartItemLiveData: LiveData<ResultWrapper<String>> = _postUndoApplyBonusTicketDiscountCartItemLiveData

    /**
     * Posts loading and then exactly one of success, error, networkError or unknownError.
     * postValue only delivers the latest pending value, so a fast response can replace loading
     * before observers see it.
     */
    fun getCarts(url: String?, menu_code: String, session_token: String?) {
        // Posted from the calling thread before the coroutine starts; postValue works from any
        // thread and hands the value to the main thread.
        _getCartsLiveData.postValue(ResultWrapper.loading(null))
        // A fresh default Gson for each call; the same instance goes to the handler, so both use
        // the same settings.
        val gson: Gson = GsonBuilder().create()
        val handler = CartsExceptionHandler(this, gson)
        // Without a stored Job, calling getCarts again starts a second request alongside the
        // first; each posts to the same holder and the one finishing last wins.
        viewModelScope.launch(handler) {
            // Calling async and then await at once runs the fetch as a child and suspends until it
            // ends, with the same result as a direct call; a throw in the child fails this
            // coroutine too, so the success post below is skipped.
            val carts = async { fetchCarts(url, menu_code, session_token) }.await()
            _getCartsLiveData.postValue(ResultWrapper.success(carts))
        }
    }

    fun getCartItemsEntryTickets(url: String?, menu_code: String, session_token: String?) {
        _getCartItemsLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()
        val handler = GetCartItemsEntryTicketsExceptionHandler(CoroutineExceptionHandler, this, gson)
        // The cancel comes after the loading post, so observers may see loading for the new
        // category while the old request is still being cancelled.
        cartItemsJob?.cancel()
        // A cancelled earlier job gets a CancellationException at its await and ends quietly:
        // coroutine exception handlers are not called for cancellation, so it posts neither
        // success nor an error.
        cartItemsJob = viewModelScope.launch(handler) {
            val cartItems = async { fetchCartItemsEntryTickets(url, menu_code, session_token) }.await()
            _getCartItemsLiveData.postValue(ResultWrapper.success(cartItems))
        }
    }

    fun getCartItemsBonusTickets(url: String?, menu_code: String, session_token: String?) {
        _getCartItemsLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()
        val handler = GetCartItemsBonusTicketsExceptionHandler(CoroutineExceptionHandler, this, gson)
        cartItemsJob?.cancel()
        cartItemsJob = viewModelScope.launch(handler) {
            val cartItems = async { fetchCartItemsBonusTickets(url, menu_code, session_token) }.await()
            _getCartItemsLiveData.postValue(ResultWrapper.success(cartItems))
        }
    }

    fun getCartItemsSeasonTickets(url: String?, menu_code: String, session_token: String?) {
        _getCartItemsLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()
        val handler = CartItemsSeasonTicketsExceptionHandler(this, gson)
        cartItemsJob?.cancel()
        cartItemsJob = viewModelScope.launch(handler) {
            val cartItems = async { fetchCartItemsSeasonTickets(url, menu_code, session_token) }.await()
            _getCartItemsLiveData.postValue(ResultWrapper.success(cartItems))
        }
    }

    fun getCartItemsReservations(url: String?, menu_code: String, session_token: String?) {
        _getCartItemsLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()
        val handler = GetCartItemsReservationsExceptionHandler(CoroutineExceptionHandler, this, gson)
        cartItemsJob?.cancel()
        cartItemsJob = viewModelScope.launch(handler) {
            val cartItems = async { fetchCartItemsReservations(url, menu_code, session_token) }.await()
            _getCartItemsLiveData.postValue(ResultWrapper.success(cartItems))
        }
    }

    fun getCartItemsEvents(url: String?, menu_code: String, session_token: String?) {
        _getCartItemsLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()
        val handler = GetCartItemsEventsExceptionHandler(CoroutineExceptionHandler, this, gson)
        cartItemsJob?.cancel()
        cartItemsJob = viewModelScope.launch(handler) {
            // This runs only if no later getCartItems* call cancelled this job first, so the
            // holder ends with the category requested last.
            val cartItems = async { fetchCartItemsEvents(url, menu_code, session_token) }.await()
            _getCartItemsLiveData.postValue(ResultWrapper.success(cartItems))
        }
    }

    fun getCart(url: String?,
                cart_code: String,
                session_token: String?) {
        _getCartLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()
        val handler = GetCartExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            val cart = async { fetchCart(url, cart_code, session_token) }.await()
            _getCartLiveData.postValue(ResultWrapper.success(cart))
        }
    }

    fun postConfirmCart(url: String?,
                        session_token: String?,
                        cartConfirmation: CartConfirmation) {
        _postConfirmCartLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()
        val handler = PostConfirmCartExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            // cartConfirmation is the payload sent by the fetch; the value posted is the one the
            // fetch returns, not the argument.
            val cartConfirmationPost = async { fetchConfirmCart(url, session_token, cartConfirmation) }.await()
            _postConfirmCartLiveData.postValue(ResultWrapper.success(cartConfirmationPost))
        }
    }

    /**
     * Start of the response-checking pattern shared by every post method below: a successful
     * response posts "no_data", a failed one becomes error or unknownError, and thrown exceptions
     * go to the handler.
     */
    fun postCancelCartItem(url: String?,
                           cart_code: String,
                           cart_item_code: String) {
        _postCancelCartItemLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()
        val handler = PostCancelCartItemExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            // The fetch yields a response object, and its status is checked here instead of being
            // turned into a value.
            val response = async { fetchCancelCartItem(url, cart_code, cart_item_code) }.await()
            // If isSuccessful is true, the method posts success("no_data") and never reads the
            // body.
            if (response.isSuccessful) _postCancelCartItemLiveData.postValue(ResultWrapper.success("no_data"))
            else {
                try {
                    //Convert error string to object class error
                    val errorString = response.errorBody()?.string()
                    // For example, a failed response with an empty body posts unknownError, with
                    // no Error object attached.
                    if (errorString.isNullOrEmpty())
                        _postCancelCartItemLiveData.postValue(ResultWrapper.unknownError())
                    else {
                        // Gson fills the fields it finds and ignores the rest, so a JSON object
                        // that matches none of Error's fields, such as {}, still yields an Error
                        // and is posted as error, not as unknownError.
                        val errorObject: Error =
                            gson.fromJson(errorString, Error::class.java)
                        _postCancelCartItemLiveData.postValue(ResultWrapper.error(errorObject, null))
                    }
                } catch (e: JsonSyntaxException) {
                    // Only JsonSyntaxException is caught here, so a body that is not a JSON
                    // object, such as plain text, ends in unknownError, while other exceptions,
                    // such as one from reading the body, pass to the handler.
                    _postCancelCartItemLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
    }

    /**
     * Same flow as postCancelCartItem, but for a whole cart identified only by cart_code.
     */
    fun postCancelCart(url: String?,
                       cart_code: String) {
        _postCancelCartLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()
        val handler = CancelCartExceptionHandler(this, gson)
        viewModelScope.launch(handler) {
            val response = async { fetchCancelCart(url, cart_code) }.await()
            // As in the other post methods, success carries no data from the response, only the
            // marker string.
            if (response.isSuccessful) _postCancelCartLiveData.postValue(ResultWrapper.success("no_data"))
            else {
                try {
                    //Convert error string to object class error
                    val errorString = response.errorBody()?.string()
                    if (errorString.isNullOrEmpty())
                        _postCancelCartLiveData.postValue(ResultWrapper.unknownError())
                    else {
                        val errorObject: Error =
                            gson.fromJson(errorString, Error::class.java)
                        _postCancelCartLiveData.postValue(ResultWrapper.error(errorObject, null))
                    }
                } catch (e: JsonSyntaxException) {
                    _postCancelCartLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
    }

    /**
     * Refunds one item of a cart, with the same response handling as the cancel methods, and posts
     * to its own holder.
     */
    fun postRefundCartItem(url: String?,
                           cart_code: String,
                           cart_item_code: String) {
        _postRefundCartItemLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()
        val handler = PostRefundCartItemExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            val response = async { fetchRefundCartItem(url, cart_code, cart_item_code) }.await()
            if (response.isSuccessful) _postRefundCartItemLiveData.postValue(ResultWrapper.success("no_data"))
            else {
                try {
                    //Convert error string to object class error
                    val errorString = response.errorBody()?.string()
                    if (errorString.isNullOrEmpty())
                        _postRefundCartItemLiveData.postValue(ResultWrapper.unknownError())
                    else {
                        val errorObject: Error =
                            gson.fromJson(errorString, Error::class.java)
                        _postRefundCartItemLiveData.postValue(ResultWrapper.error(errorObject, null))
                    }
                } catch (e: JsonSyntaxException) {
                    _postRefundCartItemLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
    }

    /**
     * Refunds a whole cart; as with every post method here, a repeated call does not cancel the
     * earlier one, and both results post to the same holder.
     */
    fun postRefundCart(url: String?,
                       cart_code: String) {
        _postRefundCartLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()
        val handler = PostRefundCartExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            val response = async { fetchRefundCart(url, cart_code) }.await()
            if (response.isSuccessful) _postRefundCartLiveData.postValue(ResultWrapper.success("no_data"))
            else {
                try {
                    //Convert error string to object class error
                    val errorString = response.errorBody()?.string()
                    if (errorString.isNullOrEmpty())
                        _postRefundCartLiveData.postValue(ResultWrapper.unknownError())
                    else {
                        val errorObject: Error =
                            gson.fromJson(errorString, Error::class.java)
                        _postRefundCartLiveData.postValue(ResultWrapper.error(errorObject, null))
                    }
                } catch (e: JsonSyntaxException) {
                    _postRefundCartLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
    }

    /**
     * Sends cart_item_code and bonus_ticket_code together to the fetch. Observers read the result
     * through postApplyBonusDiscountTicketCartItemLiveData, whose words are in a different order
     * from its backing field's.
     */
    fun postApplyBonusTicketDiscountCartItem(url: String?,
                                             cart_item_code: String,
                                             bonus_ticket_code: String) {
        _postApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()
        val handler = ApplyBonusTicketDiscountExceptionHandler(this, gson)
        viewModelScope.launch(handler) {
            val response = async { fetchApplyBonusTicketDiscountCartItem(url, cart_item_code, bonus_ticket_code) }.await()
            if (response.isSuccessful) _postApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.success("no_data"))
            else {
                try {
                    //Convert error string to object class error
                    val errorString = response.errorBody()?.string()
                    if (errorString.isNullOrEmpty())
                        _postApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.unknownError())
                    else {
                        val errorObject: Error =
                            gson.fromJson(errorString, Error::class.java)
                        _postApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.error(errorObject, null))
                    }
                } catch (e: JsonSyntaxException) {
                    _postApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
    }

    /**
     * Reverses the bonus discount for one item and needs only cart_item_code. Results go to
     * _postUndoApplyBonusTicketDiscountCartItemLiveData, whose name differs from this method's.
     */
    fun postUndoApplyBonusDiscountCartItem(url: String?,
                                           cart_item_code: String) {
        _postUndoApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.loading(null))
        val gson: Gson = GsonBuilder().create()
        val handler = PostUndoApplyBonusDiscountCartItemExceptionHandler(CoroutineExceptionHandler, this, gson)
        viewModelScope.launch(handler) {
            val response = async { fetchUndoApplyBonusDiscountCartItem(url, cart_item_code) }.await()
            // A successful response posts "no_data"; a failed one goes through the same empty,
            // parse and catch steps as in postCancelCartItem.
            if (response.isSuccessful) _postUndoApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.success("no_data"))
            else {
                try {
                    //Convert error string to object class error
                    val errorString = response.errorBody()?.string()
                    if (errorString.isNullOrEmpty())
                        _postUndoApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.unknownError())
                    else {
                        val errorObject: Error =
                            gson.fromJson(errorString, Error::class.java)
                        _postUndoApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.error(errorObject, null))
                    }
                } catch (e: JsonSyntaxException) {
                    _postUndoApplyBonusTicketDiscountCartItemLiveData.postValue(ResultWrapper.unknownError())
                }
            }
        }
    }
}
