/*
 * Installs Ktor routing on the Application, though the block registers no routes.
 */
package com.qualeren.currency.config

import io.ktor.server.application.Application
import io.ktor.server.routing.routing

fun Application.configureRouting() {
    routing {
    }
}
