// Stand-in for ML Kit's InputImage: a local image file that the text recognizer reads.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

class InputImage private constructor(val file: File) {
  companion object {
    /**
     * A file URI is read in place; any other URI is copied from the content resolver into the
     * cache folder.
     */
    @JvmStatic
    fun fromFilePath(context: Context, uri: Uri): InputImage {
      if (uri.scheme == "file") {
        val file = File(uri.path.orEmpty())
        if (!file.isFile) throw IOException("No image at $uri")
        return InputImage(file)
      }
      val copy = File.createTempFile("ocr-input", null, context.cacheDir)
      val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Unable to open $uri")
      input.use { source -> copy.outputStream().use { source.copyTo(it) } }
      copy.deleteOnExit()
      return InputImage(copy)
    }
  }
}
