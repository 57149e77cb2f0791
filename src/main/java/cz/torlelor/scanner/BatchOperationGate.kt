/*
 * Serializes work on each scan batch by its id and lets a deletion stop it. Each id gets its own
 * lazily created state with two locks. The operation lock runs batch actions and deletion one at a
 * time. The signal lock guards the deleting flag and the current connection's abort callback. A
 * deletion first calls beginDeletion and then delete, or calls deletionFailed to clear the flag.
 */
package cz.torlelor.scanner

import java.util.concurrent.ConcurrentHashMap

internal class BatchOperationGate {
    private class State {
        val operation = Any()
        val signal = Any()
        var deleting = false
        var abort: (() -> Unit)? = null
    }

    private val states = ConcurrentHashMap<String, State>()
    private fun state(id: String) = states.getOrPut(id) { State() }

    /**
     * Uses only the signal lock, so a running connection can call it without waiting for the
     * operation lock.
     */
    fun check(id: String) = synchronized(state(id).signal) {
        if (state(id).deleting) throw BatchUploadStopped()
    }

    fun <T> withBatch(id: String, action: () -> T) = synchronized(state(id).operation) {
        check(id)
        action()
    }

    fun beginDeletion(id: String) {
        val current = state(id)
        // The abort callback is read under the lock but invoked after the lock is released, so a
        // callback that re-enters the gate cannot block on signal.
        val action = synchronized(current.signal) {
            current.deleting = true
            current.abort
        }
        // Abort a running connection; failures while aborting are ignored.
        runCatching { action?.invoke() }
    }

    fun <T> delete(id: String, action: () -> T) = synchronized(state(id).operation) {
        // Kotlin's check throws IllegalStateException unless beginDeletion has set the flag first.
        synchronized(state(id).signal) { check(state(id).deleting) }
        action()
    }

    fun deletionFailed(id: String) {
        synchronized(state(id).signal) { state(id).deleting = false }
    }

    fun <T> connection(
        id: String,
        abort: () -> Unit,
        action: () -> T
    ): T {
        val current = state(id)
        synchronized(current.signal) {
            check(!current.deleting) { throw BatchUploadStopped() }
            // Allows one registered connection per id; a second concurrent call fails here.
            check(current.abort == null)
            current.abort = abort
        }
        return try {
            action()
        } finally {
            synchronized(current.signal) { current.abort = null }
        }
    }
}

internal val batchOperations = BatchOperationGate()
