package com.obdelor.androidnative

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.c_2

class ObdelorOvernightWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun r(): c_2.a_2 {
        return try {
            val serviceIntent = Intent(a(), ObdelorOvernightTaskService::class.java)
            // The worker only launches the service and does not wait for its work. Any throw is
            // caught, so the worker returns a result instead of crashing.
            ContextCompat.startForegroundService(a(), serviceIntent)
            c_2.a_2.c()
        } catch (error: Throwable) {
            c_2.a_2.a()
        }
    }
}
