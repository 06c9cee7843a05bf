/*
 * Writes a map, or a list of maps, into a JsonWriter the caller already holds, so stamp data can
 * sit inside a larger JSON document. Moshi writes each value according to its runtime type.
 */
package ir.dorravo.json

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/** Writes a stamp's data through Moshi's own map and list adapters. */
object JsonStampWriter {
    private val mapType = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    private val listType = Types.newParameterizedType(List::class.java, mapType)

    fun write(moshi: Moshi, writer: JsonWriter, data: Map<String, Any?>) =
        moshi.adapter<Map<String, Any?>>(mapType).toJson(writer, data)

    fun write(moshi: Moshi, writer: JsonWriter, data: List<Map<String, Any?>>) =
        moshi.adapter<List<Map<String, Any?>>>(listType).toJson(writer, data)
}
