/*
 * Writes promise messages to Logcat at warning level under one fixed tag.
 */
package app.promise

import android.util.Log

object Logger {
    private const val TAG = "ObdelorPromise"

    fun log(message: String) {
        Log.w(TAG, message)
    }
}
