/*
 * Starts a Netty-backed Ktor server through EngineMain; module() installs routing first, then
 * websocket configuration.
 */
package com.qualeren.currency

import com.qualeren.currency.config.configureRouting
import com.qualeren.currency.config.configureWebsockets
import io.ktor.server.application.Application
import io.ktor.server.netty.EngineMain

fun main(args: Array<String>) {
    EngineMain.main(args)
}
fun Application.module() {
    configureRouting()
    configureWebsockets()
}
