/*
 * Robolectric tests that drive the ObdelorNativeTraverseArena view through ExpoHost. Each test
 * builds the view from records backed by real JPEG files and sets it as the activity's content. It
 * then feeds the view touches or props and waits for the events the view sends back. The helpers
 * fix the order the tests rely on: arena() returns only after an onMediaState event, and resolve()
 * answers a pending vertical action with that action's token. Native graphics mode gives the test
 * images real pixels and real JPEG encoding.
 */
package expo.modules.obdelor.assetmedia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.descendants
import androidx.media3.ui.PlayerView
import app.example.ExpoHost
import app.media.ObdelorAssetMediaModule
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ObdelorNativeTraverseArenaViewTest {
  /**
   * JUnit makes a new instance for each test, so every test gets its own activity, host and
   * module. setup() takes the activity through create, start and resume before a view is attached.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = ExpoHost(activity)
  private val module = host.load(ObdelorAssetMediaModule())

  /**
   * Writes a 300 by 200 blue JPEG, named after key, into the cache folder and points the record at
   * it. The two numbers equal the bitmap's size, and a video record still points at this still
   * image.
   */
  private fun record(key: String, kind: String = "photo"): ObdelorTraverseArenaItemRecord {
    val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
    val file = File(activity.cacheDir, "$key.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    return ObdelorTraverseArenaItemRecord(key, Uri.fromFile(file).toString(), "", kind, 300, 200)
  }

  /**
   * Every arena starts with selectedAssetId "a", so each test passes a record keyed "a" first.
   */
  private fun arena(vararg records: ObdelorTraverseArenaItemRecord): View =
    host.createView(
      module,
      "ObdelorNativeTraverseArena",
      mapOf("sessionKey" to "s", "dataRevision" to 1, "items" to records.toList(), "selectedAssetId" to "a", "focusMode" to true, "relationCount" to 2),
    ).also {
      activity.setContentView(it)
      host.awaitEvent("onMediaState")
    }

  /**
   * The token is cast to String, so a null token throws here. The action sent is always "delete",
   * whatever the pending action was.
   */
  private fun resolve(view: View, token: Any?, outcome: String) =
    host.setProps(module, "ObdelorNativeTraverseArena", view, mapOf("actionResolution" to ObdelorTraverseActionResolutionRecord(token as String, outcome = outcome, action = "delete")))

  @Test
  fun itemsAreShownAndAHorizontalSwipeSettlesOnTheNextPage() {
    val view = arena(record("a"), record("b"), record("c"))
    assertEquals("a", host.awaitEvent("onMediaState")["assetKey"])
    // A leftward drag of 260 pixels at a fixed height, which the test expects to settle on index
    // 1, record "b".
    host.touch(view, 300f to 200f, 250f to 200f, 150f to 200f, 40f to 200f)
    val settled = host.awaitEvent("onPageSettled")
    assertEquals(1 to "b", settled["index"] to settled["assetKey"])
    assertEquals("dragging", host.events.first { it.first == "onScrollStateChanged" }.second["state"])
  }

  @Test
  fun verticalDragsAskForActionsThatResolutionsAnimate() {
    val view = arena(record("a"), record("b"))
    val (x, y) = view.width / 2f to view.height / 2f
    // The drag goes down 60 pixels, then to the right edge 200 pixels below center, and the test
    // expects a "collect" with relation slot 1.
    host.touch(view, x to y, x to y + 60f, view.width - 1f to y + 200f)
    val down = host.awaitEvent("onVerticalAction")
    assertEquals("collect" to 1, down["action"] to down["relationSlot"])
    // A resolution carrying an unknown token must change nothing: the completion awaited next
    // still reports the real token's "cancel".
    resolve(view, "not the token", "commit")
    resolve(view, down["token"], "cancel")
    assertEquals("cancel", host.awaitEvent("onActionAnimationComplete")["outcome"])

    host.events.clear()
    host.touch(view, x to y, x to y - 60f, x to y - 200f)
    val up = host.awaitEvent("onVerticalAction")
    assertEquals("delete" to "a", up["action"] to up["assetKey"])
    resolve(view, up["token"], "commit")
    assertEquals("commit", host.awaitEvent("onActionAnimationComplete")["outcome"])
  }

  @Test
  fun doubleTapZoomsAndAHeldPressIsALongPress() {
    val view = arena(record("a"))
    val center = view.width / 2f to view.height / 2f
    host.touch(view, center)
    // Waiting 100 ms between the taps keeps them inside Android's double-tap timeout, so the
    // second tap completes a double tap.
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    host.touch(view, center)
    assertEquals(true, host.awaitEvent("onZoomStateChanged")["zoomed"])

    host.touch(view, center, holdMs = 1000)
    assertEquals("a", host.awaitEvent("onLongPress")["assetKey"])
  }

  @Test
  fun aTapOnAVideosControlStartsPlaybackAndAnUnplayableFileIsAnError() {
    // The video record points at a JPEG, so a tap is expected to report loading and then a
    // playback_failed error.
    val view = arena(record("a", kind = "video"))
    host.events.clear()
    host.touch(view, view.width / 2f to view.height / 2f)
    assertEquals("loading", host.awaitEvent("onMediaState")["state"])
    assertEquals("playback_failed", host.awaitEvent("onError")["code"])
  }

  @Test
  fun aVideosBadgeStaysHiddenOnceItsPlayerShowsAFrame() {
    val page = (arena(record("a", kind = "video")) as ViewGroup).descendants.filterIsInstance<ArenaMediaView>().first()
    val badge = (page.getChildAt(0) as ViewGroup).children.filterIsInstance<TextView>().first()
    assertEquals("▶", badge.text)
    val player = PlayerView(activity)
    page.attachPlayer(player)
    // The PlayerView has no player set, yet attachPlayer followed by refreshPlayerState is
    // expected to hide the badge.
    page.refreshPlayerState(player)
    assertEquals(View.GONE, badge.visibility)
  }
}
