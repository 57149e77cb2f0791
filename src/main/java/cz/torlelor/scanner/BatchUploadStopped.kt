/*
 * IOException that the upload worker treats as a final failure, never a retry.
 */
package cz.torlelor.scanner

import java.io.IOException

class BatchUploadStopped : IOException("Místní dávka se právě odstraňuje.")
