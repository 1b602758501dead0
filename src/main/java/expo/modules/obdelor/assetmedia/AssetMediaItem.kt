/*
 * Holds one playable media asset built from a raw record: identifiers are trimmed, size and
 * duration are clamped at zero, and the kind is normalized before the video and live-photo checks
 * compare it.
 */
package expo.modules.obdelor.assetmedia

import app.media.MediaKinds

data class AssetMediaItem(
  val assetKey: String,
  val platformAssetId: String,
  val sourceRevision: String,
  val kind: String,
  val width: Int,
  val height: Int,
  val durationMs: Long,
  val pairedVideoUri: String?,
) {
  val isVideo: Boolean
    get() = kind == "video"

  val isLivePhoto: Boolean
    get() = kind == "live_photo"

  override fun toString(): String =
    "ObdelorTraverseArenaItem(assetKey=$assetKey, platformAssetId=$platformAssetId, sourceRevision=$sourceRevision, " +
      "kind=$kind, width=$width, height=$height, durationMs=$durationMs, pairedVideoUri=$pairedVideoUri)"

  companion object {
    /**
     * A blank sourceRevision falls back to the untrimmed key, id and raw kind joined by colons, so
     * key "a", id "7" and kind "video" give "a:7:video". A pairedVideoUri that is empty after
     * trimming becomes null.
     */
    fun fromRecord(record: ObdelorTraverseArenaItemRecord): AssetMediaItem =
      AssetMediaItem(
        assetKey = record.assetKey.trim(),
        platformAssetId = record.platformAssetId.trim(),
        sourceRevision =
          record.sourceRevision
            .ifBlank { "${record.assetKey}:${record.platformAssetId}:${record.kind}" },
        kind = MediaKinds.normalize(record.kind),
        width = record.width.coerceAtLeast(0),
        height = record.height.coerceAtLeast(0),
        durationMs = record.durationMs.toLong().coerceAtLeast(0L),
        pairedVideoUri = record.pairedVideoUri?.trim()?.takeIf { it.isNotEmpty() },
      )
  }
}
