/*
 * An in-memory view of the pending messages, plus the file that backs them. The constructor
 * rebuilds the list, the id set and the per-type counts from the file's lines. saveMessage only
 * appends a line, so a caller adding a message must update the other three itself.
 */
package ir.dorravo.messaging.postoffice.store

import android.content.Context
import ir.dorravo.internal.messaging.message.StoredMessage
import ir.dorravo.json.MessageMoshi
import java.io.File

/** The pending messages, kept in the app's storage a line each and read back when it starts. */
class MessageStore(context: Context, val moshi: MessageMoshi) {
    val config = SdkConfig(context)
    val pendingMessages = mutableListOf<StoredMessage>()
    val messageIds = mutableSetOf<String>()
    val pendingCounts = mutableMapOf<String, Int>()
    private val file = File(context.filesDir, "dorravo_messages")

    init {
        if (file.exists()) file.forEachLine { line ->
            moshi.fromJson(line, StoredMessage::class.java)?.let {
                pendingMessages.add(it)
                messageIds.add(it.message.id)
                updateCount(it.message.type)
            }
        }
    }

    /**
     * The newline ends the record for forEachLine; Moshi's compact output escapes any newlines
     * inside strings.
     */
    fun saveMessage(message: StoredMessage) = file.appendText(moshi.toJson(message) + "\n")

    /** Counts one more pending message of the type: called once for each message added. */
    fun updateCount(type: String) {
        // An absent count starts at 0, so the first revenue gives 1 and the next gives 2.
        pendingCounts[type] = (pendingCounts[type] ?: 0) + 1
    }
}

/** The store's settings: a value stored in the app's storage, else the default. */
class SdkConfig(context: Context) {
    private val prefs = context.getSharedPreferences("dorravo_config", Context.MODE_PRIVATE)

    fun getInteger(key: String, default: Int) = prefs.getInt(key, default)
}
