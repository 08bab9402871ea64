/*
 * Robolectric tests that run CartsViewModel.getCart and AccessControlViewModel.getCards against a
 * JDK HttpServer on a free local port, which is started before each test and stopped after it. The
 * handler records the last request URI and picks its reply by path: a card list for paths with
 * "/cards/", a cart for paths ending in "/C1" and a 409 error body for anything else. Each test
 * awaits the first posted ResultWrapper and checks its status, data or error.
 */
package es.i2a.cronos.viewModel

import com.sun.net.httpserver.HttpServer
import es.i2a.cronos.await
import es.i2a.cronos.model.Cart
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * CartsViewModel.getCart against a tiny local server: what each kind of reply or failure is
 * posted as; and the six-digit dates of AccessControlViewModel.getCards.
 */
@RunWith(RobolectricTestRunner::class)
class ViewModelErrorMappingTest {

    private lateinit var server: HttpServer
    /**
     * Written on the server's handler thread and read after await returns, which holds the full
     * path and query of the last request.
     */
    private var requested: String? = null

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requested = exchange.requestURI.toString()
            val (code, body) = if (exchange.requestURI.path.contains("/cards/"))
                // The expiry carries six fractional digits and a +0000 offset.
                200 to """[{"card_code": "CARD1", "expiration_date_time": "2030-01-02T03:04:05.678901+0000"}]"""
            else if (exchange.requestURI.path.endsWith("/C1"))
                200 to """{"cart_code": "C1", "facility_name": "Piscina", "total": 12.5, "items": []}"""
            else
                409 to """{"error_code": 7, "message": "El carrito ha caducado"}"""
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The exact byte length is sent, so the client reads the whole body.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    private fun baseUrl(port: Int) = "http://127.0.0.1:$port/CronosWebApi/api/"

    /** Calls getCart and waits for the first value after LOADING. */
    private fun getCart(url: String, cartCode: String): ResultWrapper<Cart> {
        val model = CartsViewModel(RuntimeEnvironment.getApplication())
        model.getCart(url, cartCode, "token")
        return model.getCartLiveData.await()
    }

    @Test
    fun successPostsTheParsedCart() {
        val result = getCart(baseUrl(server.address.port), "C1")
        assertEquals(Status.SUCCESS, result.status)
        assertEquals("C1", result.data?.cart_code)
        assertEquals(12.5, result.data?.total)
        // getCart builds the path from the base URL, a "v8/carts/" segment and the cart code, and
        // passes the token as a query parameter.
        assertEquals("/CronosWebApi/api/v8/carts/C1?session_token=token", requested)
    }

    @Test
    fun aSixDigitFractionOfACardDateIsReadAsMicroseconds() {
        val model = AccessControlViewModel(RuntimeEnvironment.getApplication())
        model.getCards(baseUrl(server.address.port), "M_ACCESS", null, null, null, "token")
        val card = model.getCardsLiveData.await().data!!.single()
        // The six digits 678901 are read as microseconds, so Date keeps 678 ms and drops the
        // remaining 901 µs.
        assertEquals(Instant.parse("2030-01-02T03:04:05.678Z").toEpochMilli(), card.expiration_date_time!!.time)
    }

    @Test
    fun httpErrorPostsBackendErrorWithTheServerMessage() {
        val result = getCart(baseUrl(server.address.port), "OLD")
        assertEquals(Status.BACKEND_ERROR, result.status)
        // The message comes from the 409 body, and data stays null.
        assertEquals("El carrito ha caducado", result.error?.message)
        assertNull(result.data)
    }

    @Test
    fun refusedConnectionPostsNetworkError() {
        // The socket is closed at once, so nothing listens on that port and the connection is
        // refused.
        val closedPort = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val result = getCart(baseUrl(closedPort), "C1")
        assertEquals(Status.NETWORK_ERROR, result.status)
        assertNull(result.error)
    }
}
