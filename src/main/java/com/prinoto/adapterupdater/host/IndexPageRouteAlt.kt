/*
 * Replies to each request with the same HTML page text supplied when the route was built.
 */
package com.prinoto.adapterupdater.host

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

class IndexPageRouteAlt(private val index: String) { suspend operator fun invoke(context: RoutingContext) { context.call.respondText(index, ContentType.Text.Html) } }
