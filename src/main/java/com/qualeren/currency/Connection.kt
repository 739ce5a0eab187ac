/*
 * Wraps one websocket session, while the companion keeps one currency selection that every
 * Connection shares.
 */
package com.qualeren.currency

import com.qualeren.currency.models.Currencies
import io.ktor.websocket.DefaultWebSocketSession
import java.util.concurrent.atomic.AtomicReference

class Connection(val session: DefaultWebSocketSession) {
    companion object {
        /**
         * Starts at DOLLAR; an AtomicReference lets concurrent sessions read and swap it
         * atomically.
         */
        val currentCurrency = AtomicReference(Currencies.DOLLAR)
    }
}
