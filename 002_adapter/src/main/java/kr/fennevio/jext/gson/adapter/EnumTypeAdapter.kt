/*
 * Converts enum values to and from JSON strings for Gson. Writing emits the transform's output,
 * which by default is the lowercased constant name, or JSON null for a null value. Reading loads
 * the enum class named by the target type, keeps it in a map shared by every instance, and looks
 * up the constant from the uppercased string. A value round-trips only when uppercasing the
 * transform's output gives the constant name.
 */
package kr.fennevio.jext.gson.adapter

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class EnumTypeAdapter(private val transform: (Enum<*>) -> String = { it.name.toLowerCase(Locale.ROOT) }) : JsonSerializer<Enum<*>>, JsonDeserializer<Enum<*>> {

    companion object {
        // Caches enum classes resolved by type name
        private val typesToClass = ConcurrentHashMap<String, Class<out Enum<*>>>()
    }

    override fun serialize(
        src: Enum<*>?,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        return src?.let { JsonPrimitive(transform(it)) } ?: JsonNull.INSTANCE
    }

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Enum<*>? {
        if (json == null || json.isJsonNull) return null
        // Numbers, booleans, objects and arrays are rejected here.
        if (!json.isJsonPrimitive || !json.asJsonPrimitive.isString) throw JsonParseException("Expecting a String JsonPrimitive, getting $json")
        return try {
            val enumClassName = typeOfT.typeName
            val clazz = typesToClass.getOrPut(enumClassName) {
                Class.forName(enumClassName) as Class<out Enum<*>>
            }

            // For example, "red" becomes "RED"; an unknown name makes valueOf throw
            // IllegalArgumentException, which is not caught here.
            java.lang.Enum.valueOf(clazz, json.asString.toUpperCase(Locale.ROOT))
        } catch (e: ClassNotFoundException) {
            throw JsonParseException(e)
        }
    }
}
