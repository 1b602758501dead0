/*
 * Bridge module that registers or cancels one named periodic WorkManager job running
 * ObdelorOvernightWorker. The job is constrained to run only while the device is charging and
 * idle. Scheduling under a unique name means repeated calls from JavaScript keep a single
 * schedule. TASK_KEY is shared with the headless service that the worker starts.
 */
package com.obdelor.androidnative

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import java.util.concurrent.TimeUnit

@ReactModule(name = ObdelorBackgroundTaskModule.NAME)
class ObdelorBackgroundTaskModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun scheduleOvernightWork() {
        val constraints = Constraints.Builder()
            .setRequiresCharging(true)
            .setRequiresDeviceIdle(true)
            .build()

        // 15 minutes is the smallest repeat interval WorkManager accepts for periodic work, so the
        // job fires as often as the charging and idle constraints allow.
        val request = PeriodicWorkRequest.Builder(
            ObdelorOvernightWorker::class.java,
            REPEAT_INTERVAL_MINUTES,
            TimeUnit.MINUTES,
        )
            .setConstraints(constraints)
            .addTag(WORK_TAG)
            .build()

        // KEEP leaves an already-scheduled job and its timing untouched, so calling this on every
        // app launch does not reset the period.
        WorkManager.getInstance(reactContext).enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    @ReactMethod
    fun cancelOvernightWork() {
        // Cancels by the unique name rather than by tag; a later scheduleOvernightWork call
        // registers a fresh job.
        WorkManager.getInstance(reactContext).cancelUniqueWork(UNIQUE_WORK_NAME)
    }

    companion object {
        const val NAME = "ObdelorBackgroundTaskModule"
        /**
         * ObdelorOvernightTaskService also uses this key, so both must stay equal.
         */
        const val TASK_KEY = "ObdelorOvernightTick"
        private const val UNIQUE_WORK_NAME = "obdelor-overnight-analysis"
        private const val WORK_TAG = "obdelor-overnight"
        private const val REPEAT_INTERVAL_MINUTES = 15L
    }
}
