/*
 * Tests EnumTypeAdapter registered for every enum through registerTypeHierarchyAdapter. Names are
 * written in lower case and read back, including nulls; a custom transform decides the written
 * text; JSON that is not a string, or a name that is not known, fails.
 */
package kr.fennevio.jext.gson.adapter

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class EnumTypeAdapterTest {

    enum class Kind { FOO_BAR, BAZ }

    private fun gson(adapter: EnumTypeAdapter = EnumTypeAdapter()) =
        GsonBuilder().registerTypeHierarchyAdapter(Enum::class.java, adapter).serializeNulls().create()

    @Test
    fun writesLowercasedNamesAndReadsThemBack() {
        // FOO_BAR is written as "foo_bar", and a null element is written as JSON null and read
        // back as null.
        val json = gson().toJson(listOf(Kind.FOO_BAR, null, Kind.BAZ))
        assertEquals("""["foo_bar",null,"baz"]""", json)
        assertEquals(listOf(Kind.FOO_BAR, null, Kind.BAZ), gson().fromJson(json, Array<Kind?>::class.java).toList())
    }

    @Test
    fun customTransformIsWritten() {
        // This transform ignores the constant and always returns "FooBar", which is then written
        // as a JSON string.
        assertEquals("\"FooBar\"", gson(EnumTypeAdapter { "FooBar" }).toJson(Kind.FOO_BAR))
    }

    @Test
    fun nonStringAndUnknownNamesFail() {
        // A number gives a JsonParseException, and an unknown name gives an
        // IllegalArgumentException.
        assertFailsWith<JsonParseException> { gson().fromJson("1", Kind::class.java) }
        assertFailsWith<IllegalArgumentException> { gson().fromJson("\"qux\"", Kind::class.java) }
    }
}
