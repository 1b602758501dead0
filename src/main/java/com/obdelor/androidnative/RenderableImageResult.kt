/*
 * Describes one rendered image file and converts it to a bridge map for JavaScript. create reads
 * the file's pixel size without decoding its pixels. It picks a MIME type from the file extension
 * and copies the ids from the RenderRequest.
 */
package com.obdelor.androidnative

import android.graphics.BitmapFactory
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.util.Locale

internal data class RenderableImageResult(
    val platformAssetId: String,
    val cacheKey: String,
    val uri: String,
    val width: Int,
    val height: Int,
    val mimeType: String,
) {
    fun toWritableMap(): WritableMap = Arguments.createMap().apply {
        putString("platformAssetId", platformAssetId)
        putString("cacheKey", cacheKey)
        putString("uri", uri)
        putInt("width", width)
        putInt("height", height)
        putString("mimeType", mimeType)
    }

    companion object {
        fun create(request: RenderRequest, file: File): RenderableImageResult {
            // inJustDecodeBounds fills only outWidth and outHeight and returns no bitmap, so the
            // size is read cheaply.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, options)
            val extension = file.extension.lowercase(Locale.US)
            // Only a png extension gives image/png; every other extension becomes image/jpeg, so
            // "photo.WEBP" is reported as image/jpeg.
            val mimeType = if (extension == "png") "image/png" else "image/jpeg"
            // When decoding fails, outWidth and outHeight stay negative, and maxOf turns them into
            // 0. For example, -1 is reported as 0.
            return RenderableImageResult(
                platformAssetId = request.platformAssetId,
                cacheKey = request.cacheKey,
                uri = Uri.fromFile(file).toString(),
                width = maxOf(0, options.outWidth),
                height = maxOf(0, options.outHeight),
                mimeType = mimeType,
            )
        }
    }
}
