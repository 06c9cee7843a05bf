package ir.dorravo.internal.messaging.stamp

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.json.JsonStampWriter

//A more specific stamp type for creating stamps that hold a list of maps as their data
sealed class ListStamp : ParcelStamp() {
    /**
     * Stamp data, will only be called once if [OneTime] stamps are used
     */
    abstract fun collectStampData(): List<Map<String, Any?>>

    /**
     * Takes snapshot
     */
    abstract class OneTime : ListStamp() {
        // The data is collected on the first toJson and then reused, so every later send writes
        // the same snapshot.
        private val parcelData by lazy { collectStampData() }

        final override fun toJson(moshi: Moshi, writer: JsonWriter) {
            JsonStampWriter.write(moshi, writer, parcelData)
        }
    }

    abstract class Dynamic : ListStamp() {
        final override fun toJson(moshi: Moshi, writer: JsonWriter) {
            // The data is collected again on every serialization.
            JsonStampWriter.write(moshi, writer, collectStampData())
        }
    }
}
