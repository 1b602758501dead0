/*
 * Record of a traverse action's resolution, filled from JS by field name; omitted values use the
 * defaults below, such as dataRevision -1 and a null nextAssetId.
 */
package expo.modules.obdelor.assetmedia

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal data class ObdelorTraverseActionResolutionRecord(
  @Field val token: String = "",
  @Field val sessionKey: String = "",
  @Field val dataRevision: Int = -1,
  @Field val assetKey: String = "",
  @Field val action: String = "",
  @Field val relationSlot: Int = 0,
  @Field val outcome: String = "",
  @Field val nextAssetId: String? = null
) : Record
