/*
 * Robolectric tests for ImageLoader. load() builds a loader for one source with a 100 by 100 limit
 * and an optional tint given as a color int, then blocks on loadDrawable with runBlocking.
 */
package image

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import expo.modules.image.records.ImageLoadOptions
import expo.modules.image.records.SourceMap
import expo.modules.kotlin.AppContext
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ImageLoaderTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun load(path: String, tint: Int? = null) =
    runBlocking { ImageLoader(AppContext(app), SourceMap(path), ImageLoadOptions(100, 100, tint?.let { Color.valueOf(it) })).loadDrawable() }

  private fun image(): String {
    // A 400 by 200 image fitted into 100 by 100 is scaled by a quarter to 100 by 50, which the
    // first test checks to show that the aspect ratio is kept.
    val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
    return File(app.cacheDir, "wide.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.absolutePath
  }

  @Test
  fun aDrawableIsFittedInsideTheMaximumSizeAndTinted() {
    val path = image()
    val plain = load(path).drawable as BitmapDrawable
    assertEquals(100 to 50, plain.bitmap.width to plain.bitmap.height)

    val tinted = load("file://$path", Color.RED).drawable
    val canvas = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)
    tinted.setBounds(0, 0, 100, 50)
    tinted.draw(Canvas(canvas))
    // The center pixel of the drawn drawable must be exactly red, so the tint must replace the
    // image's blue rather than blend with it.
    assertEquals(Color.RED, canvas.getPixel(50, 25))
  }

  @Test
  fun aMissingFileIsAnImageLoadException() {
    val failure = runCatching { load(File(app.cacheDir, "missing.png").absolutePath) }.exceptionOrNull()
    assertTrue(failure is ImageLoadException)
  }
}
