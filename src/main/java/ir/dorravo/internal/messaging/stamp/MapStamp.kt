package ir.dorravo.internal.messaging.stamp

import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import ir.dorravo.json.JsonStampWriter

//A more specific stamp type for creating stamps that hold a map as their data
sealed class MapStamp : ParcelStamp() {
    /**
     * Stamp data, will only be called once if [OneTime] stamps are used
     */
    abstract fun collectStampData(): Map<String, Any?>

    /**
     * Takes snapshot of stamp's data
     */
    abstract class OneTime : MapStamp() {
        // The data is collected once, on the first read of stampData or toJson, whichever comes
        // first.
        private val parcelData by lazy { collectStampData() }

        // Reading this fixes the snapshot that toJson later writes.
        val stampData: Map<String, Any?>
            get() = parcelData

        final override fun toJson(moshi: Moshi, writer: JsonWriter) {
            JsonStampWriter.write(moshi, writer, parcelData)
        }
    }

    /**
     * Collects data "dynamically", meaning every time this stamp is sent, it's data will be collected
     */
    abstract class Dynamic : MapStamp() {
        final override fun toJson(moshi: Moshi, writer: JsonWriter) {
            // The data is re-collected each time this stamp is written.
            JsonStampWriter.write(moshi, writer, collectStampData())
        }
    }
}
