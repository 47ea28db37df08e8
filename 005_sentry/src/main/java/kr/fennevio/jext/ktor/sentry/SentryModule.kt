/*
 * Installs a route-scoped plugin that, in the Monitoring phase, copies the incoming request into
 * the Sentry scope, so events captured later in the call carry its URL, cookies, headers and body.
 * The body is read before the route handles the call. DoubleReceive is installed first so the
 * route can still receive it. The configured path resolver supplies the URL, and the remaining
 * phases run inside the Sentry coroutine context.
 */
package kr.fennevio.jext.ktor.sentry

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.RouteScopedPlugin
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.plugins.doublereceive.DoubleReceive
import io.ktor.server.request.contentLength
import io.ktor.server.request.contentType
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.queryString
import io.ktor.server.request.receive
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingPipelineCall
import io.ktor.util.encodeBase64
import io.ktor.util.toMap
import io.sentry.Sentry
import io.sentry.kotlin.SentryContext
import io.sentry.protocol.Request
import java.nio.charset.Charset
import kotlinx.coroutines.withContext
import kr.fennevio.jext.ktor.extension.canReadBody
import kr.fennevio.jext.ktor.hook.PhaseHook
import kr.fennevio.jext.ktor.module.KtorApplicationModuleInstaller
import kr.fennevio.jext.ktor.module.KtorModuleConfiguration
import kr.fennevio.jext.ktor.module.KtorModuleDefinition

object SentryModule : KtorModuleDefinition<SentryModule.Configuration> {

    override fun createDefaultConfiguration() = Configuration()

    val Plugin: RouteScopedPlugin<Configuration> = createRouteScopedPlugin("SentryPlugin", ::createDefaultConfiguration) {
        // Everything up to and including proceed() runs inside withContext(SentryContext()), so
        // the scope configured below stays with the coroutine while the later phases run.
        on(PhaseHook(ApplicationCallPipeline.ApplicationPhase.Monitoring)) { ->
            withContext(SentryContext()) {
                // Text bodies are attached as strings, anything else as Base64-encoded bytes
                val body = if (call.request.httpMethod.canReadBody) {
                    // Parameters are stripped before matching, so "application/json;
                    // charset=UTF-8" still matches the JSON branch.
                    when (call.request.contentType().withoutParameters()) {
                        ContentType.Application.Json, ContentType.Text.Plain -> {
                            val charset = try {
                                // A missing or unknown charset parameter makes forName throw, and
                                // the JVM default charset is used instead.
                                Charset.forName(call.request.contentType().parameter("charset"))
                            } catch (e: Exception) {
                                Charset.defaultCharset()
                            }
                            String(call.receive<ByteArray>(), charset)
                        }

                        else -> mapOf(
                            "body_bytes" to call.receive<ByteArray>().encodeBase64()
                        )
                    }
                } else {
                    // When canReadBody is false the body is never received, and the Sentry
                    // request's data stays null.
                    null
                }

                Sentry.configureScope { scope ->
                    scope.request = Request().apply {
                        url = pluginConfig.resolvePath(call)
                        // Cookies are joined with the default ", " separator, so cookies a=1 and
                        // b=2 become "a=1, b=2".
                        cookies = call.request.cookies.rawCookies.map { "${it.key}=${it.value}" }
                            .joinToString()
                        method = call.request.httpMethod.value
                        queryString = call.request.queryString()
                        headers = call.request.headers.toMap().mapValues { it.value.joinToString(" | ") }
                        bodySize = call.request.contentLength()
                        data = body
                        others = mapOf(
                            "requestPath" to call.request.path()
                        )
                    }
                    scope.setTag("method", call.request.httpMethod.value)
                }

                proceed()
            }
        }
    }

    /**
     * DoubleReceive keeps the body, which the plugin receives, readable for the route.
     */
    override fun createApplicationModule(config: Configuration) = KtorApplicationModuleInstaller {
        install(DoubleReceive)
        // The module's resolver replaces the plugin's default one.
        install(Plugin) { resolvePath = config.resolvePath }
    }

    class Configuration : KtorModuleConfiguration {
        /**
         * Routed calls are named by their route's string form, and any other call falls back to
         * its raw request path.
         */
        var resolvePath: (ApplicationCall) -> String = {
            when (it) {
                is RoutingCall -> it.route.toString()
                is RoutingPipelineCall -> it.route.toString()
                else -> it.request.path()
            }
        }
    }

}
