/*
 * Drives ObdelorThumbnailModule, taken from a fresh ObdelorReactPackage in each test, against real
 * JPEG and PNG files in the cache and a test media provider for MediaStore URIs. It checks the
 * sizes that cover and contain fits produce and how width, height and maxDimension are clamped. It
 * checks the on-disk cache keyed by cacheKey and emptied by clearThumbnailCache, the order in
 * which ids are tried as URIs, cancellation by request id, and the code each bad or failing
 * request rejects with. Most calls are awaited one at a time; only the cancellation test starts
 * several before waiting.
 */
package com.obdelor.androidnative

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import app.example.ReactPromise
import app.react.ObdelorReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

// A content URI goes through ContentResolver.loadThumbnail, whose ImageDecoder needs native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ObdelorThumbnailModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var module: ObdelorThumbnailModule

  @Before
  fun setUp() {
    module = ObdelorReactPackage().getModule("ObdelorThumbnailModule", BridgeReactContext(app)) as ObdelorThumbnailModule
    // Registers the provider under the media authority, so MediaStore content URIs reach it.
    Robolectric.setupContentProvider(MediaFilesProvider::class.java, "media")
    // The provider's collections are static, so they are emptied again for each test.
    MediaFilesProvider.files.clear()
    MediaFilesProvider.opened.clear()
  }

  /**
   * Writes a solid-color bitmap at quality 90 into the cache; PNG keeps the color's alpha, while
   * JPEG drops it.
   */
  private fun image(name: String, width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, color: Int = Color.RED): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    return File(app.cacheDir, name).apply { outputStream().use { bitmap.compress(format, 90, it) } }
  }

  /**
   * Flattens the pairs into alternating keys and values for JavaOnlyMap.of, then waits for the
   * promise.
   */
  private fun thumbnail(vararg entries: Pair<String, Any>) =
    ReactPromise().also { module.requestThumbnail(JavaOnlyMap.of(*entries.flatMap { it.toList() }.toTypedArray()), it) }.await()

  /**
   * Reads only the bounds of the file behind a returned file URI, without decoding any pixels.
   */
  private fun sizeOf(uri: String) =
    BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(Uri.parse(uri).path, it) }
      .let { it.outWidth to it.outHeight }

  @Test
  fun coverThumbnailOfAFileIsWrittenAndThenServedFromTheCache() {
    val source = Uri.fromFile(image("photo.jpg", 400, 300)).toString()
    // Cover fills the whole box, so the 400 by 300 source comes out exactly 100 by 100.
    val result = thumbnail("platformAssetId" to source, "width" to 100, "height" to 100).value as ReadableMap

    assertEquals(source, result.getString("platformAssetId"))
    // With no cacheKey given, the asset id doubles as the key.
    assertEquals(source, result.getString("cacheKey"))
    assertEquals(100 to 100, result.getInt("width") to result.getInt("height"))
    assertEquals(100 to 100, sizeOf(result.getString("uri")!!))

    // Same key, smaller box: the cached 100 by 100 file is returned again, so the requested size
    // is not part of the key.
    val again = thumbnail("platformAssetId" to source, "width" to 50, "height" to 50).value as ReadableMap
    assertEquals(result.getString("uri"), again.getString("uri"))
    assertEquals(100 to 100, sizeOf(again.getString("uri")!!))
  }

  @Test
  fun sizesAreClampedAndContainKeepsTheAspect() {
    val source = Uri.fromFile(image("wide.jpg", 400, 200)).toString()
    // Contain fits 400 by 200 inside 100 by 100: a scale of 100 / 400 = 0.25 gives 100 by 50.
    val contained = thumbnail("platformAssetId" to source, "cacheKey" to "c", "width" to 100, "height" to 100, "mode" to "contain").value as ReadableMap
    assertEquals(100 to 50, sizeOf(contained.getString("uri")!!))

    // A width of 5000 is clamped to 1024 and a height of 0 is raised to 1; a quality of 500 is not
    // rejected.
    val clamped = thumbnail("platformAssetId" to source, "cacheKey" to "k", "width" to 5000, "height" to 0, "quality" to 500).value as ReadableMap
    assertEquals(1024 to 1, clamped.getInt("width") to clamped.getInt("height"))
  }

  @Test
  fun mediaStoreIdsAndContentUrisAreTriedInTheModulesOrder() {
    val file = image("video-frame.jpg", 64, 64)
    val filesUri = Uri.parse("${MediaStore.Files.getContentUri("external")}/7")
    MediaFilesProvider.files[filesUri] = file
    // The id 7 as a photo tries the images URI first, which is not registered and fails. It then
    // tries the files URI, which opens, and the video URI is never reached.
    val photo = thumbnail("platformAssetId" to "7", "kind" to "photo", "width" to 32, "height" to 32)
    assertEquals(32, (photo.value as ReadableMap).getInt("width"))
    assertEquals(listOf("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/7", filesUri.toString()), MediaFilesProvider.opened.map { it.toString() })

    MediaFilesProvider.opened.clear()
    // A content URI is used as given and echoed back as the asset id.
    assertEquals(filesUri.toString(), thumbnail("platformAssetId" to filesUri.toString(), "cacheKey" to "content").value.let { (it as ReadableMap).getString("platformAssetId") })
    // Uses distinct because the same URI may be opened more than once.
    assertEquals(listOf(filesUri), MediaFilesProvider.opened.distinct())
  }

  @Test
  fun badRequestsAndUnreadableAssetsReject() {
    // A request with no platformAssetId is a bad request. An id that resolves to nothing, or a
    // missing file, fails during generation instead.
    assertEquals("E_THUMBNAIL_BAD_REQUEST", thumbnail("width" to 10).code)
    assertEquals("E_THUMBNAIL_GENERATE", thumbnail("platformAssetId" to "not-an-id").code)
    val missing = Uri.fromFile(File(app.cacheDir, "missing.jpg")).toString()
    assertEquals("E_THUMBNAIL_GENERATE", thumbnail("platformAssetId" to missing).code)
  }

  @Test
  fun aRequestIsCancelledByIdOrByANewerRequestWithTheSameId() {
    val source = Uri.fromFile(image("large.jpg", 3000, 2000)).toString()
    val first = ReactPromise()
    // Reusing request id r cancels the first request; the second then completes normally.
    module.requestThumbnail(JavaOnlyMap.of("platformAssetId", source, "cacheKey", "a", "requestId", "r"), first)
    val second = ReactPromise()
    module.requestThumbnail(JavaOnlyMap.of("platformAssetId", source, "cacheKey", "b", "requestId", "r"), second)
    val third = ReactPromise()
    module.requestThumbnail(JavaOnlyMap.of("platformAssetId", source, "cacheKey", "c", "requestId", "s"), third)
    // Cancelling s stops the third request, and the cancel call itself resolves.
    val cancel = ReactPromise().also { module.cancelThumbnailRequest("s", it) }.await()

    assertEquals("E_THUMBNAIL_CANCELLED", first.await().code)
    assertEquals(null, second.await().code)
    assertEquals("E_THUMBNAIL_CANCELLED", third.await().code)
    assertEquals(null, cancel.code)
    // The cancelled request leaves no cached file, which would be named after its cacheKey.
    assertFalse(File(app.cacheDir, "native-thumbnails/c.jpg").exists())
    // An unknown id resolves without an error.
    assertEquals(null, ReactPromise().also { module.cancelThumbnailRequest("unknown", it) }.await().code)
  }

  @Test
  fun clearingTheCacheEmptiesBothFolders() {
    val source = Uri.fromFile(image("clear.png", 20, 20, Bitmap.CompressFormat.PNG)).toString()
    thumbnail("platformAssetId" to source)
    ReactPromise().also { module.requestRenderableImage(JavaOnlyMap.of("platformAssetId", source), it) }.await()
    // Thumbnails and renderable images go to two separate cache folders, and both hold a file
    // before clearing.
    assertTrue(File(app.cacheDir, "renderable-images").list()!!.isNotEmpty())

    ReactPromise().also { module.clearThumbnailCache(it) }.await()
    // After clearing, either folder may be gone or empty.
    assertTrue(File(app.cacheDir, "native-thumbnails").list().isNullOrEmpty())
    assertTrue(File(app.cacheDir, "renderable-images").list().isNullOrEmpty())
  }

  @Test
  fun renderableImagesKeepAlphaAsPngAndFitTheMaxDimension() {
    val translucent = image("alpha.png", 300, 150, Bitmap.CompressFormat.PNG, Color.argb(128, 0, 0, 255))
    val png = ReactPromise().also {
      // A translucent source comes back as PNG; 300 by 150 fitted to a longest side of 100 gives
      // 100 by 50.
      module.requestRenderableImage(JavaOnlyMap.of("platformAssetId", Uri.fromFile(translucent).toString(), "maxDimension", 100), it)
    }.await().value as ReadableMap
    assertEquals("image/png", png.getString("mimeType"))
    assertTrue(png.getString("uri")!!.endsWith(".png"))
    assertEquals(100 to 50, sizeOf(png.getString("uri")!!))

    val jpeg = ReactPromise().also {
      // An opaque JPEG stays JPEG, and a maxDimension of 0 still yields 1 by 1.
      module.requestRenderableImage(JavaOnlyMap.of("platformAssetId", Uri.fromFile(image("opaque.jpg", 80, 40)).toString(), "maxDimension", 0), it)
    }.await().value as ReadableMap
    assertEquals("image/jpeg", jpeg.getString("mimeType"))
    assertEquals(1 to 1, jpeg.getInt("width") to jpeg.getInt("height"))
    // A map without platformAssetId is refused as a bad request.
    assertEquals("E_RENDERABLE_IMAGE_BAD_REQUEST", ReactPromise().also { module.requestRenderableImage(JavaOnlyMap(), it) }.await().code)
  }
}
