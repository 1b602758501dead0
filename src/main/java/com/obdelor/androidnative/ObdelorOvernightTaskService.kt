/*
 * Foreground service that runs the JavaScript headless task registered under TASK_KEY while
 * showing an ongoing low-importance notification. It is started by ObdelorOvernightWorker through
 * startForegroundService. Each start command first makes sure the notification channel exists,
 * then promotes the service to the foreground, and only then lets the headless-task base class run
 * the task.
 */
package com.obdelor.androidnative

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class ObdelorOvernightTaskService : HeadlessJsTaskService() {
    /**
     * The 60_000 value is the task timeout in milliseconds. The false flag means the task may not
     * run while the app is in the foreground. An empty map is passed as the task's arguments.
     */
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        // Keyed by ObdelorBackgroundTaskModule.TASK_KEY, which must match the key the module
        // defines.
        return HeadlessJsTaskConfig(
            ObdelorBackgroundTaskModule.TASK_KEY,
            Arguments.createMap(),
            60_000,
            false,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On Android O and later the channel must exist before startForeground, or the
        // notification cannot be posted.
        ensureNotificationChannel()
        // Called before the base class starts the task, because a service launched with
        // startForegroundService must enter the foreground promptly or the system stops it.
        startForeground(28864, createNotification())
        return super.onStartCommand(intent, flags, startId)
    }

    private fun createNotification(): Notification {
        // Android O and later require a channel id on the builder; older versions use the
        // deprecated constructor with the same title, text, icon and ongoing flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Obdelor 正在整理相册")
                .setContentText("充电时后台处理中")
                .setSmallIcon(android.R.drawable.ic_menu_camera)
                .setOngoing(true)
                .build()
        }

        @Suppress("DEPRECATION")
        return Notification.Builder(this)
            .setContentTitle("Obdelor 正在整理相册")
            .setContentText("充电时后台处理中")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .build()
    }

    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel is skipped when one with this id already exists, so repeated starts
        // do not recreate it.
        if (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) {
            return
        }
        manager.createNotificationChannel(
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Obdelor 后台处理",
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "obdelor-overnight"
    }
}
