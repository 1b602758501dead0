/*
 * Checks the overnight pipeline. The background task module enqueues unique periodic work and
 * cancels it. The worker starts a foreground task service, which posts its notification and hands
 * a headless JS task to React Native. If the context refuses to start the service, the worker
 * fails.
 */
package com.obdelor.androidnative

import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import androidx.startup.InitializationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.react.ObdelorReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.jstasks.ShadowHeadlessJsTaskService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class ObdelorOvernightWorkTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun overnightWorkIsScheduledOnceWithItsConstraintsAndCancelled() {
    // WorkManager starts as the merged manifest has it, through androidx.startup.
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    val module = ObdelorReactPackage().getModule("ObdelorBackgroundTaskModule", BridgeReactContext(app)) as ObdelorBackgroundTaskModule
    val workManager = WorkManager.getInstance(app)

    // Scheduling twice leaves a single work item with the same id, so existing work is kept, not
    // replaced.
    module.scheduleOvernightWork()
    val first = workManager.getWorkInfosForUniqueWork("obdelor-overnight-analysis").get().single()
    module.scheduleOvernightWork()
    val kept = workManager.getWorkInfosForUniqueWork("obdelor-overnight-analysis").get().single()
    assertEquals(first.id, kept.id)
    assertTrue("obdelor-overnight" in kept.tags)
    // The work runs only while the device is charging and idle.
    assertTrue(kept.constraints.requiresCharging() && kept.constraints.requiresDeviceIdle())
    // 15 × 60 × 1000 = 900000 ms, a 15-minute repeat interval.
    assertEquals(15 * 60 * 1000L, kept.periodicityInfo!!.repeatIntervalMillis)

    module.cancelOvernightWork()
    // Cancelling leaves the first item in the CANCELLED state.
    assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfoById(first.id).get()!!.state)
  }

  @Test
  fun theWorkerStartsTheServiceThatHandsTheTaskToReactNative() {
    val worker = TestListenableWorkerBuilder<ObdelorOvernightWorker>(app).build()
    assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
    // The worker reports success once it has started the service, and the started intent targets
    // ObdelorOvernightTaskService.
    val intent = shadowOf(app).nextStartedService
    assertEquals(ComponentName(app, ObdelorOvernightTaskService::class.java), intent.component)

    // Builds the service from that very intent and runs one start command on it.
    val service = Robolectric.buildService(ObdelorOvernightTaskService::class.java, intent).create().startCommand(0, 1).get()
    // The service moves into the foreground with its notification, which is checked by title, by
    // id and by its channel's name.
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Obdelor 正在整理相册", shadowOf(notification).contentTitle)
    assertEquals(28864, shadowOf(service).lastForegroundNotificationId)
    val manager = app.getSystemService(NotificationManager::class.java)
    assertEquals("Obdelor 后台处理", manager!!.getNotificationChannel("obdelor-overnight").name)
    // The shadow records the started task as its name, a 60000 ms timeout, and that it may not run
    // while the app is in the foreground.
    assertEquals(
      "ObdelorOvernightTick (timeout 60000 ms, not allowed in foreground)",
      Shadow.extract<ShadowHeadlessJsTaskService>(service).startedTask
    )

    // startForegroundService throws here; the worker turns that into a failure result instead of
    // letting it escape.
    val refusing = object : ContextWrapper(app) {
      override fun startForegroundService(service: Intent) = throw IllegalStateException("not allowed")
    }
    val failing = TestListenableWorkerBuilder<ObdelorOvernightWorker>(refusing).build()
    assertEquals(ListenableWorker.Result.failure(), runBlocking { failing.doWork() })
  }
}
