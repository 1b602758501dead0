/*
 * Record describing one arena item, filled from JS by field name; omitted fields default to empty
 * strings, kind "photo", zero size and duration, and no pairedVideoUri.
 */
package expo.modules.obdelor.assetmedia

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class ObdelorTraverseArenaItemRecord(
  @Field val assetKey: String = "",
  @Field val platformAssetId: String = "",
  @Field val sourceRevision: String = "",
  @Field val kind: String = "photo",
  @Field val width: Int = 0,
  @Field val height: Int = 0,
  @Field val durationMs: Double = 0.0,
  @Field val pairedVideoUri: String? = null
) : Record
