/*
 * Route helpers that mount a Router under a path, optionally limited to one HTTP method, and a
 * handler that decodes the request body first. Each helper needs a KoinWrapper in context, which
 * the nested Router's invoke reads for its koin.
 */
package kr.fennevio.jext.ktor.koin.router

import io.ktor.http.HttpMethod
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfo

object RouterUtil {

	context(KoinWrapper)
	fun Route.route(path: String, router: Router) {
		// The child route matches any method, unlike the helpers below.
		route(path) {
			with(router) { invoke() }
		}
	}

	context(KoinWrapper)
	fun Route.get(path: String, router: Router) {
		// The route(path, method) overload matches only this method, so a POST to the same path is
		// not served here.
		route(path, HttpMethod.Get) {
			with(router) { invoke() }
		}
	}

	context(KoinWrapper)
	fun Route.post(path: String, router: Router) {
		route(path, HttpMethod.Post) {
			with(router) { invoke() }
		}
	}

	context(KoinWrapper)
	fun Route.put(path: String, router: Router) {
		route(path, HttpMethod.Put) {
			with(router) { invoke() }
		}
	}

	context(KoinWrapper)
	fun Route.patch(path: String, router: Router) {
		route(path, HttpMethod.Patch) {
			with(router) { invoke() }
		}
	}

	context(KoinWrapper)
	fun Route.delete(path: String, router: Router) {
		route(path, HttpMethod.Delete) {
			with(router) { invoke() }
		}
	}

	// Receives the request body as T and passes it to the handler
	inline fun <reified T> Route.handle(crossinline handler: suspend PipelineContext<Unit, ApplicationCall>.(T) -> Any?) {
		handle {
			// A null body becomes CannotTransformContentToTypeException, so handler never receives
			// null.
			val parameter = context.receiveNullable<T>()
				?: throw CannotTransformContentToTypeException(typeInfo<T>().kotlinType!!)

			// The handler's return value is discarded.
			handler(parameter)
		}
	}
}
