// Stand-in for ML Kit's recognizer options: each names the tesseract language it reads.
package com.google.mlkit.vision.text

interface TextRecognizerOptionsInterface {
  val tesseractLanguage: String
}
