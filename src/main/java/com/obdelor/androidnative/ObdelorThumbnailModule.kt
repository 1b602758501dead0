/*
 * Turns a media asset id or URI into a cached thumbnail (always JPEG) or a larger "renderable"
 * image file in the app cache, and resolves the JS promise with a result map. Each request is
 * parsed on the calling thread, then runs on a shared four-thread pool: candidate URIs are tried
 * in order, the first decodable bitmap is resized, and it is written to a temp file that is
 * renamed over the cache file. Work for one cache file name is serialized through a shared lock
 * map, so a second caller finds the first caller's finished file. Thumbnail requests with a
 * requestId are tracked so they can be cancelled; their CancellationSignal is checked between the
 * steps.
 */
package com.obdelor.androidnative

import android.content.ContentResolver
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import app.react.ReadableMapExtensionsKt.getIntOrDefault
import app.react.ReadableMapExtensionsKt.getRequiredString
import app.react.ReadableMapExtensionsKt.getStringOrNull
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ObdelorThumbnailModule.NAME)
class ObdelorThumbnailModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  companion object {
    const val NAME = "ObdelorThumbnailModule"
    /**
     * Thumbnails and renderable images use separate folders under the app cache dir, and
     * clearThumbnailCache deletes both.
     */
    private const val CACHE_DIR = "native-thumbnails"
    private const val RENDERABLE_CACHE_DIR = "renderable-images"
    /**
     * Thumbnail sides default to 320 and are clamped to 1..1024 in readRequest; the renderable
     * longest side defaults to 4096 and is clamped to 1..8192.
     */
    private const val DEFAULT_SIZE = 320
    private const val MAX_SIZE = 1024
    private const val DEFAULT_RENDERABLE_SIZE = 4096
    private const val MAX_RENDERABLE_SIZE = 8192
    /**
     * Thumbnail JPEG quality defaults to 82 and is clamped to 40..95; renderable images always
     * encode at 95, a value the PNG format ignores.
     */
    private const val DEFAULT_QUALITY = 82
    private const val RENDERABLE_JPEG_QUALITY = 95
    /**
     * Sanitized cache keys are cut to 180 characters, so only that prefix decides the file name
     * and its lock.
     */
    private const val MAX_FILE_NAME_LENGTH = 180
  }

  /**
   * Thumbnail, renderable and cache-clearing jobs share these four threads; a fifth concurrent job
   * waits in the queue.
   */
  private val executor = Executors.newFixedThreadPool(4)
  /**
   * One lock object per cache file name, taken through computeIfAbsent so concurrent callers get
   * the same instance.
   */
  private val fileLocks = ConcurrentHashMap<String, Any>()
  /**
   * Only thumbnail requests that carry a requestId are entered here; without one a request cannot
   * be cancelled.
   */
  private val activeRequests = ConcurrentHashMap<String, RequestHandle>()

  override fun getName(): String = NAME

  /**
   * On module teardown the tracked requests are cancelled first, then shutdownNow interrupts
   * running jobs and the pool accepts no more work.
   */
  override fun invalidate() {
    activeRequests.values.forEach { it.cancel() }
    activeRequests.clear()
    executor.shutdownNow()
    super.invalidate()
  }

  @ReactMethod
  fun requestThumbnail(requestMap: ReadableMap, promise: Promise) {
    val request =
      try {
        // A malformed map is rejected here, before anything is queued or registered.
        readRequest(requestMap)
      } catch (error: Throwable) {
        promise.reject("E_THUMBNAIL_BAD_REQUEST", error.message, error)
        return
      }

    val cancellationSignal = CancellationSignal()
    val requestId = request.requestId
    val handle = RequestHandle(cancellationSignal)
    // A new request with the same id cancels the previous one.
    if (requestId != null) {
      // The handle is registered before submit, so cancelThumbnailRequest can find a request that
      // is still waiting in the queue.
      activeRequests.put(requestId, handle)?.cancel()
    }

    val future =
      executor.submit {
        try {
          // A request cancelled while queued is rejected here without touching the cache.
          throwIfCancelled(cancellationSignal)
          val result = generateThumbnail(request, cancellationSignal)
          promise.resolve(result.toWritableMap())
        } catch (error: CancellationException) {
          promise.reject("E_THUMBNAIL_CANCELLED", "Thumbnail request cancelled", error)
        } catch (error: Throwable) {
          promise.reject("E_THUMBNAIL_GENERATE", error.message, error)
        } finally {
          if (requestId != null) {
            // The two-argument remove drops the entry only if it still holds this handle, so a
            // newer request that reused the id stays registered.
            activeRequests.remove(requestId, handle)
          }
        }
      }
    handle.future = future
  }

  @ReactMethod
  fun cancelThumbnailRequest(requestId: String, promise: Promise) {
    // The promise resolves null whether or not an active request with this id was found.
    activeRequests.remove(requestId)?.cancel()
    promise.resolve(null)
  }

  @ReactMethod
  fun clearThumbnailCache(promise: Promise) {
    executor.execute {
      try {
        // The directory helpers create the folder if it is missing, so these exists checks matter
        // only if another thread deletes it in between; deleteRecursively then removes the folder
        // itself.
        thumbnailCacheDir().takeIf { it.exists() }?.deleteRecursively()
        renderableImageCacheDir().takeIf { it.exists() }?.deleteRecursively()
        promise.resolve(null)
      } catch (error: Throwable) {
        promise.reject("E_THUMBNAIL_CLEAR", error.message, error)
      }
    }
  }

  @ReactMethod
  fun requestRenderableImage(requestMap: ReadableMap, promise: Promise) {
    val request =
      try {
        readRenderableImageRequest(requestMap)
      } catch (error: Throwable) {
        promise.reject("E_RENDERABLE_IMAGE_BAD_REQUEST", error.message, error)
        return
      }

    executor.execute {
      try {
        // Each renderable request gets a fresh signal that no one else holds and is not entered in
        // activeRequests, so it cannot be cancelled.
        val result = generateRenderableImage(request, CancellationSignal())
        promise.resolve(result.toWritableMap())
      } catch (error: Throwable) {
        promise.reject("E_RENDERABLE_IMAGE_GENERATE", error.message, error)
      }
    }
  }

  private fun generateThumbnail(
    request: ThumbnailRequest,
    cancellationSignal: CancellationSignal
  ): ThumbnailResult {
    // The file name depends only on the cache key, so a 320px thumbnail cached under a key is
    // returned unchanged for a later 1024px request with that key.
    val fileName = "${safeFileName(request.cacheKey)}.jpg"
    val targetFile = File(thumbnailCacheDir(), fileName)
    val lock = fileLocks.computeIfAbsent(fileName) { Any() }

    synchronized(lock) {
      throwIfCancelled(cancellationSignal)
      // A zero-length file counts as a miss and is regenerated; a hit is returned without the
      // width and height arguments.
      if (targetFile.exists() && targetFile.length() > 0) {
        return ThumbnailResult.create(request, targetFile)
      }

      val resolver = reactApplicationContext.contentResolver
      val decodedBitmap = loadThumbnailBitmap(resolver, request, cancellationSignal)
      throwIfCancelled(cancellationSignal)

      val resizedBitmap = resizeBitmap(decodedBitmap, request)
      try {
        writeBitmap(
          resizedBitmap,
          targetFile,
          request.quality,
          cancellationSignal,
          Bitmap.CompressFormat.JPEG
        )
        return ThumbnailResult.create(
          request,
          targetFile,
          resizedBitmap.width,
          resizedBitmap.height
        )
      } finally {
        // The resized bitmap is recycled only when it is a separate object, so the decoded bitmap
        // is never recycled twice.
        if (resizedBitmap != decodedBitmap) {
          resizedBitmap.recycle()
        }
        decodedBitmap.recycle()
      }
    }
  }

  private fun loadThumbnailBitmap(
    resolver: ContentResolver,
    request: ThumbnailRequest,
    cancellationSignal: CancellationSignal
  ): Bitmap {
    val errors = mutableListOf<String>()
    // Each candidate URI is tried in turn; a failure is recorded and the next one is tried, and
    // the collected messages end up in the final IOException.
    for (uri in candidateUris(request.platformAssetId, request.kind)) {
      throwIfCancelled(cancellationSignal)
      try {
        // On Android 10 and newer a content URI goes only through the platform loadThumbnail, and
        // its failure skips the decoders below for that URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.scheme == "content") {
          return resolver.loadThumbnail(
            uri,
            Size(request.width, request.height),
            cancellationSignal
          )
        }

        // A null result means the stream had no decodable image bounds, so a video frame is tried
        // next.
        decodeSampledBitmap(resolver, uri, request.width, request.height, cancellationSignal)?.let {
          return it
        }
        decodeVideoFrame(uri, request.width, request.height, cancellationSignal)?.let {
          return it
        }
      } catch (error: Throwable) {
        // A genuine cancellation propagates at once instead of being recorded as a per-URI error.
        if (error is CancellationException) {
          throw error
        }
        // loadThumbnail reports cancellation through its own exception.
        throwIfCancelled(cancellationSignal)
        errors.add("$uri: ${error.message}")
      }
    }

    throw IOException(
      "Unable to load thumbnail for ${request.platformAssetId}. ${errors.joinToString("; ")}"
    )
  }

  private fun decodeSampledBitmap(
    resolver: ContentResolver,
    uri: Uri,
    targetWidth: Int,
    targetHeight: Int,
    cancellationSignal: CancellationSignal
  ): Bitmap? {
    throwIfCancelled(cancellationSignal)
    // Two passes: the first reads only the dimensions, the second decodes with a sample size
    // chosen from them.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // When openInputStream returns null the bounds stay unset and this returns null.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
      return null
    }

    val options = BitmapFactory.Options().apply {
      inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, targetWidth, targetHeight)
      // RGB_565 uses half the memory of ARGB_8888 and drops alpha, which the JPEG output cannot
      // store anyway.
      inPreferredConfig = Bitmap.Config.RGB_565
    }
    throwIfCancelled(cancellationSignal)
    return resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
  }

  private fun decodeVideoFrame(
    uri: Uri,
    targetWidth: Int,
    targetHeight: Int,
    cancellationSignal: CancellationSignal
  ): Bitmap? {
    throwIfCancelled(cancellationSignal)
    // MediaMetadataRetriever is AutoCloseable only from Android 10, so it is released by hand.
    val retriever = MediaMetadataRetriever()
    return try {
      // setDataSource throws for URIs that are not playable media, and the caller records that as
      // a failed candidate.
      retriever.setDataSource(reactApplicationContext, uri)
      val frame =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          // Time -1 with OPTION_CLOSEST_SYNC asks for a representative sync frame, scaled by the
          // platform to fit within the target size while keeping its aspect ratio; older releases
          // get a full-size frame that resizeBitmap scales later.
          retriever.getScaledFrameAtTime(
            -1,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            targetWidth,
            targetHeight
          )
        } else {
          @Suppress("DEPRECATION") retriever.getFrameAtTime()
        }
      throwIfCancelled(cancellationSignal)
      frame
    } finally {
      retriever.release()
    }
  }

  // Content and file URIs are used as given; numeric ids are tried against the
  // media collections, most likely collection first.
  private fun candidateUris(platformAssetId: String, kind: String?): List<Uri> {
    val parsed = runCatching { Uri.parse(platformAssetId) }.getOrNull()
    if (parsed != null && (parsed.scheme == "content" || parsed.scheme == "file")) {
      return listOf(parsed)
    }

    val id = platformAssetId.toLongOrNull()
    if (id == null) {
      // Any value that is neither a content or file URI nor a decimal number fails here, before
      // any decoding.
      throw IllegalArgumentException("Invalid platformAssetId: $platformAssetId")
    }

    val imageUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
    val videoUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
    val filesUri = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id)

    // kind is compared case-insensitively under Locale.US so the match does not depend on the
    // device locale; an unknown or missing kind tries the files collection last.
    return when (kind?.lowercase(Locale.US)) {
      "photo" -> listOf(imageUri, filesUri, videoUri)
      "video" -> listOf(videoUri, filesUri, imageUri)
      "live_photo" -> listOf(imageUri, filesUri, videoUri)
      else -> listOf(imageUri, videoUri, filesUri)
    }
  }

  /**
   * Example, source 1000x500 and target 200x200: cover scales by max(0.2, 0.4) = 0.4 to 400x200
   * and crops 200x200 at x = 100, y = 0; contain scales by 0.2 to 200x100. Any mode other than
   * "contain" takes the cover path.
   */
  private fun resizeBitmap(source: Bitmap, request: ThumbnailRequest): Bitmap {
    if (source.width <= 0 || source.height <= 0) {
      return source
    }

    val targetWidth = request.width
    val targetHeight = request.height
    val scale =
      if (request.mode == "contain") {
        min(targetWidth.toFloat() / source.width, targetHeight.toFloat() / source.height)
      } else {
        max(targetWidth.toFloat() / source.width, targetHeight.toFloat() / source.height)
      }
    // A zero or non-finite scale falls back to 1, which keeps the source size.
    val scaledScale = if (scale.isFinite() && scale > 0) scale else 1f
    // ceil before roundToInt keeps the scaled sides at least as large as the scale asks, so cover
    // never ends up smaller than the target.
    val scaledWidth = max(1, kotlin.math.ceil(source.width * scaledScale).roundToInt())
    val scaledHeight = max(1, kotlin.math.ceil(source.height * scaledScale).roundToInt())
    if (scaledWidth == source.width && scaledHeight == source.height && request.mode != "cover") {
      return source
    }

    val scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true)
    if (request.mode == "contain") {
      return scaled
    }

    // "cover" crops the scaled bitmap to the requested size around its center.
    val cropWidth = min(targetWidth, scaled.width)
    val cropHeight = min(targetHeight, scaled.height)
    val x = max(0, (scaled.width - cropWidth) / 2)
    val y = max(0, (scaled.height - cropHeight) / 2)
    val cropped = Bitmap.createBitmap(scaled, x, y, cropWidth, cropHeight)
    // createBitmap may return the scaled bitmap itself when the crop covers all of it, and that
    // bitmap must not be recycled.
    if (cropped !== scaled) {
      scaled.recycle()
    }
    return cropped
  }

  private fun generateRenderableImage(
    request: RenderRequest,
    cancellationSignal: CancellationSignal
  ): RenderableImageResult {
    // Renderable locks carry a "renderable-" prefix so they never share a lock with a thumbnail
    // that has the same key.
    val baseFileName = safeFileName(request.cacheKey)
    val cacheDir = renderableImageCacheDir()
    val lock = fileLocks.computeIfAbsent("renderable-$baseFileName") { Any() }

    synchronized(lock) {
      throwIfCancelled(cancellationSignal)
      // The PNG file is checked before the JPEG file; a hit is returned without the bitmap being
      // decoded again.
      val cachedFile =
        listOf(File(cacheDir, "$baseFileName.png"), File(cacheDir, "$baseFileName.jpg"))
          .firstOrNull { it.exists() && it.length() > 0 }
      if (cachedFile != null) {
        return RenderableImageResult.create(request, cachedFile)
      }

      val resolver = reactApplicationContext.contentResolver
      val decoded = decodeRenderableBitmap(resolver, request, cancellationSignal)
      val scaled = scaleDownToMaxDimension(decoded.bitmap, request.maxDimension)
      // PNG keeps transparency; everything else is stored as JPEG.
      val usePng = decoded.mimeType == "image/png" || scaled.hasAlpha()
      val format = if (usePng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
      val mimeType = if (usePng) "image/png" else "image/jpeg"
      val extension = if (usePng) "png" else "jpg"
      val targetFile = File(cacheDir, "$baseFileName.$extension")

      try {
        writeBitmap(scaled, targetFile, RENDERABLE_JPEG_QUALITY, cancellationSignal, format)
        return RenderableImageResult(
          platformAssetId = request.platformAssetId,
          cacheKey = request.cacheKey,
          uri = Uri.fromFile(targetFile).toString(),
          width = scaled.width,
          height = scaled.height,
          mimeType = mimeType
        )
      } finally {
        if (scaled !== decoded.bitmap) {
          scaled.recycle()
        }
        decoded.bitmap.recycle()
      }
    }
  }

  private fun decodeRenderableBitmap(
    resolver: ContentResolver,
    request: RenderRequest,
    cancellationSignal: CancellationSignal
  ): DecodedBitmap {
    val errors = mutableListOf<String>()
    // For each candidate, BitmapFactory is tried first and then ImageDecoder on the same URI
    // before the next candidate is tried.
    for (uri in candidateUris(request.platformAssetId, request.kind)) {
      throwIfCancelled(cancellationSignal)
      try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
          val options = BitmapFactory.Options().apply {
            // Both target sides are maxDimension, so the sampled bitmap can still be up to twice
            // too large; scaleDownToMaxDimension trims the rest.
            inSampleSize =
              calculateInSampleSize(
                bounds.outWidth,
                bounds.outHeight,
                request.maxDimension,
                request.maxDimension
              )
            // ARGB_8888 keeps alpha, which hasAlpha and the PNG choice rely on.
            inPreferredConfig = Bitmap.Config.ARGB_8888
          }
          resolver.openInputStream(uri)?.use { dataStream ->
            BitmapFactory.decodeStream(dataStream, null, options)
          }?.let {
            return DecodedBitmap(it, bounds.outMimeType)
          }
        }
      } catch (error: Throwable) {
        if (error is CancellationException) {
          throw error
        }
        errors.add("$uri: ${error.message}")
      }

      // Fall back to ImageDecoder for formats BitmapFactory cannot read.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        try {
          val source = ImageDecoder.createSource(resolver, uri)
          val bitmap =
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
              decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
              val largestSide = max(info.size.width, info.size.height)
              if (largestSide > request.maxDimension) {
                // Example: 6000x4000 with maxDimension 4096 gives ratio 0.6827 and a target of
                // 4096x2731.
                val ratio = request.maxDimension.toFloat() / largestSide.toFloat()
                decoder.setTargetSize(
                  max(1, (info.size.width * ratio).roundToInt()),
                  max(1, (info.size.height * ratio).roundToInt())
                )
              }
            }
          return DecodedBitmap(bitmap, resolver.getType(uri))
        } catch (error: Throwable) {
          if (error is CancellationException) {
            throw error
          }
          errors.add("ImageDecoder $uri: ${error.message}")
        }
      }
    }

    throw IOException(
      "Unable to decode renderable image for ${request.platformAssetId}. ${errors.joinToString("; ")}"
    )
  }

  private fun scaleDownToMaxDimension(source: Bitmap, maxDimension: Int): Bitmap {
    val largestSide = max(source.width, source.height)
    if (largestSide <= maxDimension) {
      return source
    }

    // Example: 8000x2000 with maxDimension 4096 gives ratio 0.512 and a 4096x1024 bitmap; a
    // 3000x2000 source comes back as the same instance.
    val ratio = maxDimension.toFloat() / largestSide.toFloat()
    return Bitmap.createScaledBitmap(
      source,
      max(1, (source.width * ratio).roundToInt()),
      max(1, (source.height * ratio).roundToInt()),
      true
    )
  }

  // Doubles the sample size while the decoded image would stay more than twice the requested size.
  private fun calculateInSampleSize(
    sourceWidth: Int,
    sourceHeight: Int,
    targetWidth: Int,
    targetHeight: Int
  ): Int {
    // Example: source 4000x3000 and target 320 need 4000 / n <= 640, so n goes 2, 4 and then 8,
    // which decodes about 500x375. Integer division is used, and readRequest keeps requiredSize at
    // 1 or more.
    val requiredSize = max(targetWidth, targetHeight)
    val largestSide = max(sourceWidth, sourceHeight)
    var sampleSize = 1
    while (largestSide / sampleSize > requiredSize * 2) {
      sampleSize *= 2
    }
    return max(1, sampleSize)
  }

  // Writes to a temporary file first and renames it over the target once complete.
  private fun writeBitmap(
    bitmap: Bitmap,
    targetFile: File,
    quality: Int,
    cancellationSignal: CancellationSignal,
    format: Bitmap.CompressFormat
  ) {
    throwIfCancelled(cancellationSignal)
    val cacheRoot = targetFile.parentFile
    if (cacheRoot == null) {
      throw IOException("Missing thumbnail cache directory")
    }
    if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
      throw IOException("Unable to create thumbnail cache directory")
    }

    // The temp name is derived from the target, and callers hold that target's lock, so no two
    // writers use the same temp file.
    val temporaryFile = File(cacheRoot, "${targetFile.name}.tmp")
    FileOutputStream(temporaryFile).use { output ->
      if (!bitmap.compress(format, quality, output)) {
        throw IOException("Unable to encode image")
      }
    }

    // A cancellation during encoding discards the temp file and leaves any existing cached file in
    // place.
    if (cancellationSignal.isCanceled) {
      temporaryFile.delete()
      throw CancellationException("Thumbnail request cancelled")
    }

    // The old file is deleted first because renameTo can fail when the target already exists.
    if (targetFile.exists() && !targetFile.delete()) {
      throw IOException("Unable to replace existing thumbnail")
    }
    if (!temporaryFile.renameTo(targetFile)) {
      temporaryFile.delete()
      throw IOException("Unable to commit thumbnail")
    }
  }

  /**
   * Throws java.util.concurrent.CancellationException, which the callers catch separately so that
   * cancellation is not reported as a generation failure.
   */
  private fun throwIfCancelled(cancellationSignal: CancellationSignal) {
    if (cancellationSignal.isCanceled) {
      throw CancellationException("Thumbnail request cancelled")
    }
  }

  private fun readRequest(map: ReadableMap): ThumbnailRequest {
    val platformAssetId = getRequiredString(map, "platformAssetId")
    // Without a cacheKey the asset id is the key, so all sizes and modes of an asset share one
    // cache file.
    val cacheKey = getStringOrNull(map, "cacheKey") ?: platformAssetId
    // Example: a width of 5000 becomes 1024 and 0 becomes 1; quality 100 becomes 95.
    val width = getIntOrDefault(map, "width", DEFAULT_SIZE).coerceIn(1, MAX_SIZE)
    val height = getIntOrDefault(map, "height", DEFAULT_SIZE).coerceIn(1, MAX_SIZE)
    val quality = getIntOrDefault(map, "quality", DEFAULT_QUALITY).coerceIn(40, 95)

    return ThumbnailRequest(
      platformAssetId = platformAssetId,
      cacheKey = cacheKey,
      width = width,
      height = height,
      quality = quality,
      kind = getStringOrNull(map, "kind"),
      mode = getStringOrNull(map, "mode") ?: "cover",
      requestId = getStringOrNull(map, "requestId")
    )
  }

  private fun readRenderableImageRequest(map: ReadableMap): RenderRequest {
    val platformAssetId = getRequiredString(map, "platformAssetId")
    return RenderRequest(
      platformAssetId = platformAssetId,
      cacheKey = getStringOrNull(map, "cacheKey") ?: platformAssetId,
      maxDimension = getIntOrDefault(map, "maxDimension", DEFAULT_RENDERABLE_SIZE).coerceIn(1, MAX_RENDERABLE_SIZE),
      kind = getStringOrNull(map, "kind")
    )
  }

  private fun thumbnailCacheDir(): File {
    val directory = File(reactApplicationContext.cacheDir, CACHE_DIR)
    if (!directory.exists()) {
      // The mkdirs result is ignored here; writeBitmap checks the directory again and throws if it
      // still cannot be created.
      directory.mkdirs()
    }
    return directory
  }

  private fun renderableImageCacheDir(): File {
    val directory = File(reactApplicationContext.cacheDir, RENDERABLE_CACHE_DIR)
    if (!directory.exists()) {
      directory.mkdirs()
    }
    return directory
  }

  private fun safeFileName(value: String): String =
    value.replace(Regex("[^A-Za-z0-9._-]"), "_").take(MAX_FILE_NAME_LENGTH)
}
