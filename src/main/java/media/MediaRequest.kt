package media

/**
 * One media request, as the asset media view and the arena pages ask MediaPreviewView for it.
 */
data class MediaRequest(
  val assetKey: String,
  val requestKey: String,
  val sourceRevision: String,
  val platformAssetId: String,
  val mediaType: String,
  val scale: String,
  val stage: String,
  val quality: String = "normal",
  val priority: String = "normal",
  val allowNetwork: Boolean = false,
  val allowLivePhotoPlayback: Boolean = false,
) {
  /**
   * Keys Glide's cache, so a new source revision or another fit or stage loads anew.
   */
  val transformSpec: String
    get() = "$sourceRevision:$scale:$stage"

  /**
   * The same media from the same source; keys, quality and priority may differ.
   */
  fun isEquivalentTo(other: MediaRequest): Boolean =
    assetKey == other.assetKey &&
      platformAssetId == other.platformAssetId &&
      sourceRevision == other.sourceRevision &&
      mediaType == other.mediaType

  internal fun keys(): Map<String, Any?> =
    mapOf("assetKey" to assetKey, "requestKey" to requestKey, "sourceRevision" to sourceRevision)
}

data class DisplayedMedia(
  val request: MediaRequest,
  val width: Int,
  val height: Int,
  val fromMemoryCache: Boolean,
) {
  val payload: Map<String, Any?>
    get() = request.keys() + mapOf("width" to width, "height" to height, "fromMemoryCache" to fromMemoryCache)
}

data class MediaError(
  val request: MediaRequest,
  val code: String,
  val message: String,
  val fallback: Boolean,
) {
  val payload: Map<String, Any?>
    get() = request.keys() + mapOf("code" to code, "message" to message, "fallback" to fallback)
}
