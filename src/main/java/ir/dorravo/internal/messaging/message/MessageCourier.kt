/*
 * Queues outgoing messages in the post office's message store and then notifies the priority
 * relay. A message is dropped and logged if its id is already known or its type has reached the
 * pending limit.
 */
package ir.dorravo.internal.messaging.message

import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.messaging.FCMToken
import ir.dorravo.internal.messaging.SendPriority
import ir.dorravo.messaging.postoffice.PostOffice
import ir.dorravo.messaging.postoffice.store.PendingLimitCallback
import ir.dorravo.utils.common.millis

class MessageCourier(
    private val postOffice: PostOffice
) {

    fun newMessage(
        message: Message,
        sendPriority: SendPriority,
        persistent: Boolean = false
    ) {
        postOffice.messageStore.run {
            // A repeated id is rejected before any store state changes, so each id is stored at
            // most once.
            if (messageIds.contains(message.id)) {
                Mlog.error(
                    "EventStore",
                    "Attempted to store message with duplicate id",
                    "Message" to moshi.toJson(message)
                )
                return
            }
            // Types with no count yet are treated as 0. With the default limit of 1000, a type
            // that already has 1000 pending messages drops the next one.
            if ((pendingCounts[message.type] ?: 0) >= config.getInteger("maxPendingMessagesPerType", 1000)) {
                Mlog.warn.message("Ignoring message with type ${message.type}, too many messages of this type are already pending").withTag("EventStore")
                    .withData("Pending Count", pendingCounts[message.type])
                    .aggregate("message_type_limit", 500L.millis(), PendingLimitCallback(message, this))
                    .log()
                return
            }
            val storedMsg = StoredMessage(message, sendPriority, persistent)
            // The pending list, id set, saved copy and per-type count are all updated, so later
            // duplicate and limit checks see this message.
            pendingMessages.add(storedMsg)
            messageIds.add(message.id)
            saveMessage(storedMsg)
            updateCount(message.type)
            postOffice.priorityRelay.accept(PostOffice.PriorityNotice(sendPriority))
        }
    }

    fun pushTokenReceived(pushToken: String?) {
        // Null or empty tokens are ignored.
        if (!pushToken.isNullOrEmpty())
            newMessage(FCMToken(pushToken), SendPriority.IMMEDIATE)
    }
}
