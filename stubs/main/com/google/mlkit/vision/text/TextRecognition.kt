// Stand-in for ML Kit's TextRecognition: hands out a recognizer for the options' language.
package com.google.mlkit.vision.text

object TextRecognition {
  @JvmStatic
  fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer(options.tesseractLanguage)
}
