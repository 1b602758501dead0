// Stand-in for ML Kit's TextRecognizer, which can't run off a device: the recognition is handed
// to Debian's tesseract, whose TSV output gives blocks (level 2), lines (4) and words (5).
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TextRecognizer internal constructor(private val language: String) : Closeable {
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()

  fun process(image: InputImage): Task<Text> = Tasks.call(executor) { recognize(image) }

  override fun close() {
    executor.shutdown()
  }

  private fun recognize(image: InputImage): Text {
    // Unlike ML Kit, whose recognizers run in the app's own process, this stub needs a tesseract
    // executable on the PATH with the named language data installed. Without it, start() throws
    // and the returned task fails.
    val process = ProcessBuilder("tesseract", image.file.absolutePath, "stdout", "-l", language, "tsv").start()
    val output = process.inputStream.bufferedReader().readText()
    val errors = process.errorStream.bufferedReader().readText()
    if (process.waitFor() != 0) {
      throw IOException("tesseract failed: ${errors.trim()}")
    }
    // Chinese words are single characters and join without spaces.
    val separator = if (language.startsWith("chi")) "" else " "
    val blocks = LinkedHashMap<String, Pair<Rect, LinkedHashMap<String, Pair<Rect, MutableList<Text.Element>>>>>()
    for (row in output.lineSequence().drop(1)) {
      val cells = row.split('\t')
      if (cells.size < 12) continue
      val level = cells[0].toInt()
      val box = Rect(cells[6].toInt(), cells[7].toInt(), cells[6].toInt() + cells[8].toInt(), cells[7].toInt() + cells[9].toInt())
      val blockKey = cells[2]
      val lineKey = "${cells[3]}:${cells[4]}"
      when (level) {
        2 -> blocks[blockKey] = box to LinkedHashMap()
        4 -> blocks[blockKey]?.second?.put(lineKey, box to ArrayList())
        5 -> cells[11].trim().takeIf { it.isNotEmpty() }?.let { word ->
          blocks[blockKey]?.second?.get(lineKey)?.second?.add(Text.Element(word, box))
        }
      }
    }
    val textBlocks = blocks.values.mapNotNull { (blockBox, lines) ->
      val textLines = lines.values
        .filter { it.second.isNotEmpty() }
        .map { (lineBox, elements) -> Text.Line(elements.joinToString(separator) { it.text }, lineBox, elements) }
      if (textLines.isEmpty()) null else Text.TextBlock(textLines.joinToString("\n") { it.text }, blockBox, textLines)
    }
    return Text(textBlocks.joinToString("\n") { it.text }, textBlocks)
  }
}
