/*
 * Runs storage and upload actions one at a time on a single background thread and publishes the
 * result as LiveData. Every public action goes through work, which marks the state busy and runs
 * the action. It then reloads the stored documents with their server statuses. A failure keeps the
 * earlier document list and turns the exception into a user message.
 */
package cz.torlelor.scanner

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executors

class ScanViewModel(application: Application) : AndroidViewModel(application) {
    private val scans = ScanStore(application)
    private val uploader = PilotUploader(application, scans)
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * serverConfigured is read up front, so the first state shows it before the initial refresh
     * finishes.
     */
    private val mutable = MutableLiveData(ScanUiState(serverConfigured = uploader.configured))
    val state: LiveData<ScanUiState> = mutable

    init { refresh() }

    fun refresh() = work(null) {}

    fun save(uris: List<Uri>, mode: String) =
        work("Doklad je uložený v telefonu jako JPG.") { scans.save(uris, mode) }

    fun delete(document: StoredDocument) =
        work("Místní kopie dokladu byla smazána.") { scans.delete(document) }

    fun upload(document: StoredDocument) =
        work("JPG přijaté do testovací schránky. Místní kopie zůstávají v telefonu.") {
            uploader.upload(document)
        }

    fun clearMessage() {
        mutable.value = mutable.value?.copy(message = null)
    }

    private fun work(success: String?, action: () -> Unit) {
        // A call made while busy is dropped, not queued. Because value is set synchronously here,
        // a second tap before the worker posts is ignored as well. This setter requires the main
        // thread.
        if (mutable.value?.busy == true) return
        mutable.value = (mutable.value ?: ScanUiState()).copy(busy = true, message = null)
        executor.execute {
            try {
                action()
                val documents = scans.list()
                mutable.postValue(ScanUiState(
                    documents = documents,
                    busy = false,
                    message = success,
                    serverStates = documents.associate { it.id to uploader.status(it) },
                    serverConfigured = uploader.configured
                ))
            } catch (failure: Exception) {
                // mutable.value may still hold the busy snapshot, so this copy keeps its documents
                // and serverStates and only clears busy.
                mutable.postValue((mutable.value ?: ScanUiState()).copy(
                    busy = false,
                    message = when (failure) {
                        is UnknownHostException -> "Není dostupné připojení. JPG zůstávají v telefonu; odeslání můžete zopakovat."
                        is SocketTimeoutException -> "Spojení se přerušilo. JPG zůstávají v telefonu; odeslání můžete bezpečně zopakovat."
                        is IOException, is IllegalArgumentException ->
                            failure.message ?: "Operaci se nepodařilo dokončit."
                        else -> "Operaci se nepodařilo dokončit. Uložené JPG ponecháváme v telefonu."
                    },
                    serverConfigured = uploader.configured
                ))
            }
        }
    }

    /**
     * shutdown accepts no new tasks but lets a running action finish and post its state.
     */
    override fun onCleared() { executor.shutdown(); super.onCleared() }
}
