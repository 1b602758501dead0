/*
 * Exposes an Expo async function that runs ML Kit text recognition on a local image and resolves
 * the promise with the text as nested blocks, lines and elements, each with a bounding frame.
 * Calls are queued on one background thread. Each call creates its own recognizer, which is closed
 * when the ML Kit task completes. The executor is shut down when the module is destroyed.
 */
package ocr

import android.content.ContentResolver
import android.graphics.Rect
import android.net.Uri
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.common.InputImage
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.Promise
import java.io.File
import java.util.concurrent.Executors

class OcrModule : Module() {
  private val executor = Executors.newSingleThreadExecutor()

  override fun definition() = ModuleDefinition {
    Name("ObdelorMlkitOcrModule")

    AsyncFunction("recognizeText") { path: String, detectorType: String?, promise: Promise ->
      executor.execute {
        var recognizer: TextRecognizer? = null
        try {
          val inputImage = toInputImage(path)
          recognizer = createRecognizer(detectorType)
          // The listener captures a non-null val, while the nullable var stays available to the
          // catch block.
          val activeRecognizer = recognizer!!

          activeRecognizer.process(inputImage)
            .addOnSuccessListener { text ->
              promise.resolve(textToMap(text))
            }
            .addOnFailureListener { error ->
              promise.reject("E_OCR", error.message ?: "OCR failed", error)
            }
            .addOnCompleteListener {
              activeRecognizer.close()
            }
        } catch (error: Throwable) {
          // The recognizer is non-null here only if process threw synchronously, so no completion
          // listener was attached to close it.
          recognizer?.close()
          promise.reject("E_OCR", error.message ?: "OCR failed", error)
        }
      }
    }

    OnDestroy {
      executor.shutdownNow()
    }
  }

  private fun createRecognizer(detectorType: String?): TextRecognizer {
    // A null type defaults to latin, and matching ignores case, so "Chinese" works; any other
    // value throws and is rejected as E_OCR.
    return when (detectorType?.lowercase() ?: "latin") {
      "latin" -> TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
      "chinese" -> TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
      else -> throw IllegalArgumentException("Unsupported OCR language: $detectorType")
    }
  }

  private fun toInputImage(path: String): InputImage {
    val uri = Uri.parse(path)
    // File and content URIs pass through unchanged, and a bare absolute path such as /data/x.jpg
    // becomes a file URI; anything else, including http URLs, is rejected.
    val fileUri = when {
      uri.scheme == ContentResolver.SCHEME_FILE || uri.scheme == ContentResolver.SCHEME_CONTENT -> uri
      path.startsWith("/") -> Uri.fromFile(File(path))
      else -> throw IllegalArgumentException("OCR expects a local file URI: $path")
    }
    return InputImage.fromFilePath(
      appContext.reactContext ?: throw IllegalStateException("React context is unavailable"),
      fileUri
    )
  }

  private fun textToMap(text: Text): Map<String, Any?> {
    return mapOf(
      "text" to text.text,
      "blocks" to text.textBlocks.map { block ->
        mapOf(
          "text" to block.text,
          "frame" to frameToMap(block.boundingBox),
          "lines" to block.lines.map { line ->
            mapOf(
              "text" to line.text,
              "frame" to frameToMap(line.boundingBox),
              "elements" to line.elements.map { element ->
                mapOf(
                  "text" to element.text,
                  "frame" to frameToMap(element.boundingBox)
                )
              }
            )
          }
        )
      }
    )
  }

  /**
   * A missing bounding box yields an all-zero frame, so every level keeps the same four numeric
   * keys.
   */
  private fun frameToMap(rect: Rect?): Map<String, Double> {
    return mapOf(
      "x" to (rect?.left ?: 0).toDouble(),
      "y" to (rect?.top ?: 0).toDouble(),
      "width" to (rect?.width() ?: 0).toDouble(),
      "height" to (rect?.height() ?: 0).toDouble()
    )
  }
}
