/*
 * Builds log lines as LogItem chains and writes them through Log.println. An item is written at
 * once, or, when aggregate was called, it is gathered with every item logged under the same key
 * for a while, and the single item the Aggregator returns is written instead. All threads that log
 * share the gathered map with the main-thread flush, hence the locks.
 */
package ir.dorravo.internal.log

import android.os.Handler
import android.os.Looper
import android.util.Log
import ir.dorravo.utils.common.Time

/** The SDK's log, written to android.util.Log. */
object Mlog {
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val gathered = mutableMapOf<String, MutableList<LogItem>>()

    fun error(tag: String, message: String, vararg data: Pair<String, Any?>) {
        val item = LogItem(Log.ERROR).message(message).withTag(tag)
        data.forEach { item.withData(it.first, it.second) }
        item.log()
    }

    /**
     * Returns a new item on every read, so build each warning in one chain.
     */
    val warn: LogItem get() = LogItem(Log.WARN)

    /** Turns the logs gathered under one key into the one log that is written. */
    fun interface Aggregator {
        fun aggregate(logs: List<LogItem>): LogItem
    }

    class LogItem internal constructor(private val level: Int) {
        private var message = ""
        private var tag = "Dorravo"
        private val data = linkedMapOf<String, Any?>()
        private var aggregation: Triple<String, Time, Aggregator>? = null

        fun message(message: String) = apply { this.message = message }

        fun withTag(tag: String) = apply { this.tag = tag }

        fun withData(key: String, value: Any?) = apply { data[key] = value }

        /** Gathers the logs with this key for the given time, then writes the callback's one log. */
        fun aggregate(key: String, time: Time, callback: Aggregator) =
            apply { aggregation = Triple(key, time, callback) }

        fun log() {
            // With no aggregation the item is written now. Otherwise only the first item under a
            // key posts the flush, and later ones just join its list, so that first item's time
            // and callback are the ones used.
            val (key, time, callback) = aggregation ?: return write()
            synchronized(gathered) {
                gathered[key]?.let { it.add(this); return }
                gathered[key] = mutableListOf(this)
            }
            handler.postDelayed({
                callback.aggregate(synchronized(gathered) { gathered.remove(key)!! }).log()
            }, time.millis)
        }

        private fun write() {
            Log.println(level, tag, if (data.isEmpty()) message else "$message $data")
        }
    }
}
