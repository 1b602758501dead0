package com.obdelor.androidnative

import G1.A_2
import G1.d_2
import G1.f_2
import G1.t_2
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.concurrent.TimeUnit

@n5.a_2(name = ObdelorBackgroundTaskModule.NAME)
class ObdelorBackgroundTaskModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun scheduleOvernightWork() {
        val constraints = d_2.a_2()
            .b(true)
            .c(true)
            .a()

        val request = t_2.a_2(
            ObdelorOvernightWorker::class.java,
            REPEAT_INTERVAL_MINUTES,
            TimeUnit.MINUTES,
        )
            .i(constraints)
            .a(WORK_TAG)
            .b()

        // With KEEP, a schedule already registered under this name is left as it is, so calling
        // this again does not restart the period.
        A_2.g(reactContext).d(
            UNIQUE_WORK_NAME,
            f_2.KEEP,
            request,
        )
    }

    @ReactMethod
    fun cancelOvernightWork() {
        // Uses the same unique name as scheduleOvernightWork, so only that schedule is cancelled.
        A_2.g(reactContext).a(UNIQUE_WORK_NAME)
    }

    companion object {
        const val NAME = "ObdelorBackgroundTaskModule"
        /**
         * ObdelorOvernightTaskService also uses this key, so both must stay equal.
         */
        const val TASK_KEY = "ObdelorOvernightTick"
        private const val UNIQUE_WORK_NAME = "obdelor-overnight-analysis"
        private const val WORK_TAG = "obdelor-overnight"
        /**
         * Fifteen minutes is the shortest repeat interval WorkManager allows for periodic work.
         */
        private const val REPEAT_INTERVAL_MINUTES = 15L
    }
}
