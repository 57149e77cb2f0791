/*
 * Tracks one scanner capture, from launch bookkeeping to importing the returned page URIs into an
 * archive batch. The session id, request token, launched flag and pending URIs sit in
 * SavedStateHandle so they survive process recreation, while progress reaches the UI through the
 * state LiveData. Callers take a token from beginIntentRequest, claim the launch with it, then
 * pass results to importResult. retryImport replays the stored URIs, and imports run on one
 * background thread.
 */
package cz.torlelor.scanner

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class GoogleBatchCaptureViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {
    /**
     * One worker thread, so imports never overlap and run in submission order.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val archive = batchArchive(application)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Written on the worker thread and read on the main thread; it blocks a second import while
     * one runs.
     */
    @Volatile private var importing = false

    val state = MutableLiveData(GoogleBatchCaptureState())

    val isImporting: Boolean
        get() = importing

    /**
     * Reuses the stored id when one is present, so a retry after a failure or recreation imports
     * under the same session.
     */
    fun prepareSession(): String =
        savedState.get<String>(KEY_SESSION) ?: UUID.randomUUID().toString().also { savedState[KEY_SESSION] = it }

    fun scannerWasLaunched(): Boolean = savedState.get<Boolean>(KEY_LAUNCHED) == true

    fun hasPendingUris(): Boolean = savedState.get<List<String>>(KEY_URIS).orEmpty().isNotEmpty()

    fun beginIntentRequest(): String = UUID.randomUUID().toString().also { savedState[KEY_REQUEST] = it }

    @Synchronized
    fun claimScannerLaunch(requestToken: String): Boolean {
        // Only the most recent token from beginIntentRequest wins, and only once until the
        // launched flag is reset.
        if (savedState.get<String>(KEY_REQUEST) != requestToken || scannerWasLaunched()) return false
        savedState[KEY_LAUNCHED] = true
        return true
    }

    fun scannerLaunchFailed(requestToken: String, message: String) {
        if (savedState.get<String>(KEY_REQUEST) != requestToken || scannerWasLaunched()) return
        savedState[KEY_LAUNCHED] = false
        state.value = GoogleBatchCaptureState(busy = false, message = message, canRetry = true)
    }

    /**
     * Unlike scannerLaunchFailed, this resets the flag without any token check.
     */
    fun scannerLaunchException(message: String) {
        savedState[KEY_LAUNCHED] = false
        state.value = GoogleBatchCaptureState(busy = false, message = message, canRetry = true)
    }

    fun importResult(batchId: String, uris: List<String>) {
        // Persisted before importing so retryImport can replay the same URIs if the import fails
        // or the process is recreated.
        savedState[KEY_URIS] = ArrayList(uris)
        importSaved(batchId)
    }

    fun retryImport(batchId: String) {
        importSaved(batchId)
    }

    fun cancelScanner() {
        savedState[KEY_LAUNCHED] = false
        state.value = GoogleBatchCaptureState(busy = false, message = "Skenování bylo zrušeno.")
    }

    fun showPreparing() {
        state.value = GoogleBatchCaptureState(message = "Otevírám plný skener Google…")
    }

    fun showWaitingForScanner() {
        if (importing) return
        state.value = GoogleBatchCaptureState(
            busy = false,
            message = "Čekám na dokončení nebo zrušení skeneru Google. Pokud se jeho obrazovka nevrátí, můžete se vrátit do přehledu dávky.",
        )
    }

    fun showBusyMessage() {
        // Only the message changes; the busy, retry and completion flags carry over, with defaults
        // if no state exists yet.
        state.value = (state.value ?: GoogleBatchCaptureState()).copy(
            message = "Počkejte prosím, až se skener otevře nebo až se stránky bezpečně uloží.",
        )
    }

    fun showError(message: String, canRetry: Boolean) {
        state.value = GoogleBatchCaptureState(busy = false, message = message, canRetry = canRetry)
    }

    private fun importSaved(batchId: String) {
        if (importing) return
        val session = prepareSession()
        val uris = savedState.get<List<String>>(KEY_URIS).orEmpty().toList()
        if (uris.isEmpty()) {
            showError("Skener nevrátil žádnou stránku.", canRetry = true)
            return
        }
        importing = true
        state.value = GoogleBatchCaptureState(message = "Ukládám ${uris.size} naskenovaných stran beze změny dat…")
        io.execute {
            runCatching {
                // Streams are opened lazily, one per provider call; a null stream becomes an
                // exception that lands in onFailure.
                val providers: List<() -> InputStream> = uris.map { raw ->
                    {
                        getApplication<Application>().contentResolver.openInputStream(Uri.parse(raw))
                            ?: error("Naskenovanou stránku nelze otevřít.")
                    }
                }
                // A blank batchId starts a new batch; otherwise the pages go into the existing
                // batch.
                if (batchId.isBlank()) archive.importNewSession(session, providers) else archive.importSession(batchId, session, providers)
            }.onSuccess { batch ->
                main.post {
                    // Clearing the URIs only on success leaves them in place for retryImport after
                    // a failure.
                    savedState[KEY_URIS] = arrayListOf<String>()
                    importing = false
                    state.value = GoogleBatchCaptureState(
                        busy = false,
                        message = "Skeny byly bezpečně uloženy do dávky.",
                        completed = true,
                        batchId = batch.id,
                    )
                }
            }.onFailure {
                // Runs on the worker thread, so state is updated with postValue rather than by
                // assigning value.
                importing = false
                state.postValue(
                    GoogleBatchCaptureState(
                        busy = false,
                        message = "Skeny se nepodařilo bezpečně uložit. Zkuste import zopakovat; dávka se nezdvojí.",
                        canRetry = true,
                    )
                )
            }
        }
    }

    override fun onCleared() {
        // Lets an already queued import finish but accepts no new tasks.
        io.shutdown()
        super.onCleared()
    }

    companion object {
        private const val KEY_SESSION = "google_session_id"
        private const val KEY_LAUNCHED = "google_scanner_launched"
        private const val KEY_URIS = "google_result_uris"
        private const val KEY_REQUEST = "google_intent_request"
    }
}
