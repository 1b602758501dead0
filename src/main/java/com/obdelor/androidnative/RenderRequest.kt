/*
 * Holds one renderable-image request's asset, cache key, size cap and optional kind.
 */
package com.obdelor.androidnative

internal data class RenderRequest(
    val platformAssetId: String,
    val cacheKey: String,
    val maxDimension: Int,
    val kind: String?,
)
