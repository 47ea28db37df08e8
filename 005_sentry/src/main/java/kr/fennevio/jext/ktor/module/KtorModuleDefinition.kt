package kr.fennevio.jext.ktor.module

/**
 * A module for a Ktor application: take its default configuration, adjust it, then install the
 * application module that it creates for that configuration.
 */
interface KtorModuleDefinition<C : KtorModuleConfiguration> {

    fun createDefaultConfiguration(): C

    fun createApplicationModule(config: C): KtorApplicationModuleInstaller
}
