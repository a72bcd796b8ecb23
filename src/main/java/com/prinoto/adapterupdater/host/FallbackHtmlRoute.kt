/*
 * Sends whatever fallbackHtml() returns as text/html; it takes no request input.
 */
package com.prinoto.adapterupdater.host

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.fallbackHtmlRoute() {
    call.respondText(fallbackHtml(), ContentType.Text.Html)
}
