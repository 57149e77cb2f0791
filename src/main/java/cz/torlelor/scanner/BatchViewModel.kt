/*
 * Holds the list of stored scan batches as observable state and runs each batch action (listing,
 * local deletion, sealing and queuing an upload, ZIP export) on one background thread, so actions
 * run one at a time in the order they are called. Each public action first marks the state as
 * loading on the calling thread. It then posts a fresh BatchState with the archive's list and a
 * user message when the work succeeds. On failure it keeps the last known batch list and shows a
 * message shortened by safeMessage.
 */
package cz.torlelor.scanner

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.WorkManager
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BatchViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts in the loading state, so observers see loading until the first result is posted.
     */
    private val mutableState = MutableLiveData(BatchState(isLoading = true))
    /**
     * A single thread serializes all archive work started here, so a delete, seal and export on
     * the same batch never run at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val archive = batchArchive(application)

    val state: LiveData<BatchState> = mutableState

    fun refresh() {
        // Setting value directly must happen on the main thread; the background result comes back
        // through postValue instead.
        mutableState.value = mutableState.value?.copy(isLoading = true)
        executor.execute {
            runCatching { archive.list() }
                .onSuccess { batches ->
                    mutableState.postValue(BatchState(batches = batches))
                }
                .onFailure { failure ->
                    postFailure("Uložené dávky se nepodařilo bezpečně načíst: ${failure.safeMessage()}")
                }
        }
    }

    fun deleteLocal(batchId: String) {
        mutableState.value = mutableState.value?.copy(isLoading = true)
        executor.execute {
            var localPhotosDeleted = false
            var staleStateCleanupError: Throwable? = null
            try {
                // Mark the batch as being deleted, cancel its queued upload work,
                // and only then delete the local files.
                batchOperations.beginDeletion(batchId)
                // Waits at most 15 seconds for the cancellation to take effect; a timeout or
                // failure throws into the catch branch, which undoes the deletion mark because no
                // files were removed yet.
                WorkManager.getInstance(getApplication())
                    .cancelUniqueWork("batch:$batchId")
                    .result
                    .get(15, TimeUnit.SECONDS)
                batchOperations.delete(batchId) {
                    archive.deleteLocal(batchId)
                    // From here on the photos are gone, so the catch branch must not call
                    // deletionFailed, and it reports the batch as deleted.
                    localPhotosDeleted = true
                    // A failure to clear the uploader's local state is kept instead of thrown, so
                    // it only changes the success message.
                    staleStateCleanupError = runCatching {
                        BatchUploader(getApplication()).forgetLocal(batchId)
                    }.exceptionOrNull()
                }
                mutableState.postValue(
                    BatchState(
                        batches = archive.list(),
                        message = if (staleStateCleanupError != null) {
                            "Snímky byly smazány z telefonu, ale místní stav přenosu se nepodařilo úplně vyčistit. Kopie na serveru zůstávají."
                        } else "Dávka byla smazána z telefonu. Kopie na serveru zůstává zachovaná.",
                    ),
                )
            } catch (failure: Exception) {
                if (!localPhotosDeleted) {
                    batchOperations.deletionFailed(batchId)
                }
                // If listing fails again, it falls back to the list already held in the state.
                val batches = runCatching { archive.list() }
                    .getOrElse { mutableState.value?.batches.orEmpty() }
                mutableState.postValue(
                    BatchState(
                        batches = batches,
                        message = if (localPhotosDeleted) {
                            "Dávka byla smazána, ale přehled se nepodařilo obnovit."
                        } else {
                            "Místní dávku se nepodařilo úplně smazat: ${failure.safeMessage()}"
                        },
                    ),
                )
            }
        }
    }

    fun sealAndUpload(batchId: String) {
        mutableState.value = mutableState.value?.copy(isLoading = true)
        executor.execute {
            runCatching {
                // check throws IllegalStateException when the uploader reports the batch complete,
                // so a batch the server already accepted is not queued again.
                check(!BatchUploader(getApplication()).complete(batchId)) {
                    "Tato dávka už byla přijata na serveru."
                }
                val batch = archive.load(batchId)
                // A batch is sealed only once; an already sealed batch is queued as loaded.
                val sealed = if (batch.sealed) batch else archive.seal(batchId)
                BatchUploadWorker.enqueue(getApplication(), sealed)
                archive.list()
            }.onSuccess { batches ->
                mutableState.postValue(
                    BatchState(
                        batches = batches,
                        message = "Dávka byla uzavřena a zařazena k odeslání.",
                    ),
                )
            }.onFailure { failure ->
                postFailure("Dávku se nepodařilo zařadit k odeslání: ${failure.safeMessage()}")
            }
        }
    }

    fun export(batchId: String, destination: Uri) {
        mutableState.value = mutableState.value?.copy(isLoading = true)
        executor.execute {
            runCatching {
                val batch = archive.load(batchId)
                require(batch.activePageCount > 0) { "Prázdnou dávku nelze exportovat." }
                // openOutputStream can return null, which becomes an IOException; use closes the
                // stream whether the ZIP write succeeds or throws.
                getApplication<Application>().contentResolver.openOutputStream(destination, "w")
                    ?.use { output -> BatchZipExporter.write(batch, archive, output) }
                    ?: throw IOException("Cílový soubor nelze otevřít.")
                archive.list()
            }.onSuccess { batches ->
                mutableState.postValue(BatchState(batches = batches, message = "ZIP celé dávky byl uložen."))
            }.onFailure { failure ->
                postFailure("Export dávky se nepodařil: ${failure.safeMessage()}")
            }
        }
    }

    fun clearMessage() {
        mutableState.value = mutableState.value?.copy(message = null)
    }

    private fun postFailure(message: String) {
        mutableState.postValue(
            BatchState(
                batches = mutableState.value?.batches.orEmpty(),
                message = message,
            ),
        )
    }

    /**
     * Caps the message at 180 characters; an exception without a message gets a generic text.
     */
    private fun Throwable.safeMessage(): String = message?.take(180) ?: "Neznámá chyba."

    override fun onCleared() {
        // shutdown lets tasks already queued finish but accepts no new ones.
        executor.shutdown()
        super.onCleared()
    }
}
