package com.obdelor.androidnative

import android.os.CancellationSignal
import java.util.concurrent.Future

/**
 * Ties a thumbnail request's cancellation signal to the future that runs it.
 */
internal class RequestHandle(private val cancellationSignal: CancellationSignal) {
    @Volatile var future: Future<*>? = null

    /**
     * Signals the running work and cancels the future. The future is not interrupted, so the work
     * sees the signal at its next check and rejects with E_THUMBNAIL_CANCELLED.
     */
    fun cancel() {
        cancellationSignal.cancel()
        future?.cancel(false)
    }
}
