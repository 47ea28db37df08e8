package kr.fennevio.jext.gson.adapter

import com.google.gson.GsonBuilder
import java.time.DayOfWeek

/**
 * Writes the days given as arguments (e.g. MONDAY FRIDAY) to JSON, then reads that JSON back.
 */
fun main(args: Array<String>) {
    val gson = GsonBuilder().registerTypeHierarchyAdapter(Enum::class.java, EnumTypeAdapter()).create()
    val json = gson.toJson(args.map { DayOfWeek.valueOf(it.uppercase()) })
    println("written: $json")
    println("read back: ${gson.fromJson(json, Array<DayOfWeek>::class.java).toList()}")
}
