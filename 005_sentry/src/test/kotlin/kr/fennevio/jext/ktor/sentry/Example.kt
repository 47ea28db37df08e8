package kr.fennevio.jext.ktor.sentry

import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.sentry.Sentry

/**
 * Serves GET and POST /items on the port given as the argument (e.g. 8080); each captures a message.
 * No Sentry server runs here: the DSN points at this machine and beforeSend prints each event's
 * request and tags, then drops the event.
 */
fun main(args: Array<String>) {
    Sentry.init {
        it.dsn = "http://key@localhost:1/1"
        it.setBeforeSend { event, _ ->
            event.request?.run {
                println("$method $url query=$queryString cookies=$cookies bodySize=$bodySize data=$data others=$others")
                println("  headers=$headers")
            }
            println("  tags=${event.tags}")
            null
        }
    }
    embeddedServer(CIO, port = args.first().toInt()) {
        SentryModule.createApplicationModule(SentryModule.createDefaultConfiguration()).install(this)
        routing {
            get("/items") {
                Sentry.captureMessage("listed items")
                call.respondText("items\n")
            }
            post("/items") {
                Sentry.captureMessage("posted an item")
                call.respondText(call.receiveText() + "\n")
            }
        }
    }.start(wait = true)
}
