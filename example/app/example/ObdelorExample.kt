/*
 * Drives the native modules end to end inside one Robolectric test. run gathers its inputs from
 * system properties, or generates them when a property is unset. reactNative then exercises the
 * thumbnail, background-work and payment modules through the React package. expo exercises the
 * asset media views and the OCR module through ExpoHost. Each step waits on its promise or event
 * before printing, so the output follows call order. Generated files go to the application's cache
 * directory, and both hosts share the one activity built at construction.
 */
package app.example

import android.app.Activity
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.widget.FrameLayout
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import app.media.ObdelorAssetMediaModule
import app.react.ObdelorReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.jstasks.ShadowHeadlessJsTaskService
import com.obdelor.androidnative.ObdelorAlipayModule
import com.obdelor.androidnative.ObdelorBackgroundTaskModule
import com.obdelor.androidnative.ObdelorOvernightTaskService
import com.obdelor.androidnative.ObdelorOvernightWorker
import com.obdelor.androidnative.ObdelorThumbnailModule
import expo.modules.obdelor.assetmedia.ObdelorTraverseArenaItemRecord
import java.io.File
import kotlinx.coroutines.runBlocking
import ocr.OcrModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow

/**
 * The start: does React Native's and Expo's part on a Robolectric application, and prints what
 * the modules and views give. Inputs are system properties: example.image, example.video,
 * example.order, example.ocrImage and example.ocrLanguage; each has a default made here.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ObdelorExample {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Built through setup, so it is created, started and resumed, and its window is the one
   * ExpoHost.touch dispatches into.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  /**
   * A blank property counts as unset, so -Dexample.image= falls back to the default; the default
   * lambda runs only then, so no file is generated when a path is given.
   */
  private fun input(name: String, default: () -> File): File =
    System.getProperty("example.$name")?.takeIf { it.isNotBlank() }?.let { File(it).absoluteFile } ?: default()

  /**
   * Draws into a fresh ARGB bitmap and writes it as PNG to cacheDir/name, replacing any earlier
   * file of that name; PNG ignores the quality of 100.
   */
  private fun drawn(name: String, width: Int, height: Int, draw: Canvas.() -> Unit): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).draw()
    return File(app.cacheDir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
  }

  /**
   * Height grows by 90 px per line, matching the baseline step; e.g. two lines give a 640x260
   * image with baselines at y=100 and y=190.
   */
  private fun textImage(vararg lines: String) = drawn("example-text.png", 640, 80 + 90 * lines.size) {
    drawColor(Color.WHITE)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 56f }
    lines.forEachIndexed { index, line -> drawText(line, 40f, 100f + 90 * index, paint) }
  }

  private fun sizeOf(uri: Any?): String {
    val file = File(Uri.parse(uri.toString()).path.orEmpty())
    // inJustDecodeBounds fills outWidth and outHeight from the header without allocating pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    return "${file.name}: ${bounds.outWidth}x${bounds.outHeight}, ${file.length()} bytes"
  }

  @Test
  fun run() {
    // The default photo is a plain 800x600 blue fill.
    val image = input("image") { drawn("example-photo.png", 800, 600) { drawColor(Color.rgb(30, 120, 200)) } }
    // No video can be encoded here: the default is a file that no player can play.
    val video = input("video") { File(app.cacheDir, "example-video.mp4").apply { writeText("not a video") } }
    val ocrImage = input("ocrImage") { textImage("OBDELOR EXAMPLE", "PHOTO LIBRARY") }
    // Unlike the file inputs, the order string is used as given, blank or not.
    val order = System.getProperty("example.order") ?: "app_id=2021000000000000&biz_content=example-order"
    val ocrLanguage = System.getProperty("example.ocrLanguage") ?: "latin"
    println("Inputs: image $image, video $video, OCR image $ocrImage ($ocrLanguage), order \"$order\"")
    reactNative(Uri.fromFile(image).toString(), order)
    expo(Uri.fromFile(image).toString(), Uri.fromFile(video).toString(), ocrImage.path, ocrLanguage)
  }

  private fun reactNative(imageUri: String, order: String) {
    println("== React Native")
    // Resumed with the test activity, so modules that ask the context for a current activity find
    // one.
    val reactContext = BridgeReactContext(app).apply { onHostResume(activity) }
    val reactPackage = ObdelorReactPackage()
    // Prints each module name the package declares, with the class getModule builds for it, or
    // null when it builds none.
    reactPackage.reactModuleInfoProvider.getReactModuleInfos().keys.forEach {
      println("getModule($it): ${reactPackage.getModule(it, reactContext)?.javaClass?.name}")
    }

    val thumbnails = reactPackage.getModule("ObdelorThumbnailModule", reactContext) as ObdelorThumbnailModule
    val thumbnail = ReactPromise().also {
      // The resolved map carries the written file's uri, which sizeOf reads back.
      thumbnails.requestThumbnail(JavaOnlyMap.of("platformAssetId", imageUri, "width", 256, "height", 256), it)
    }.await()
    println("requestThumbnail: $thumbnail")
    (thumbnail.value as? ReadableMap)?.let { println("  written ${sizeOf(it.getString("uri"))}") }
    val renderable = ReactPromise().also {
      thumbnails.requestRenderableImage(JavaOnlyMap.of("platformAssetId", imageUri, "maxDimension", 512), it)
    }.await()
    println("requestRenderableImage: $renderable")
    (renderable.value as? ReadableMap)?.let { println("  written ${sizeOf(it.getString("uri"))}") }
    println("cancelThumbnailRequest: ${ReactPromise().also { thumbnails.cancelThumbnailRequest("example", it) }.await()}")
    println("clearThumbnailCache: ${ReactPromise().also { thumbnails.clearThumbnailCache(it) }.await()}")

    // WorkManager starts as the app's merged manifest has it, through androidx.startup.
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    val background = reactPackage.getModule("ObdelorBackgroundTaskModule", reactContext) as ObdelorBackgroundTaskModule
    background.scheduleOvernightWork()
    // single() throws unless exactly one work info exists under this unique name.
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("obdelor-overnight-analysis").get().single()
    println("scheduleOvernightWork: ${work.state}, tags ${work.tags}, ${work.constraints}")
    // Runs the worker directly rather than through WorkManager, so its result is printed without
    // waiting for constraints.
    val worker = TestListenableWorkerBuilder<ObdelorOvernightWorker>(app).build()
    println("ObdelorOvernightWorker.doWork: ${runBlocking { worker.doWork() }}")
    // Robolectric records started services instead of running them; this takes the intent that
    // doWork started.
    val started = shadowOf(app).nextStartedService
    println("  started ${started.component?.className}")
    if (started.component == ComponentName(app, ObdelorOvernightTaskService::class.java)) {
      // Builds the service from that intent and delivers one start command (flags 0, startId 1),
      // so its foreground notification and headless task can be read from the shadows.
      val service = Robolectric.buildService(ObdelorOvernightTaskService::class.java, started).create().startCommand(0, 1).get()
      println("  notification: ${shadowOf(shadowOf(service).lastForegroundNotification).contentTitle}")
      println("  task handed to React Native: ${Shadow.extract<ShadowHeadlessJsTaskService>(service).startedTask}")
    }
    background.cancelOvernightWork()
    // Looked up again by id, so the state printed is the one after cancelOvernightWork.
    println("cancelOvernightWork: ${WorkManager.getInstance(app).getWorkInfoById(work.id).get()?.state}")

    val alipay = reactPackage.getModule("ObdelorAlipayModule", reactContext) as ObdelorAlipayModule
    println("pay: ${ReactPromise().also { alipay.pay(order, it) }.await()}")
  }

  private fun expo(imageUri: String, videoUri: String, ocrPath: String, ocrLanguage: String) {
    println("== Expo")
    // A fresh host's event list starts empty and collects events from every view created through
    // it.
    val host = ExpoHost(activity)
    val media = host.load(ObdelorAssetMediaModule())
    // Setting a root as content view puts added views in the window, where they are laid out and
    // can receive touches.
    val root = FrameLayout(activity).also { activity.setContentView(it) }

    val view = host.createView(
      media,
      "ObdelorNativeAssetMediaView",
      mapOf("assetKey" to "photo", "requestKey" to "example", "platformAssetId" to imageUri, "contentFit" to "contain"),
    )
    // A fixed 320x240 px box for the 800x600 photo to be fitted into with contain.
    root.addView(view, FrameLayout.LayoutParams(320, 240))
    // Either event ends the wait; the event stays in host.events for printEvents.
    host.awaitEvent("onDisplay", "onError")
    printEvents(host, "ObdelorNativeAssetMediaView")
    // ExpoHost has no teardown of its own, so the view definition's destroy is called directly.
    media.definition().views.getValue("ObdelorNativeAssetMediaView").destroy(view)
    root.removeAllViews()

    // The photo comes first and is selected, so the swipe below moves to page 1, the video.
    val items = listOf(
      ObdelorTraverseArenaItemRecord("photo", imageUri, kind = "photo"),
      ObdelorTraverseArenaItemRecord("video", videoUri, kind = "video"),
    )
    val arena = host.createView(
      media,
      "ObdelorNativeTraverseArena",
      mapOf("sessionKey" to "example", "dataRevision" to 1, "items" to items, "selectedAssetId" to "photo"),
    )
    // Added without layout params, so it gets the FrameLayout default of match-parent in both
    // directions.
    root.addView(arena)
    host.awaitEvent("onMediaState", "onError")
    // A swipe to the video's page, then a tap on its play control.
    host.touch(arena, 300f to 200f, 250f to 200f, 150f to 200f, 40f to 200f)
    // The arena sends onPageSettled when scrolling has stopped after the snap.
    host.awaitEvent("onPageSettled")
    printEvents(host, "ObdelorNativeTraverseArena")
    // A single point gives only down and up at the centre; awaitEvent keeps idling the looper, so
    // the gesture detector can confirm it as a single tap.
    host.touch(arena, arena.width / 2f to arena.height / 2f)
    // Until playback has ended, or failed: a file that no player can play.
    host.awaitEvent("onMediaState", "onError") { it["state"] == "ended" || it["code"] == "playback_failed" }
    printEvents(host, "ObdelorNativeTraverseArena")
    media.definition().views.getValue("ObdelorNativeTraverseArena").destroy(arena)

    val ocr = host.load(OcrModule())
    // callAsync dispatches by function name with positional arguments: the image path, then the
    // language.
    val text = ExpoPromise().also { ocr.definition().callAsync("recognizeText", listOf(ocrPath, ocrLanguage), it) }.await()
    println("recognizeText: $text")
  }

  /**
   * Clearing after printing means each later awaitEvent only finds events sent after this point.
   */
  private fun printEvents(host: ExpoHost, viewName: String) {
    host.events.forEach { println("$viewName ${it.first}: ${it.second}") }
    host.events.clear()
  }
}
