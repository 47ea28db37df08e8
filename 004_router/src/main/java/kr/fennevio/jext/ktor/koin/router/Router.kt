/*
 * Router subclasses define routes in configure, and each invoke form stores a Koin instance in
 * koin before calling it. The Router factory turns a lambda into such a subclass.
 */
package kr.fennevio.jext.ktor.koin.router

import io.ktor.server.routing.Route
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

abstract class Router {

	/**
	 * Reading this before either invoke has run throws UninitializedPropertyAccessException.
	 */
	protected lateinit var koin: Koin

	abstract fun Route.configure()

	fun KoinComponent.invoke(): Route.() -> Unit = {
		koin = this@invoke.getKoin()

		configure()
	}

	context(KoinWrapper)
	fun Route.invoke() {
		koin = this@KoinWrapper._getKoin()

		configure()
	}
}

/**
 * The body receives KoinWrapper(koin), the RouterUtil object and the current route.
 */
fun Router(body: KoinWrapper.(RouterUtil, Route) -> Unit): Router {
	return object : Router() {
		override fun Route.configure() {
			body(KoinWrapper(koin), RouterUtil, this)
		}
	}
}
