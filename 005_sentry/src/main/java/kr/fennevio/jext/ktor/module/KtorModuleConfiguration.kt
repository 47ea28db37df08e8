package kr.fennevio.jext.ktor.module

/**
 * The settings of a KtorModuleDefinition.
 */
interface KtorModuleConfiguration
