package kr.fennevio.jext.ktor.hook

import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.Hook
import io.ktor.server.application.PipelineCall
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.pipeline.PipelinePhase

/**
 * Intercepts phase of the call pipeline. The handler runs on a Context rather than the
 * PipelineContext, whose DSL marker would hide the plugin builder's members, such as pluginConfig.
 */
class PhaseHook(private val phase: PipelinePhase) : Hook<suspend PhaseHook.Context.() -> Unit> {

    class Context(private val pipeline: PipelineContext<Unit, PipelineCall>) {

        val call: PipelineCall get() = pipeline.context

        suspend fun proceed() {
            pipeline.proceed()
        }
    }

    override fun install(pipeline: ApplicationCallPipeline, handler: suspend Context.() -> Unit) {
        pipeline.intercept(phase) { Context(this).handler() }
    }
}
