/*
 * The base of every stored message, plus StoredMessage, which pairs one message with its send
 * priority and persistent flag.
 */
package ir.dorravo.internal.messaging.message

import ir.dorravo.internal.messaging.SendPriority
import java.util.UUID

/** A message that the SDK stores until it is sent; its id is unique to it. */
abstract class Message {
    abstract val id: String

    /** Names the kind of message; stored as the message's JSON label. */
    abstract val type: String
}

fun newMessageId(): String = UUID.randomUUID().toString()

/**
 * Data-class equality compares message by identity, since the Message subclasses are not data
 * classes.
 */
data class StoredMessage(
    val message: Message,
    val priority: SendPriority,
    val persistent: Boolean
)
