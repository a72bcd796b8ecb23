/*
 * Serves one fixed HTML string, given at construction, as the body of every request it handles.
 */
package com.prinoto.adapterupdater.host

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

class IndexPageRoute(private val index: String) { suspend operator fun invoke(context: RoutingContext) { context.call.respondText(index, ContentType.Text.Html) } }
