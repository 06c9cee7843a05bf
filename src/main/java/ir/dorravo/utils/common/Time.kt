/*
 * A duration in milliseconds; for example, 500L.millis() gives Time(500) for a log aggregation.
 */
package ir.dorravo.utils.common

/** A span of time. */
class Time(val millis: Long)

fun Long.millis() = Time(this)
