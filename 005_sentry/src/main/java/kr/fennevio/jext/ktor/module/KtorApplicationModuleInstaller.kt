/*
 * Wraps an Application extension so that install can run it later on an application.
 */
package kr.fennevio.jext.ktor.module

import io.ktor.server.application.Application

class KtorApplicationModuleInstaller(private val module: Application.() -> Unit) {

    /**
     * Runs the module on application.
     */
    fun install(application: Application) {
        application.module()
    }
}
