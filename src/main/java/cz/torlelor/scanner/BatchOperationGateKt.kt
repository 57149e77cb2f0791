@file:JvmName("BatchOperationGateKt")

package cz.torlelor.scanner

/**
 * One shared gate, so every caller locks the same per-batch state.
 */
internal val batchOperations = BatchOperationGate()
