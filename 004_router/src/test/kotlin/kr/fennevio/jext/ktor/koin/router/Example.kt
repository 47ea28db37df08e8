package kr.fennevio.jext.ktor.koin.router

import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.routing
import org.koin.core.component.KoinComponent
import org.koin.core.context.startKoin
import org.koin.dsl.module

class Greeter {
	fun greet(name: String) = "hello, $name"
}

class ItemsRouter : Router() {
	override fun Route.configure() {
		handle { call.respondText("${call.request.httpMethod.value} items: ${koin.get<Greeter>().greet("items")}\n") }
	}
}

/**
 * Serves on the port given as the argument (e.g. 8080): GET, POST, PUT, PATCH and DELETE /items,
 * GET /hello/{name} and POST /echo, once as mounted through a KoinComponent and again under /wrapped
 * as mounted with a KoinWrapper in context.
 */
fun main(args: Array<String>) {
	val koin = startKoin { modules(module { single { Greeter() } }) }.koin
	val items = ItemsRouter()
	val hello = Router { _, route ->
		route.handle { call.respondText(_getKoin().get<Greeter>().greet(call.parameters["name"]!!) + "\n") }
	}
	val echo = Router { util, route -> with(util) { route.handle<String> { call.respondText("received: $it\n") } } }
	val api = Router { util, route ->
		with(util) {
			route.get("/items", items)
			route.post("/items", items)
			route.put("/items", items)
			route.patch("/items", items)
			route.delete("/items", items)
			route.get("/hello/{name}", hello)
			route.post("/echo", echo)
		}
	}
	embeddedServer(CIO, port = args.first().toInt()) {
		routing(with(api) { object : KoinComponent {}.invoke() })
		with(KoinWrapper(koin)) { routing { with(RouterUtil) { route("/wrapped", api) } } }
	}.start(wait = true)
}
