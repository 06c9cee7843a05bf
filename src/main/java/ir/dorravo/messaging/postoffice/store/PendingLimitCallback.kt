/*
 * An Aggregator that turns the gathered drop warnings into one warning. logs.size is the drop
 * count, and the pending count is read when the warning is flushed, not when each drop happened.
 */
package ir.dorravo.messaging.postoffice.store

import ir.dorravo.internal.log.Mlog
import ir.dorravo.internal.messaging.message.Message

/** Sums up the warnings for messages dropped at the pending limit in one warning. */
class PendingLimitCallback(
    private val message: Message,
    private val store: MessageStore
) : Mlog.Aggregator {
    override fun aggregate(logs: List<Mlog.LogItem>): Mlog.LogItem =
        Mlog.warn.message("Dropped ${logs.size} messages of type ${message.type}, too many messages of this type are pending")
            .withTag("EventStore")
            .withData("Pending Count", store.pendingCounts[message.type])
}
