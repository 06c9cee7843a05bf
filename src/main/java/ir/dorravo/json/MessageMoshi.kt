/*
 * One Moshi, shared by the store for writing and reading StoredMessage lines.
 */
package ir.dorravo.json

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.PolymorphicJsonAdapterFactory
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import ir.dorravo.internal.messaging.CustomEvent
import ir.dorravo.internal.messaging.FCMToken
import ir.dorravo.internal.messaging.Revenue
import ir.dorravo.internal.messaging.UserAttributesChange
import ir.dorravo.internal.messaging.message.Message

/** The SDK's Moshi, which reads a stored message back as its own kind by its type label. */
class MessageMoshi {
    /**
     * The polymorphic factory comes first, so any property typed Message, like
     * StoredMessage.message, is written with its "type" label and read back as that subclass.
     * KotlinJsonAdapterFactory goes last, so it only covers what nothing else handles.
     */
    val moshi: Moshi = Moshi.Builder()
        .add(
            PolymorphicJsonAdapterFactory.of(Message::class.java, "type")
                .withSubtype(Revenue::class.java, "revenue")
                .withSubtype(CustomEvent::class.java, "event")
                .withSubtype(UserAttributesChange::class.java, "userAttributes")
                .withSubtype(FCMToken::class.java, "fcmToken")
        )
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * Uses the runtime class's adapter: a StoredMessage gets its nested label, but a subclass
     * passed directly is written without one.
     */
    @Suppress("UNCHECKED_CAST")
    fun toJson(value: Any): String = (moshi.adapter(value.javaClass) as JsonAdapter<Any>).toJson(value)

    /**
     * Moshi throws on malformed JSON or on an unregistered type label rather than returning null.
     */
    fun <T> fromJson(json: String, type: Class<T>): T? = moshi.adapter(type).fromJson(json)
}
