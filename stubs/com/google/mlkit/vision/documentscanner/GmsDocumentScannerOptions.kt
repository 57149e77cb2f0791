// Stand-in for Google's document scanner (ML Kit, run by Play services as the device's camera UI),
// whose artifact the registries here do not serve. Only the members that the app calls.
package com.google.mlkit.vision.documentscanner

/**
 * What the scanner is asked for: its mode, the result format and the most pages it may return.
 */
class GmsDocumentScannerOptions private constructor(
    val scannerMode: Int,
    val resultFormats: Int,
    val pageLimit: Int,
) {
    class Builder {
        private var scannerMode = SCANNER_MODE_FULL
        private var resultFormats = RESULT_FORMAT_JPEG
        private var pageLimit = Int.MAX_VALUE

        fun setScannerMode(mode: Int) = apply { scannerMode = mode }

        fun setResultFormats(format: Int) = apply { resultFormats = format }

        fun setPageLimit(limit: Int) = apply {
            require(limit > 0) { "Page limit must be positive." }
            pageLimit = limit
        }

        fun build() = GmsDocumentScannerOptions(scannerMode, resultFormats, pageLimit)
    }

    companion object {
        const val SCANNER_MODE_FULL = 1
        const val SCANNER_MODE_BASE_WITH_FILTER = 2
        const val SCANNER_MODE_BASE = 3
        const val RESULT_FORMAT_JPEG = 101
    }
}
