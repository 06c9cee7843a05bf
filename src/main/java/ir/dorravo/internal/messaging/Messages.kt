/*
 * The concrete messages the courier stores. Each takes a fresh random id unless one is passed, and
 * its type string names it in pendingCounts and in drop warnings.
 */
package ir.dorravo.internal.messaging

import ir.dorravo.analytics.messaging.RevenueCurrency
import ir.dorravo.internal.messaging.message.Message
import ir.dorravo.internal.messaging.message.newMessageId

/** A revenue, named by its slug or by its name. */
class Revenue(
    val slug: String?,
    val name: String?,
    val revenue: Double,
    val currency: RevenueCurrency,
    override val id: String = newMessageId()
) : Message() {
    /**
     * A getter with no backing field, so the Kotlin adapter does not write it; it matches the
     * subtype label MessageMoshi registers.
     */
    override val type get() = "revenue"
}

/** A custom event, named by its slug or by its name, with optional attributes. */
class CustomEvent(
    val slug: String?,
    val name: String?,
    val attributes: Map<String, Any?>?,
    override val id: String = newMessageId()
) : Message() {
    override val type get() = "event"
}

/** A change of the user's attributes, or of custom ones. */
class UserAttributesChange(
    val attributes: Map<String, Any?> = emptyMap(),
    val customAttributes: Map<String, Any?> = emptyMap(),
    override val id: String = newMessageId()
) : Message() {
    override val type get() = "userAttributes"
}

/**
 * A push token, carried as its own message.
 */
class FCMToken(
    val token: String,
    override val id: String = newMessageId()
) : Message() {
    override val type get() = "fcmToken"
}
