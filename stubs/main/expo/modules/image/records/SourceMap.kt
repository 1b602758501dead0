// Stand-in for expo-image's SourceMap record: local sources only (a file path, a file or a content
// URI), handed to Glide as a Uri.
package expo.modules.image.records

import android.content.Context
import android.net.Uri
import expo.modules.image.GlideModelProvider
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.io.File

data class SourceMap(@Field val uri: String? = null) : Record {
  fun createGlideModelProvider(context: Context): GlideModelProvider? {
    val value = uri?.takeIf { it.isNotBlank() } ?: return null
    val parsed = Uri.parse(value)
    return when {
      parsed.scheme == "file" || parsed.scheme == "content" -> GlideModelProvider(parsed)
      value.startsWith("/") -> GlideModelProvider(Uri.fromFile(File(value)))
      else -> null
    }
  }
}
