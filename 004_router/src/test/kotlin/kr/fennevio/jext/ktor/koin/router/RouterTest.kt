/*
 * Tests Router and RouterUtil inside Ktor's testApplication. Each router resolves from the Koin it
 * was mounted with, either a KoinComponent's Koin or the Koin of a KoinWrapper in context. Verb
 * helpers answer only their own method, while route answers any method. handle<T> passes the
 * received body to its block, and a null body turns into a 415 response.
 */
package kr.fennevio.jext.ktor.koin.router

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.NullBody
import io.ktor.server.application.call
import io.ktor.server.request.ApplicationReceivePipeline
import io.ktor.server.request.httpMethod
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class RouterTest {

	/**
	 * Each Koin holds a single String, its own name, so a response shows which Koin served it.
	 */
	private fun koinOf(name: String) = koinApplication { modules(module { single { name } }) }.koin

	class NameRouter : Router() {
		override fun Route.configure() {
			handle { call.respondText(koin.get<String>()) }
		}
	}

	/**
	 * Answers with the request method, so the verb test can see which method reached the handler.
	 */
	private val answerMethod = Router { _, route -> route.handle { call.respondText(call.request.httpMethod.value) } }

	@Test
	fun routersSeeTheKoinTheyWereMountedWith() = testApplication {
		val component = object : KoinComponent {
			// Gives this component a Koin of its own, separate from the wrapper's.
			override fun getKoin() = koinOf("component")
		}
		val body = Router { _, route -> route.handle { call.respondText(_getKoin().get<String>()) } }
		routing {
			// Invoking the router with the component as receiver yields the route setup that is
			// mounted at /component.
			route("/component", with(NameRouter()) { component.invoke() })
			// Inside this KoinWrapper, both the subclass router and the lambda router (through
			// _getKoin) resolve "wrapper".
			with(KoinWrapper(koinOf("wrapper"))) {
				route("/wrapper") { with(NameRouter()) { invoke() } }
				route("/body") { with(body) { invoke() } }
			}
		}
		val answers = listOf("/component", "/wrapper", "/body").map { client.get(it).bodyAsText() }
		assertEquals(listOf("component", "wrapper", "wrapper"), answers)
	}

	@Test
	fun verbRoutesAnswerOnlyTheirMethod() = testApplication {
		val verbs = listOf(HttpMethod.Get, HttpMethod.Post, HttpMethod.Put, HttpMethod.Patch, HttpMethod.Delete)
		routing {
			with(KoinWrapper(koinOf("util"))) {
				with(RouterUtil) {
					get("/get", answerMethod)
					post("/post", answerMethod)
					put("/put", answerMethod)
					patch("/patch", answerMethod)
					delete("/delete", answerMethod)
					route("/any", answerMethod)
				}
			}
		}
		// Sends all five methods to each verb path, 25 requests in all. A request must get 200
		// with its method echoed exactly when the request method matches the path's verb, and /any
		// answers every method.
		for (verb in verbs) {
			for (other in verbs) {
				val response = client.request("/${verb.value.lowercase()}") { method = other }
				assertEquals(other == verb, response.status == HttpStatusCode.OK && response.bodyAsText() == other.value)
			}
			assertEquals(verb.value, client.request("/any") { method = verb }.bodyAsText())
		}
	}

	@Test
	fun handleHandsOnTheBodyAndFailsOnANullOne() = testApplication {
		routing {
			// handle<String> receives the plain request body, so "hello" comes back as "got
			// hello".
			route("/echo") { with(RouterUtil) { handle<String> { call.respondText("got $it") } } }
			route("/null") {
				// Stands for a content converter that finds no value in the body
				receivePipeline.intercept(ApplicationReceivePipeline.Transform) { proceedWith(NullBody) }
				with(RouterUtil) { handle<String?> { call.respondText("got $it") } }
			}
		}
		assertEquals("got hello", client.post("/echo") { setBody("hello") }.bodyAsText())
		// Ktor answers CannotTransformContentToTypeException with 415
		assertEquals(HttpStatusCode.UnsupportedMediaType, client.post("/null").status)
	}
}
