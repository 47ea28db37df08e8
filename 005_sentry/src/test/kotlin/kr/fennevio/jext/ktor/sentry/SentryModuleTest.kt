/*
 * Tests SentryModule installed in a Ktor test application. Events captured while a request is
 * handled carry that request's url, method, query, cookies, headers and body, plus a method tag.
 * Bodies are stored as text, as base64 or not at all, depending on content type and method. A
 * resolvePath set in the configuration replaces the url. Sentry is initialised once, and
 * beforeSend collects each event into a shared list.
 */
package kr.fennevio.jext.ktor.sentry

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.sentry.Sentry
import io.sentry.SentryEvent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SentryModuleTest {

    companion object {
        // Initialised once: server threads keep the hub they first took from Sentry
        private val events = mutableListOf<SentryEvent>().also { events ->
            Sentry.init {
                it.dsn = "http://key@localhost:1/1"
                // Returning null drops the event after it has been recorded, so nothing is sent to
                // the DSN.
                it.setBeforeSend { event, _ -> events += event; null }
            }
        }
    }

    /**
     * The shared list is cleared when the application starts, so each test sees only its own
     * events. configure adjusts the default configuration before the module is built from it.
     */
    private fun ApplicationTestBuilder.serve(configure: SentryModule.Configuration.() -> Unit = {}) = application {
        events.clear()
        SentryModule.createApplicationModule(SentryModule.createDefaultConfiguration().apply(configure)).install(this)
        routing {
            get("/items") { Sentry.captureMessage("get"); call.respondText("ok") }
            post("/items") { Sentry.captureMessage("post"); call.respondText(call.receiveText()) }
        }
    }

    @Test
    fun eventsCapturedWhileARequestIsHandledCarryIt() = testApplication {
        serve()
        // The query string goes to queryString rather than the url, so the url is just "/items".
        val response = client.post("/items?page=2") {
            header(HttpHeaders.Cookie, "user=ann")
            contentType(ContentType.Application.Json)
            setBody("""{"id":1}""")
        }
        assertEquals("""{"id":1}""", response.bodyAsText())
        val request = events.single().request!!
        // The body {"id":1} is 8 bytes long, which gives bodySize 8L. others holds the request
        // path under "requestPath".
        assertEquals(listOf("/items", "user=ann", "POST", "page=2", """{"id":1}""", 8L, mapOf("requestPath" to "/items")),
            listOf(request.url, request.cookies, request.method, request.queryString, request.data, request.bodySize, request.others))
        assertEquals("application/json", request.headers!![HttpHeaders.ContentType])
        assertEquals("POST", events.single().getTag("method"))
    }

    @Test
    fun bodiesAreTextBase64OrNoneByTypeAndMethod() = testApplication {
        serve()
        client.post("/items") { contentType(ContentType.Text.Plain); setBody("hi") }
        // text/plain is stored as a string. octet-stream is stored as base64 under "body_bytes",
        // where the bytes 1, 2, 3 encode to "AQID".
        client.post("/items") { contentType(ContentType.Application.OctetStream); setBody(byteArrayOf(1, 2, 3)) }
        client.get("/items")
        assertEquals(listOf("hi", mapOf("body_bytes" to "AQID")), events.take(2).map { it.request!!.data })
        // The GET request carries no body, so no data is recorded, but the method tag is still
        // set.
        assertNull(events[2].request!!.data)
        assertEquals("GET", events[2].getTag("method"))
    }

    @Test
    fun resolvePathSetInTheConfigurationIsUsed() = testApplication {
        // resolvePath receives the call, and whatever it returns becomes the event's url.
        serve { resolvePath = { "resolved ${it.request.path()}" } }
        client.get("/items")
        assertEquals("resolved /items", events.single().request!!.url)
    }
}
