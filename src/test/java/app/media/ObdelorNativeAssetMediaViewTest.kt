/*
 * Drives the asset media view through an ExpoHost. It renders real JPEG files written to the cache
 * and lays each view out at a fixed size. It then reads back the onDisplay and onError events the
 * view sends, checking the reported size, the echoed keys, what stays on screen when props change,
 * the preview size limit and the error codes.
 */
package app.media

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.example.ExpoHost
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ObdelorNativeAssetMediaViewTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = ExpoHost(activity)
  private val module = host.load(ObdelorAssetMediaModule())
  private val root = FrameLayout(activity).also { activity.setContentView(it) }

  /**
   * Writes a solid green JPEG of the given size into the cache directory and returns its file URI,
   * which is used as given.
   */
  private fun imageUri(width: Int, height: Int): String {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
    val file = File(activity.cacheDir, "asset-${width}x$height.jpg")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return Uri.fromFile(file).toString()
  }

  private fun show(width: Int, height: Int, props: Map<String, Any?>) =
    host.createView(module, "ObdelorNativeAssetMediaView", props).also { root.addView(it, FrameLayout.LayoutParams(width, height)) }

  /**
   * Expects the view's first child to be a group that holds only image views; the cast fails
   * otherwise.
   */
  private fun images(view: ViewGroup): List<ImageView> = ((view.getChildAt(0) as ViewGroup).let { c -> (0 until c.childCount).map { c.getChildAt(it) as ImageView } })

  @Test
  fun aPhotoIsShownAndReportedWithItsSize() {
    val view = show(200, 150, mapOf("assetKey" to "a1", "requestKey" to "r1", "platformAssetId" to imageUri(400, 300), "contentFit" to "COVER"))
    val display = host.awaitEvent("onDisplay")
    assertEquals("a1", display["assetKey"])
    assertEquals("r1", display["requestKey"])
    // The reported size is the 200 by 150 layout, not the 400 by 300 source.
    assertEquals(200 to 150, display["width"] to display["height"])
    assertTrue(images(view as ViewGroup).any { it.drawable != null && it.visibility == ImageView.VISIBLE })

    // The same asset under a new request key keeps the picture while it reloads; another asset blanks it.
    host.setProps(module, "ObdelorNativeAssetMediaView", view, mapOf("requestKey" to "r2"))
    // With only the request key changed, a visible image view still holds a drawable while the new
    // request loads.
    assertTrue(images(view).any { it.drawable != null && it.visibility == ImageView.VISIBLE })
    host.setProps(module, "ObdelorNativeAssetMediaView", view, mapOf("assetKey" to "a2", "platformAssetId" to imageUri(40, 30)))
    assertFalse(images(view).any { it.visibility == ImageView.VISIBLE })

    module.definition().views.getValue("ObdelorNativeAssetMediaView").destroy(view)
  }

  @Test
  fun thePreviewVariantLoadsAtMost768PixelsOnTheLongerSide() {
    show(1080, 1920, mapOf("assetKey" to "p", "requestKey" to "p", "platformAssetId" to imageUri(300, 400), "variant" to "Preview"))
    // The view is 1080 by 1920, and scaling its longer side down to 768 gives a width of 1080 ×
    // 768 / 1920 = 432. That is wider than the 300-pixel source, so the reported size follows the
    // view.
    assertEquals(432, host.awaitEvent("onDisplay")["width"])
  }

  @Test
  fun badIdsAndUnloadableAssetsSendErrors() {
    show(100, 100, mapOf("assetKey" to "x", "requestKey" to "x", "platformAssetId" to "not-an-id"))
    val invalid = host.awaitEvent("onError")
    // A string that is neither a content or file URI nor a number resolves to no URI, and the
    // error carries no fallback.
    assertEquals("invalid_asset_id" to false, invalid["code"] to invalid["fallback"])

    // Clears the recorded events before the second view, so the next awaited error is its own.
    host.events.clear()
    show(100, 100, mapOf("assetKey" to "y", "requestKey" to "y", "platformAssetId" to Uri.fromFile(File(activity.cacheDir, "gone.jpg")).toString()))
    val failed = host.awaitEvent("onError")
    assertEquals("load_failed" to true, failed["code"] to failed["fallback"])
    val message = failed["message"] as String
    // The failure message is at most 500 characters long, is not blank and has no trailing pointer
    // to more detail.
    assertTrue(message.length <= 500 && !message.endsWith("for more detail") && message.isNotBlank())
  }
}
