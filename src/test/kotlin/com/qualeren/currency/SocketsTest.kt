/*
 * Runs the /chat and /currency WebSocket routes in an in-memory test application, awaiting each
 * reply in send order. The currency session checks a symbol, an unknown input that repeats the
 * prompt, a word name, then exit closing the socket.
 */
package com.qualeren.currency

import com.qualeren.currency.models.Currencies
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.server.testing.testApplication
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import io.ktor.websocket.send
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SocketsTest {
    private val prompt = "Select currency from: \$, \u00a3, \u20ac"

    /**
     * The cast makes any non-text frame fail the test with a ClassCastException.
     */
    private suspend fun DefaultClientWebSocketSession.next() = (incoming.receive() as Frame.Text).readText()

    @Test(timeout = 10_000)
    fun chatGreetsAndEchoes() = testApplication {
        createClient { install(WebSockets) }.webSocket("/chat") {
            assertEquals("You are connected!", next())
            for (text in listOf("hello", "two words")) {
                send(text)
                assertEquals("You said: $text", next())
            }
        }
    }

    @Test(timeout = 10_000)
    fun currencyPromptsAndSendsPrices() = testApplication {
        createClient { install(WebSockets) }.webSocket("/currency") {
            suspend fun assertPrice(currency: Currencies) {
                val price = next()
                // A price must be one digit, a dot and exactly four decimals, such as 1.2345.
                assertTrue(Regex("\\d\\.\\d{4}").matches(price), price)
                // The tolerance is 0.0401 either side, so a base of 1.25 accepts 1.2099 through
                // 1.2901.
                assertTrue(abs(price.toDouble() - currency.basePrice) <= 0.0401, price)
            }
            assertEquals(prompt, next())
            send("$")
            assertPrice(Currencies.DOLLAR)
            send("bogus")
            assertEquals(prompt, next())
            send("pound")
            assertPrice(Currencies.POUND)
            send("exit")
            assertEquals("Client said BYE", closeReason.await()?.message)
        }
    }
}
