/*
 * Tests the getInt, getBoolean and getString helpers on a Koin Scope. They read properties set on
 * a koinApplication, both with and without a default, and the tests pin down how missing and
 * unparsable values differ.
 */
package kr.fennevio.jext.koin.extension

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication

class ScopeTest {

    /**
     * The values are given as strings, so getInt and getBoolean must convert them.
     */
    private fun scope(vararg properties: Pair<String, Any>) =
        koinApplication { properties(mapOf(*properties)) }.koin.createScope("test", named("test"))

    @Test
    fun readsPropertiesWithAndWithoutDefaults() {
        val scope = scope("port" to "8080", "debug" to "TRUE", "name" to "api")
        assertEquals(listOf(8080, 8080), listOf(scope.getInt("port"), scope.getInt("port", 1)))
        // The upper-case "TRUE" still reads as true.
        assertEquals(listOf(true, true), listOf(scope.getBoolean("debug"), scope.getBoolean("debug", false)))
        assertEquals(listOf("api", "api"), listOf(scope.getString("name"), scope.getString("name", "none")))
    }

    @Test
    fun defaultsCoverOnlyMissingKeys() {
        val scope = scope("port" to "eighty", "debug" to "yes")
        // A missing key gives null without a default, and gives the default when one is passed.
        assertEquals(listOf(null, "none"), listOf(scope.getString("name"), scope.getString("name", "none")))
        assertEquals(listOf(null, true), listOf(scope.getBoolean("on"), scope.getBoolean("on", true)))
        assertEquals(listOf(null, 1), listOf(scope.getInt("size"), scope.getInt("size", 1)))
        // A key that is present but cannot be parsed gives null without a default, yet throws
        // NumberFormatException when a default is passed.
        assertNull(scope.getInt("port"))
        assertFailsWith<NumberFormatException> { scope.getInt("port", 1) }
        // "yes" is present, so the default true is not used, and the value reads as false.
        assertEquals(false, scope.getBoolean("debug", true))
    }
}
