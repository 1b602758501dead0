// Stand-in for ML Kit's Chinese recognizer options: tesseract's simplified Chinese data.
package com.google.mlkit.vision.text.chinese

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class ChineseTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
  override val tesseractLanguage = "chi_sim"

  class Builder {
    fun build() = ChineseTextRecognizerOptions()
  }
}
