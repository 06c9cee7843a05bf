/*
 * Runs queued tasks one by one, first in first out; the daemon thread never holds the process
 * open.
 */
package ir.dorravo.internal

import java.util.concurrent.Executors

/** One background thread, so the SDK's tasks run in the order they are queued. */
private val cpu = Executors.newSingleThreadExecutor { task ->
    Thread(task, "dorravo-cpu").apply { isDaemon = true }
}

fun cpuExecutor(task: Runnable) = cpu.execute(task)
