// Stand-in for Google's document scanner (ML Kit, run by Play services as the device's camera UI),
// whose artifact the registries here do not serve. Only the members that the app calls.
package com.google.mlkit.vision.documentscanner

import android.content.Intent
import android.net.Uri

/**
 * The scanned pages, read from the result intent: its clip data items in order, or else its data Uri.
 */
class GmsDocumentScanningResult private constructor(val pages: List<Page>) {
    class Page(val imageUri: Uri)

    companion object {
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            if (intent == null) return null
            val clip = intent.clipData
            val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(intent.data)
            return GmsDocumentScanningResult(uris.filterNotNull().map(::Page))
        }
    }
}
