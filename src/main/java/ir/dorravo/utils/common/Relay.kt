/*
 * Calls subscribers in order on the accepting thread; the copy-on-write list lets a subscriber be
 * added during an accept.
 */
package ir.dorravo.utils.common

import java.util.concurrent.CopyOnWriteArrayList

/** Passes each value it accepts to every subscriber. */
class Relay<T> {
    private val subscribers = CopyOnWriteArrayList<(T) -> Unit>()

    fun subscribe(subscriber: (T) -> Unit) {
        subscribers.add(subscriber)
    }

    fun accept(value: T) = subscribers.forEach { it(value) }
}
