package com.obdelor.androidnative

import android.os.CancellationSignal
import java.util.concurrent.Future

/**
 * Ties a thumbnail request's cancellation signal to the future that runs it.
 */
internal class RequestHandle(private val cancellationSignal: CancellationSignal) {
    @Volatile var future: Future<*>? = null

    /**
     * Only signals: the work, queued or running, sees the signal at its next check and rejects with
     * E_THUMBNAIL_CANCELLED. Cancelling the future would drop a queued task and leave its promise
     * unsettled.
     */
    fun cancel() {
        cancellationSignal.cancel()
    }
}
