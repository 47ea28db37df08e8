package kr.fennevio.jext.koin.extension

import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication

/**
 * Reads the properties given as key=value arguments (e.g. port=8080 debug=TRUE name=api), each with
 * and without a default.
 */
fun main(args: Array<String>) {
    val properties = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val scope = koinApplication { properties(properties) }.koin.createScope("example", named("example"))
    println("port: ${scope.getInt("port")}, with default 80: ${scope.getInt("port", 80)}")
    println("debug: ${scope.getBoolean("debug")}, with default true: ${scope.getBoolean("debug", true)}")
    println("name: ${scope.getString("name")}, with default \"none\": ${scope.getString("name", "none")}")
}
