package media

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

object MediaUris {
  /**
   * A content or file URI is used as given; a numeric MediaStore id is tried against the media
   * collections in the thumbnail module's order. Anything else gives no URI.
   */
  fun resolve(platformAssetId: String, mediaType: String): List<Uri> {
    val parsed = Uri.parse(platformAssetId)
    if (parsed.scheme == "content" || parsed.scheme == "file") {
      return listOf(parsed)
    }
    val id = platformAssetId.toLongOrNull() ?: return emptyList()
    val imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    val videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
    val filesUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)
    return when (mediaType) {
      "video" -> listOf(videoUri, filesUri, imageUri)
      else -> listOf(imageUri, filesUri, videoUri)
    }
  }
}
