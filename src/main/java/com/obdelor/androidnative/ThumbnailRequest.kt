/*
 * Holds one thumbnail request's asset, cache key, size, quality, kind, mode and optional id,
 * compared by value.
 */
package com.obdelor.androidnative

internal data class ThumbnailRequest(
    val platformAssetId: String,
    val cacheKey: String,
    val width: Int,
    val height: Int,
    val quality: Int,
    val kind: String?,
    val mode: String,
    val requestId: String?,
)
