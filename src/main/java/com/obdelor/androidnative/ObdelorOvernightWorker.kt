/*
 * WorkManager job whose only step is to launch ObdelorOvernightTaskService as a foreground
 * service.
 */
package com.obdelor.androidnative

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ObdelorOvernightWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        return try {
            val serviceIntent = Intent(applicationContext, ObdelorOvernightTaskService::class.java)
            // Success only means the service start was requested; the headless JavaScript task
            // itself runs later, inside the service.
            ContextCompat.startForegroundService(applicationContext, serviceIntent)
            Result.success()
        } catch (error: Throwable) {
            // Any exception thrown while starting the service ends this run as a failure, without
            // retrying it.
            Result.failure()
        }
    }
}
