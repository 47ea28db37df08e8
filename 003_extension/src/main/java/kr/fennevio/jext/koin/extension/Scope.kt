/*
 * Reads Koin properties as strings and converts them, giving null or a default when the key is
 * absent.
 */
package kr.fennevio.jext.koin.extension

import org.koin.core.scope.Scope

fun Scope.getInt(key: String): Int? = getKoin().getProperty<String>(key)?.toIntOrNull()

/**
 * A present non-numeric value such as "abc" throws NumberFormatException rather than yielding the
 * default.
 */
fun Scope.getInt(key: String, defaultValue: Int): Int = getKoin().getProperty<String>(key)?.toInt() ?: defaultValue

/**
 * Any present value other than "true", ignoring case, gives false.
 */
fun Scope.getBoolean(key: String): Boolean? = getKoin().getProperty<String>(key)?.toBoolean()

fun Scope.getBoolean(key: String, defaultValue: Boolean): Boolean = getKoin().getProperty<String>(key)?.toBoolean() ?: defaultValue

fun Scope.getString(key: String): String? = getKoin().getProperty<String>(key)

fun Scope.getString(key: String, defaultValue: String): String = getKoin().getProperty<String>(key, defaultValue)
