package ir.dorravo.analytics.messaging

/** A channel through which the app may reach the user. */
enum class MessageChannel { EMAIL, SMS, PUSH }
