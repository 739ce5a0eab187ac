/*
 * Installs Ktor WebSockets and serves two routes: an echo chat and a currency price feed. On
 * /currency, incoming text picks a currency; changeCurrency stores it in
 * Connection.currentCurrency and emits true on canSend, while any other text emits false. A
 * collector reacts to each new value: true starts the price loop, false cancels it and prompts for
 * a currency.
 */
package com.qualeren.currency.config

import com.qualeren.currency.Connection
import com.qualeren.currency.models.Currencies
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.pingPeriod
import io.ktor.server.websocket.timeout
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Top-level, so one flow is shared by every session; its initial false makes a new session first
 * send the prompt.
 */
val canSend = MutableStateFlow(false)

fun Application.configureWebsockets() {
    install(WebSockets) {
        pingPeriod = Duration.ofSeconds(15)
        timeout = Duration.ofSeconds(15)
        maxFrameSize = Long.MAX_VALUE
        masking = false
    }

    routing {
        webSocket("/chat") { // websocketSession
            send("You are connected!")
            for (frame in incoming) {
                frame as? Frame.Text ?: continue
                val receivedText = frame.readText()
                send("You said: $receivedText")
            }
        }

        webSocket("/currency") {
            launch {
                var job: Job = Job()
                // collectLatest cancels the previous block when a new value arrives, so joining
                // the running loop never blocks later values; a StateFlow also skips a value equal
                // to the current one, so re-selecting a currency doesn't restart the loop.
                canSend.collectLatest {
                    if (it) {
                        job = launch { sendMessages() }
                        job.join()
                    } else {
                        job.cancel()
                        send("Select currency from: \$, \u00a3, \u20ac")
                    }
                }
            }
            // Joining the receiver keeps the session alive until the incoming channel ends.
            launch { receiveMessages() }.join()
        }
    }
}

// Sends a randomly shifted price of the current currency every 5 seconds
suspend fun DefaultWebSocketServerSession.sendMessages() {
    while (true) {
        val price = Connection.currentCurrency.get().basePrice
        // Two of three entries are +1, so prices shift up about two-thirds of the time; basePrice
        // 1.0 with delta 0.02 sends "1.0200".
        val sign = listOf(-1, 1, 1).random()
        val delta = sign * Random.nextDouble(0.005, 0.04)
        val formattedPrice = String.format("%1.4f", price + delta)
        send(Frame.Text(formattedPrice))
        delay(5_000)
    }
}

suspend fun DefaultWebSocketServerSession.receiveMessages() {
    for (frame in incoming) {
        frame as? Frame.Text ?: continue
        val receivedText = frame.readText()
        // Case-insensitive; after closing, the same text still reaches changeCurrency.
        if (receivedText.equals("exit", true)) {
            close(CloseReason(CloseReason.Codes.NORMAL, "Client said BYE"))
        }
        changeCurrency(receivedText)
    }
}

/**
 * Matching is exact and case-sensitive against each currency's title or symbol.
 */
private suspend fun changeCurrency(receivedText: String) {
    when (receivedText) {
        Currencies.DOLLAR.title, Currencies.DOLLAR.symbol -> {
            Connection.currentCurrency.set(Currencies.DOLLAR)
            canSend.emit(true)
        }

        Currencies.EURO.title, Currencies.EURO.symbol -> {
            Connection.currentCurrency.set(Currencies.EURO)
            canSend.emit(true)
        }

        Currencies.POUND.title, Currencies.POUND.symbol -> {
            Connection.currentCurrency.set(Currencies.POUND)
            canSend.emit(true)
        }

        else -> canSend.emit(false)
    }
}
