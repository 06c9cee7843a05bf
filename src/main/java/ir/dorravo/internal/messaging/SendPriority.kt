package ir.dorravo.internal.messaging

/** How soon a stored message should be sent. */
enum class SendPriority { IMMEDIATE, WHEN_POSSIBLE, LATE }
