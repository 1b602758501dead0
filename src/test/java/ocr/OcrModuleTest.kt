/*
 * Robolectric tests for OcrModule's recognizeText, called by name through the module definition
 * with an image path and an optional language. Each result is awaited on an ExpoPromise, and the
 * test checks its value or its rejection code. A result comes back as maps: the full text, blocks
 * holding lines, and lines holding elements, each with a frame of Double x, y, width and height.
 */
package ocr

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.example.ExpoPromise
import expo.modules.kotlin.AppContext
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class OcrModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * appContext is set before definition() is called, as the module base class expects of its host.
   */
  private val module = OcrModule().also { it.appContext = AppContext(app) }

  private fun textImage(vararg lines: String): File {
    // One line of text gives a 640 by 170 image and two lines give 640 by 260, with baselines at
    // 100, 190 and so on.
    val bitmap = Bitmap.createBitmap(640, 80 + 90 * lines.size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 56f }
    lines.forEachIndexed { index, line -> canvas.drawText(line, 40f, 100f + 90 * index, paint) }
    // The file is named by the array's identity hash, so each call writes its own file.
    return File(app.cacheDir, "text-${lines.hashCode()}.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
  }

  private fun recognize(path: String, language: String?) =
    ExpoPromise().also { module.definition().callAsync("recognizeText", listOf(path, language), it) }.await()

  @Test
  fun latinTextComesBackInBlocksLinesAndElementsWithFrames() {
    val result = recognize(textImage("HELLO WORLD", "SECOND LINE").absolutePath, null).value as Map<*, *>
    assertEquals("HELLO WORLD\nSECOND LINE", result["text"])
    val lines = ((result["blocks"] as List<*>).single() as Map<*, *>)["lines"] as List<Map<*, *>>
    assertEquals(listOf("HELLO WORLD", "SECOND LINE"), lines.map { it["text"] })
    assertEquals(listOf("HELLO", "WORLD"), (lines[0]["elements"] as List<Map<*, *>>).map { it["text"] })
    val (first, second) = lines.map { it["frame"] as Map<*, *> }
    // The second line's top must lie below the first line's bottom, so the frames keep the drawn
    // order and do not overlap.
    assertTrue(first["width"] as Double > 0 && (second["y"] as Double) > (first["y"] as Double) + (first["height"] as Double))
  }

  @Test
  fun chineseTextIsReadThroughTheChineseRecognizer() {
    val result = recognize("file://" + textImage("你好世界").absolutePath, "Chinese").value as Map<*, *>
    assertTrue(result["text"].toString().startsWith("你好"))
  }

  @Test
  fun unknownLanguagesAndNonLocalPathsReject() {
    val image = textImage("TEXT").absolutePath
    // An unknown language, a relative path, an https URL and a missing file must all reject with
    // E_OCR.
    assertEquals("E_OCR", recognize(image, "klingon").code)
    assertEquals("E_OCR", recognize("images/text.png", "latin").code)
    assertEquals("E_OCR", recognize("https://example.invalid/text.png", null).code)
    assertEquals("E_OCR", recognize(File(app.cacheDir, "missing.png").absolutePath, null).code)
  }
}
