/*
 * Uploads a batch in the background through WorkManager. enqueue checks that the batch is sealed
 * both in memory and as stored, inside batchOperations.withBatch. It then schedules one unique
 * network-bound job per batch id. doWork loads the stored batch, uploads it while reporting
 * progress, and on error chooses between failure and retry. Retried and failed errors are saved in
 * shared preferences under the batch id.
 */
package cz.torlelor.scanner

import android.content.Context
import android.graphics.BitmapFactory
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

class BatchUploadWorker(context: Context, parameters: WorkerParameters) : Worker(context, parameters) {
    override fun doWork(): Result {
        // Without a batch id the request can never succeed, so it fails instead of retrying.
        val id = inputData.getString("batch_id") ?: return Result.failure()
        return try {
            if (isStopped) return Result.failure()
            batchOperations.check(id)
            BatchUploader(applicationContext).upload(batchArchive(applicationContext).load(id)) { done, total ->
                if (isStopped) throw IOException("Přenos bude pokračovat později.")
                setProgressAsync(workDataOf("done" to done, "total" to total))
            }
            Result.success()
        } catch (error: Exception) {
            // Stopped work, a batch being deleted, or a batch that no longer passes
            // batchOperations.check ends without recording an error.
            if (isStopped || error is BatchUploadStopped || runCatching { batchOperations.check(id) }.isFailure) {
                Result.failure()
            } else {
                val message = error.message ?: "Odeslání se nepodařilo."
                applicationContext
                    .getSharedPreferences("batch-uploads", Context.MODE_PRIVATE)
                    .edit()
                    .putString("error:$id", message)
                    .commit()
                // runAttemptCount starts at 0, so runs 0 to 3 retry with exponential backoff from
                // 30 seconds, and the fifth run fails for good.
                if (error is PermanentUploadFailure || runAttemptCount >= 4) {
                    Result.failure(workDataOf("error" to message))
                } else {
                    Result.retry()
                }
            }
        }
    }

    companion object {
        fun enqueue(context: Context, batch: ScanBatch) {
            require(batch.sealed)
            batchOperations.withBatch(batch.id) {
                require(batchArchive(context).load(batch.id).sealed)
                val request = OneTimeWorkRequestBuilder<BatchUploadWorker>()
                    .setInputData(workDataOf("batch_id" to batch.id))
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .addTag("batch-upload")
                    .addTag(batch.id)
                    .build()
                WorkManager.getInstance(context)
                    .enqueueUniqueWork("batch:${batch.id}", ExistingWorkPolicy.KEEP, request)
                    .result.get(15, TimeUnit.SECONDS)
            }
        }
    }
}

/**
 * Holds one archive per canonical root path, guarded by synchronizing on this map.
 */
private val batchArchives = mutableMapOf<String, BatchArchive>()

fun batchArchive(context: Context): BatchArchive = synchronized(batchArchives) {
    val root = File(context.filesDir, "batches").canonicalFile
    batchArchives.getOrPut(root.path) {
        // inspect decodes only the image bounds, so no pixels are loaded. Any file whose reported
        // MIME type is not JPEG fails with IllegalArgumentException.
        BatchArchive(root, inspect = { file ->
            BitmapFactory.Options()
                .apply { inJustDecodeBounds = true }
                .also { BitmapFactory.decodeFile(file.absolutePath, it) }
                .let {
                    require(it.outMimeType == "image/jpeg") { "Soubor není JPG." }
                    it.outWidth to it.outHeight
                }
        })
    }
}
