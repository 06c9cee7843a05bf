/*
 * Joins the MessageStore with a Relay of PriorityNotice values; as a data class, a notice compares
 * by its priority alone.
 */
package ir.dorravo.messaging.postoffice

import ir.dorravo.internal.messaging.SendPriority
import ir.dorravo.messaging.postoffice.store.MessageStore
import ir.dorravo.utils.common.Relay

/** Holds the stored messages and tells its subscribers the priority of each new one. */
class PostOffice(val messageStore: MessageStore) {
    val priorityRelay = Relay<PriorityNotice>()

    data class PriorityNotice(val priority: SendPriority)
}
