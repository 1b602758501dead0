package com.obdelor.androidnative

import android.graphics.Bitmap

/**
 * A decoded bitmap with the MIME type its source reported, or null when none was reported.
 */
internal class DecodedBitmap(val bitmap: Bitmap, val mimeType: String?)
