// Stand-in for Google's document scanner (ML Kit, run by Play services as the device's camera UI),
// whose artifact the registries here do not serve. Only the members that the app calls.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GmsDocumentScanning {
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner(options)
}

/**
 * Hands out the IntentSender that opens the device's scanner. Whoever answers that intent (the device,
 * or a test playing it) returns the pages; see GmsDocumentScanningResult.
 */
class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val intent = Intent(ACTION_SCAN)
            .setPackage(activity.packageName)
            .putExtra("scanner_mode", options.scannerMode)
            .putExtra("result_formats", options.resultFormats)
            .putExtra("page_limit", options.pageLimit)
        val pending = PendingIntent.getActivity(
            activity,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Tasks.forResult(pending.intentSender)
    }

    companion object {
        const val ACTION_SCAN = "com.google.mlkit.vision.documentscanner.STAND_IN_SCAN"
    }
}
