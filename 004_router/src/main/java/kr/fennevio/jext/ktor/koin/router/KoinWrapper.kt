package kr.fennevio.jext.ktor.koin.router

import org.koin.core.Koin

/**
 * Carries a Koin as a context receiver, so the routers mounted in its scope see that Koin.
 */
class KoinWrapper(private val koin: Koin) {

	fun _getKoin(): Koin = koin
}
