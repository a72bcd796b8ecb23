/*
 * Answers a job lookup by the id path parameter, replying with the stored job, or logging a
 * support entry and replying 404 with a short text when none matches.
 */
package com.prinoto.adapterupdater.host

import com.prinoto.adapterupdater.api.UpdateJobDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class GetJobRoute(private val jobs: UpdateJobStore, private val support: SupportLog) {
    suspend operator fun invoke(context: RoutingContext) {
        val id = context.call.parameters["id"].orEmpty()
        val job = jobs.get(id)
        if (job == null) {
            support.append("api", "job lookup miss $id")
            // The status is set before respond, so the text body goes out as 404.
            context.call.response.status(HttpStatusCode.NotFound)
            context.call.respond("Unknown job.")
        } else context.call.respond(job)
    }
}
