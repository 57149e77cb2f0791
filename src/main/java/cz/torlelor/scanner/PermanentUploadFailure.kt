/*
 * IOException subtype that adds no state beyond its message.
 */
package cz.torlelor.scanner

import java.io.IOException

class PermanentUploadFailure(message: String) : IOException(message)
