package kr.fennevio.jext.koin.extension

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication

class ScopeTest {

    private fun scope(vararg properties: Pair<String, Any>) =
        koinApplication { properties(mapOf(*properties)) }.koin.createScope("test", named("test"))

    @Test
    fun readsPropertiesWithAndWithoutDefaults() {
        val scope = scope("port" to "8080", "debug" to "TRUE", "name" to "api")
        assertEquals(8080, scope.getInt("port"))
        assertEquals(8080, scope.getInt("port", 1))
        assertEquals(true, scope.getBoolean("debug"))
        assertEquals(true, scope.getBoolean("debug", false))
        assertEquals("api", scope.getString("name"))
        assertEquals("api", scope.getString("name", "none"))
    }

    @Test
    fun missingKeysGiveNullOrTheDefault() {
        val scope = scope()
        assertNull(scope.getInt("port"))
        assertEquals(1, scope.getInt("port", 1))
        assertNull(scope.getBoolean("debug"))
        assertEquals(true, scope.getBoolean("debug", true))
        assertNull(scope.getString("name"))
        assertEquals("none", scope.getString("name", "none"))
    }

    @Test
    fun malformedValuesFollowEachOverload() {
        val scope = scope("port" to "eighty", "debug" to "yes")
        assertNull(scope.getInt("port"))
        assertFailsWith<NumberFormatException> { scope.getInt("port", 1) }
        assertEquals(false, scope.getBoolean("debug", true))
    }
}
