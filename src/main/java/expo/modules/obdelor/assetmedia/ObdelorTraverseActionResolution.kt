/*
 * Converts an optional raw record into a normalized resolution, or returns null when the record is
 * unusable. A null record, a blank token, or an action or outcome outside the accepted sets all
 * give null. Accepted values are lowercased, assetKey is trimmed, and a blank nextAssetId becomes
 * null.
 */
package expo.modules.obdelor.assetmedia

import java.util.Locale

internal data class ObdelorTraverseActionResolution(
  val token: String,
  val sessionKey: String,
  val dataRevision: Int,
  val assetKey: String,
  val action: String,
  val relationSlot: Int,
  val outcome: String,
  val nextAssetId: String?
) {
  companion object {
    fun fromRecord(record: ObdelorTraverseActionResolutionRecord?): ObdelorTraverseActionResolution? {
      if (record == null || record.token.isBlank()) {
        return null
      }
      // Locale.US keeps the lowercasing independent of the device locale.
      val normalizedAction = when (record.action.lowercase(Locale.US)) {
        "collect" -> "collect"
        "delete" -> "delete"
        else -> return null
      }
      val normalizedOutcome = when (record.outcome.lowercase(Locale.US)) {
        "commit" -> "commit"
        "cancel" -> "cancel"
        "reject" -> "reject"
        else -> return null
      }
      return ObdelorTraverseActionResolution(
        token = record.token,
        sessionKey = record.sessionKey,
        dataRevision = record.dataRevision,
        assetKey = record.assetKey.trim(),
        action = normalizedAction,
        relationSlot = record.relationSlot,
        outcome = normalizedOutcome,
        nextAssetId = record.nextAssetId?.takeIf { it.isNotBlank() }
      )
    }
  }
}
