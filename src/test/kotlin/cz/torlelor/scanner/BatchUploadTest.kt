/*
 * Tests two things. First, a sealed batch's upload worker ends as FAILED with the "Odesílání není
 * nastavené." error, and BatchUploader reports that same text and an incomplete upload. Second,
 * BatchOperationGate refuses upload work for a batch once its deletion has begun, and allows it
 * again after deletionFailed.
 */
package cz.torlelor.scanner

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatchUploadTest {
    @Test
    fun workerEndsAtTheBuildsUploadGate() {
        initWorkManager()
        val batch = importedBatch(1)
        batchArchive(context).reviewPage(batch.id, batch.documents[0].pages[0].id, true)
        BatchUploadWorker.enqueue(context, batchArchive(context).seal(batch.id))
        val work = WorkManager.getInstance(context).getWorkInfosByTag(batch.id).get().single()
        // Marking all constraints as met lets the enqueued worker run, so its final state can be
        // read right away.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        val ended = WorkManager.getInstance(context).getWorkInfoById(work.id).get()!!
        assertEquals(WorkInfo.State.FAILED, ended.state)
        assertEquals("Odesílání není nastavené.", ended.outputData.getString("error"))
        assertEquals("Odesílání není nastavené.", BatchUploader(context).status(batch.id))
        assertFalse(BatchUploader(context).complete(batch.id))
    }

    @Test
    fun gateStopsUploadsOnceDeletionBeganUntilItFails() {
        val gate = BatchOperationGate()
        val id = "batch"
        // delete is refused with IllegalStateException unless beginDeletion was called first.
        assertThrows(IllegalStateException::class.java) { gate.delete(id) {} }
        gate.beginDeletion(id)
        assertThrows(BatchUploadStopped::class.java) { gate.withBatch(id) {} }
        // Both withBatch and connection throw BatchUploadStopped while the deletion is in
        // progress.
        assertThrows(BatchUploadStopped::class.java) { gate.connection(id, {}) {} }
        gate.deletionFailed(id)
        // After deletionFailed, withBatch runs its block again and returns the block's result.
        assertEquals(1, gate.withBatch(id) { 1 })
    }
}
