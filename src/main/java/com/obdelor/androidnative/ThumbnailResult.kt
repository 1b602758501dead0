/*
 * Describes one thumbnail file and converts it to a bridge map for JavaScript. It uses the same
 * keys as RenderableImageResult, but has no mimeType.
 */
package com.obdelor.androidnative

import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.io.File

internal data class ThumbnailResult(
    val platformAssetId: String,
    val cacheKey: String,
    val uri: String,
    val width: Int,
    val height: Int,
) {
    fun toWritableMap(): WritableMap = Arguments.createMap().apply {
        putString("platformAssetId", platformAssetId)
        putString("cacheKey", cacheKey)
        putString("uri", uri)
        putInt("width", width)
        putInt("height", height)
    }

    companion object {
        fun create(
            request: ThumbnailRequest,
            file: File,
            width: Int = request.width,
            height: Int = request.height,
        ): ThumbnailResult = ThumbnailResult(
            platformAssetId = request.platformAssetId,
            cacheKey = request.cacheKey,
            uri = Uri.fromFile(file).toString(),
            width = width,
            height = height,
        )
    }
}
