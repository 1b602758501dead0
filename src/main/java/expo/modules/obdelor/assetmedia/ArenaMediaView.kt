/*
 * Shows one asset in an aspect-fit frame and applies three layers on top of it. Swipe and drag
 * motion moves the outer media frame, pinch and double-tap zoom moves the inner content frame, and
 * an optional video player sits above the renderer. bindItem sizes the frame, clears zoom when the
 * asset or box changes, and sends the renderer a request whose key includes a generation counter.
 * Renderer results reach the listener only while their asset key matches the bound item, and the
 * badge is recomputed whenever play state or the attached player changes.
 */
package expo.modules.obdelor.assetmedia

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import media.DisplayedMedia
import media.MediaError
import media.MediaRequest
import app.media.MediaPreviewView

class ArenaMediaView(
  context: Context,
  private val callbacks: ArenaMediaListener
) : FrameLayout(context) {
  /**
   * Receives events for the bound item only; retryable carries the renderer error's fallback flag,
   * and onZoomReset is raised only from bindItem when an existing zoom or pan was cleared.
   */
  interface ArenaMediaListener {
    fun onMediaDisplayed(item: AssetMediaItem, width: Int, height: Int, fromCache: Boolean)
    fun onMediaError(item: AssetMediaItem, code: String, message: String, retryable: Boolean)
    fun onZoomReset(item: AssetMediaItem)
  }

  /**
   * Screen density, used to turn every dp constant below into pixels.
   */
  private val density = resources.displayMetrics.density
  /**
   * Outer frame sized to the media's fitted rectangle; swipe and drag animations move it, and its
   * clipping keeps zoomed content inside its bounds.
   */
  private val mediaFrame = FrameLayout(context).apply {
    clipChildren = true
    clipToPadding = true
    elevation = 4f * density
    setBackgroundColor(Color.BLACK)
  }
  /**
   * Inner frame that carries zoom scale and pan, so zoom and the outer frame's drag transform
   * never overwrite each other.
   */
  private val contentFrame = FrameLayout(context).apply {
    clipChildren = true
    clipToPadding = true
  }
  private val mediaRenderer = MediaPreviewView(
    context,
    onDisplay = { result -> notifyDisplayed(result) },
    onError = { error -> notifyError(error) }
  )
  /**
   * Overlay label for play state or live photos; updateOverlay sets its text and restyles it.
   */
  private val badge = TextView(context).apply {
    setTextColor(Color.WHITE)
    textSize = 11f
    gravity = Gravity.CENTER
    setPadding(
      (9f * density).roundToInt(),
      (5f * density).roundToInt(),
      (9f * density).roundToInt(),
      (5f * density).roundToInt()
    )
    background = GradientDrawable().apply {
      setColor(0x70000000)
      cornerRadius = 13f * density
    }
    isClickable = false
    isFocusable = false
    visibility = View.GONE
  }

  private var currentItem: AssetMediaItem? = null
  private var selected: Boolean = false
  private var interactive: Boolean = false
  private var panX: Float = 0f
  private var panY: Float = 0f
  /**
   * Increased on every bind and unbind and included in the request key, so rebinding the same
   * asset produces a new key.
   */
  private var generation: Long = 0
  /**
   * Size of the box the media must fit in, at least 1 px on each side.
   */
  private var baseWidth: Int = 1
  private var baseHeight: Int = 1
  private var playing: Boolean = false
  /**
   * Kept between 1 and 4 by zoomAt; panX and panY are the content frame's translation in pixels,
   * clamped by applyZoomTransform.
   */
  private var zoomScale: Float = 1f
  private var playerView: PlayerView? = null

  init {
    // The outer view does not clip, so drag and swipe transforms can carry the media frame past
    // this view's bounds.
    clipChildren = false
    clipToPadding = false
    isClickable = false
    isFocusable = false
    // Starts at 1x1 px; applyMediaSize gives it its real size on the first bind.
    addView(
      mediaFrame,
      LayoutParams(1, 1, Gravity.CENTER)
    )
    mediaFrame.addView(
      contentFrame,
      LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    )
    contentFrame.addView(
      mediaRenderer.containerView,
      LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    )
    // The badge sits on the media frame, not the content frame, so zoom does not scale or pan it.
    mediaFrame.addView(
      badge,
      LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.TOP or Gravity.END
      ).apply {
        topMargin = (12f * density).roundToInt()
        marginEnd = (12f * density).roundToInt()
      }
    )
  }

  private fun notifyDisplayed(result: DisplayedMedia) {
    // Drops results when nothing is bound or when the result's asset key differs from the bound
    // item's.
    val item = currentItem ?: return
    if (result.request.assetKey == item.assetKey) {
      callbacks.onMediaDisplayed(item, result.width, result.height, result.fromMemoryCache)
    }
  }

  private fun notifyError(error: MediaError) {
    val item = currentItem ?: return
    if (error.request.assetKey == item.assetKey) {
      callbacks.onMediaError(item, error.code, error.message, error.fallback)
    }
  }

  fun bindItem(
    item: AssetMediaItem,
    selected: Boolean,
    interactive: Boolean,
    sessionKey: String,
    index: Int,
    selectedWidth: Int,
    selectedHeight: Int
  ) {
    generation += 1
    val previous = currentItem
    // An unbound view counts as a different asset.
    val sameAsset = previous?.assetKey == item.assetKey
    val sourceChanged = previous != null && (
      previous.sourceRevision != item.sourceRevision ||
        previous.kind != item.kind ||
        previous.width != item.width ||
        previous.height != item.height
      )
    // Compares against the coerced values, the same form that is stored below.
    val sizeChanged = baseWidth != selectedWidth.coerceAtLeast(1) ||
      baseHeight != selectedHeight.coerceAtLeast(1)
    // Equals "not unchanged and resetZoom(true) reported a transform". For the same unchanged
    // asset in the same box, short-circuiting skips resetZoom and keeps the current zoom.
    // Otherwise zoom and pan are cleared, and the listener is told only if something had been
    // zoomed or panned.
    val zoomReset = !((sameAsset && !sourceChanged && !sizeChanged) || !resetZoom(true))
    // A new asset or source must not keep a stale playing badge.
    if (!sameAsset || sourceChanged) {
      playing = false
    }
    currentItem = item
    this.selected = selected
    this.interactive = interactive
    baseWidth = selectedWidth.coerceAtLeast(1)
    baseHeight = selectedHeight.coerceAtLeast(1)
    // applyMediaSize reads baseWidth and baseHeight, so they must be stored first.
    applyMediaSize(item)
    // configureController reads currentItem, so it has to run after currentItem is updated.
    playerView?.let(::configureController)
    if (zoomReset) {
      callbacks.onZoomReset(item)
    }
    // The request key joins its fields with colons, for example arena:s1:3:k9:selected:12; quality
    // and live-photo playback depend on selection.
    mediaRenderer.bind(
      MediaRequest(
        assetKey = item.assetKey,
        requestKey = listOf("arena", sessionKey, index, item.assetKey, if (selected) "selected" else "neighbor", generation).joinToString(":"),
        sourceRevision = item.sourceRevision,
        platformAssetId = item.platformAssetId,
        mediaType = item.kind,
        scale = "contain",
        quality = if (selected) "high" else "low",
        stage = "display",
        allowLivePhotoPlayback = selected
      )
    )
    updateOverlay()
    // Pages that are not selected or not interactive drop their zoom silently, without the
    // onZoomReset callback.
    if (!selected || !interactive) {
      resetZoom(false)
    }
  }

  private fun applyMediaSize(item: AssetMediaItem) {
    // When either dimension is unknown, the frame fills the whole box.
    if (item.width <= 0 || item.height <= 0) {
      (mediaFrame.layoutParams as LayoutParams).apply {
        width = baseWidth
        height = baseHeight
        gravity = Gravity.CENTER
      }.also { mediaFrame.layoutParams = it }
      mediaFrame.invalidateOutline()
      return
    }

    // Contain fit: with a 1080x1920 box and a 4000x3000 item, scale = min(0.27, 0.64) = 0.27,
    // giving a 1080x810 frame centered in the box.
    val scale = min(
      baseWidth.toFloat() / item.width.toFloat(),
      baseHeight.toFloat() / item.height.toFloat()
    )
    val targetWidth = (item.width.toFloat() * scale).roundToInt().coerceIn(1, baseWidth)
    val targetHeight = (item.height.toFloat() * scale).roundToInt().coerceIn(1, baseHeight)
    val params = mediaFrame.layoutParams as LayoutParams
    // Skipping an unchanged size avoids a needless relayout.
    if (params.width == targetWidth && params.height == targetHeight) {
      return
    }
    params.width = targetWidth
    params.height = targetHeight
    params.gravity = Gravity.CENTER
    mediaFrame.layoutParams = params
    // Refreshes the outline so the elevation shadow follows the new size.
    mediaFrame.invalidateOutline()
  }

  fun setArenaBackgroundColor(color: Int) {
    setBackgroundColor(color)
  }

  fun unbind() {
    generation += 1
    currentItem = null
    selected = false
    interactive = false
    playing = false
    // Clears drag and swipe transforms on the media frame, then zoom on the content frame.
    resetTransform()
    resetZoom(false)
    detachPlayer()
    mediaRenderer.unbind()
  }

  fun release() {
    // The renderer is unbound before it is released.
    unbind()
    mediaRenderer.release()
  }

  fun resetTransform() {
    mediaFrame.animate().cancel()
    mediaFrame.translationX = 0f
    mediaFrame.translationY = 0f
    mediaFrame.scaleX = 1f
    mediaFrame.scaleY = 1f
    mediaFrame.rotation = 0f
    mediaFrame.alpha = 1f
  }

  /**
   * A small tolerance, so float rounding near 1x still counts as not zoomed.
   */
  fun isZoomed(): Boolean = zoomScale > 1.01f

  fun getZoomScale(): Float = zoomScale

  fun getCurrentItem(): AssetMediaItem? = currentItem

  fun resetZoom(animated: Boolean): Boolean {
    // The animated flag does not change how the transform is cleared; it only makes the result
    // true when a zoom or pan was actually undone.
    val wasTransformed = isZoomed() || panX != 0f || panY != 0f
    zoomScale = 1f
    panX = 0f
    panY = 0f
    applyZoomTransform()
    return animated && wasTransformed
  }

  fun zoomAt(nextScale: Float, localX: Float, localY: Float): Boolean {
    if (!interactive || !selected) {
      return false
    }
    val previous = zoomScale
    val clamped = nextScale.coerceIn(1f, 4f)
    if (previous == clamped) {
      return false
    }
    // Offset of the touch from the media frame's centre, which is also the content frame's pivot.
    val focusX = localX - mediaFrame.left - mediaFrame.width / 2f
    val focusY = localY - mediaFrame.top - mediaFrame.height / 2f
    if (previous > 0f) {
      // Keep the focus point fixed while scaling
      val ratio = clamped / previous
      // With content point c under focus f, f = pan + scale*c, and solving for the new scale gives
      // this. Zooming from 1 to 2 at focusX 100 with panX 0 gives panX = 100 - 100*2 = -100.
      panX = focusX - (focusX - panX) * ratio
      panY = focusY - (focusY - panY) * ratio
    }
    zoomScale = clamped
    applyZoomTransform()
    return true
  }

  fun panBy(deltaX: Float, deltaY: Float): Boolean {
    // Panning is allowed only while zoomed; at 1x applyZoomTransform would clamp it back to 0
    // anyway.
    if (!interactive || !selected || !isZoomed()) {
      return false
    }
    panX += deltaX
    panY += deltaY
    applyZoomTransform()
    return true
  }

  fun onDoubleTap(localX: Float, localY: Float): Boolean {
    if (!interactive || !selected) {
      return false
    }
    // Toggles the zoom: a zoomed view snaps back to 1x, otherwise it zooms to 2.5x around the
    // tapped point.
    return if (isZoomed()) {
      resetZoom(true)
      true
    } else {
      zoomAt(2.5f, localX, localY)
    }
  }

  private fun applyZoomTransform() {
    // The pan limit keeps the scaled content covering the frame. A 1000 px frame at 2.5x overflows
    // by 1000*1.5/2 = 750 px on each side; at 1x the overflow is 0, which forces pan to 0.
    val overflowX = (mediaFrame.width.coerceAtLeast(1) * (zoomScale - 1f) / 2f).coerceAtLeast(0f)
    val overflowY = (mediaFrame.height.coerceAtLeast(1) * (zoomScale - 1f) / 2f).coerceAtLeast(0f)
    panX = panX.coerceIn(-overflowX, overflowX)
    panY = panY.coerceIn(-overflowY, overflowY)
    // The pivot is set again on every call because applyMediaSize can change the content frame's
    // size.
    contentFrame.pivotX = contentFrame.width / 2f
    contentFrame.pivotY = contentFrame.height / 2f
    contentFrame.scaleX = zoomScale
    contentFrame.scaleY = zoomScale
    contentFrame.translationX = panX
    contentFrame.translationY = panY
  }

  fun isPointOnMedia(x: Float, y: Float): Boolean {
    val visible = Rect()
    // Points are compared with window-global visible bounds, so callers must pass coordinates in
    // that space; returns false when the frame has no visible area.
    if (!mediaFrame.getGlobalVisibleRect(visible)) {
      return false
    }
    return visible.contains(x.roundToInt(), y.roundToInt())
  }

  fun attachPlayer(view: PlayerView, surfaceVisible: Boolean = false) {
    playerView = view
    // Moves the player out of any previous parent before adding it here.
    if (view.parent !== contentFrame) {
      (view.parent as? ViewGroup)?.removeView(view)
      contentFrame.addView(
        view,
        LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        )
      )
    }
    configureController(view)
    if (view.useController) {
      view.showController()
    }
    // If the content frame is already laid out, the player is measured and laid out at once, so it
    // has its final size before the next layout pass.
    val width = contentFrame.width
    val height = contentFrame.height
    if (width > 0 && height > 0) {
      view.measure(
        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
      )
      view.layout(0, 0, width, height)
    }
    view.visibility = View.VISIBLE
    view.alpha = 1f
    // The video surface stays transparent unless surfaceVisible is set; refreshPlayerState later
    // makes it opaque.
    view.videoSurfaceView?.alpha = if (surfaceVisible) 1f else 0f
    // The player goes above the renderer in contentFrame, and the badge is raised within
    // mediaFrame so it stays above contentFrame.
    view.bringToFront()
    badge.bringToFront()
  }

  fun detachPlayer(view: PlayerView? = null) {
    val target = view ?: playerView
    target?.let {
      (it.parent as? ViewGroup)?.removeView(it)
    }
    // Detaching a view that is not the current player removes it from its parent but keeps the
    // current reference.
    if (view == null || playerView === view) {
      playerView = null
    }
    playing = false
    updateOverlay()
  }

  fun refreshPlayerState(view: PlayerView) {
    // Ignores views that are no longer the attached player.
    if (playerView !== view) {
      return
    }
    view.videoSurfaceView?.alpha = 1f
    // Shows the badge only for live photos and keeps whatever text updateOverlay last set.
    badge.visibility = when {
      currentItem?.isLivePhoto == true -> View.VISIBLE
      else -> View.GONE
    }
    badge.bringToFront()
  }

  fun hasPlayer(): Boolean = playerView != null

  fun shouldUseController(): Boolean {
    // True only when a video item is bound.
    val item = currentItem ?: return false
    if (!item.isVideo) {
      return false
    }
    return true
  }

  private fun configureController(view: PlayerView) {
    view.useController = shouldUseController()
    if (view.useController) {
      // The controller hides itself after 3000 ms.
      view.setControllerShowTimeoutMs(3000)
    } else {
      view.hideController()
    }
  }

  fun setPlaying(playing: Boolean) {
    this.playing = playing
    updateOverlay()
  }

  fun isPlaying(): Boolean = playing

  fun hitTestAction(localX: Float, localY: Float): Boolean {
    // Only videos and live photos have an action area; points are compared against global
    // rectangles, as in isPointOnMedia.
    val item = currentItem ?: return false
    if (!item.isVideo && !item.isLivePhoto) {
      return false
    }
    val mediaGlobal = Rect()
    if (!mediaFrame.getGlobalVisibleRect(mediaGlobal)) {
      return false
    }
    // Videos respond only inside the badge's visible bounds.
    if (item.isVideo) {
      val badgeGlobal = Rect()
      return badge.getGlobalVisibleRect(badgeGlobal) &&
        badgeGlobal.contains(localX.roundToInt(), localY.roundToInt())
    }
    // Live photos react to touches in the top-end corner of the media
    val actionWidth = (96f * density).roundToInt().coerceAtMost(mediaGlobal.width())
    val actionHeight = (72f * density).roundToInt().coerceAtMost(mediaGlobal.height())
    return localX.roundToInt() in (mediaGlobal.right - actionWidth)..mediaGlobal.right &&
      localY.roundToInt() in mediaGlobal.top..(mediaGlobal.top + actionHeight)
  }

  fun animateSwipe(
    action: String,
    direction: Int,
    exitHeight: Int,
    durationMs: Long,
    onEnd: () -> Unit
  ) {
    mediaFrame.animate().cancel()
    // Delete exits upward by 75% of exitHeight and any other action exits downward by 55%; only
    // collect adds a 120 dp sideways drift by the sign of direction, while other actions keep the
    // current x.
    val exitY = if (action == "delete") -exitHeight * 0.75f else exitHeight * 0.55f
    val exitX = if (action == "collect") {
      (if (direction > 0) 120f else -120f) * density
    } else {
      mediaFrame.translationX
    }
    // onEnd runs only if the animation finishes; a later cancel, for example from resetTransform
    // or another swipe, skips it.
    mediaFrame.animate()
      .translationX(exitX)
      .translationY(exitY)
      .scaleX(if (action == "delete") 0.88f else 0.9f)
      .scaleY(if (action == "delete") 0.88f else 0.9f)
      .alpha(0f)
      .setDuration(durationMs)
      .withEndAction { onEnd() }
      .start()
  }

  fun animateReset(durationMs: Long, onEnd: () -> Unit) {
    mediaFrame.animate().cancel()
    // Animates back every media frame property that swipes and drags change.
    mediaFrame.animate()
      .translationX(0f)
      .translationY(0f)
      .scaleX(1f)
      .scaleY(1f)
      .rotation(0f)
      .alpha(1f)
      .setDuration(durationMs)
      .withEndAction { onEnd() }
      .start()
  }

  fun applyDragTransform(deltaX: Float, deltaY: Float, verticalDistance: Float) {
    // Example with density 3, deltaX 195, deltaY -300 and verticalDistance 600: progress 0.5,
    // translation (195, -180), scale 0.97, rotation 195/390*4 + (-300/600)*-1.2 = 2.6 degrees.
    val progress = (abs(deltaY) / verticalDistance.coerceAtLeast(1f)).coerceIn(0f, 1f)
    // Horizontal movement is limited to ±130 dp, but the rotation below uses the unclamped deltaX.
    mediaFrame.translationX = deltaX.coerceIn(-130f * density, 130f * density)
    mediaFrame.translationY = deltaY.coerceIn(-verticalDistance, verticalDistance) * 0.6f
    val scale = 1f - progress * 0.06f
    mediaFrame.scaleX = scale
    mediaFrame.scaleY = scale
    mediaFrame.rotation =
      deltaX / (130f * density).coerceAtLeast(1f) * 4f +
        deltaY / verticalDistance.coerceAtLeast(1f) * -1.2f
    mediaFrame.alpha = 1f
  }

  private fun updateOverlay() {
          // The first match wins. A video with an attached player shows no badge, leaving it to
          // the player controller, and playing takes priority over the live label.
          val content = when {
            currentItem?.isVideo == true && playerView != null -> null
            playing -> "Ⅱ"
            currentItem?.isLivePhoto == true -> "◎  LIVE"
            currentItem?.isVideo == true -> "▶"
            else -> null
          }
    badge.text = content.orEmpty()
    // Any video badge becomes a centered 48 dp round button; all other badges stay a small pill in
    // the top-end corner.
    val primaryAction = currentItem?.isVideo == true
    badge.textSize = if (primaryAction) 18f else 11f
    badge.minimumWidth = if (primaryAction) (48f * density).roundToInt() else 0
    badge.minimumHeight = if (primaryAction) (48f * density).roundToInt() else 0
    (badge.background as? GradientDrawable)?.cornerRadius =
      if (primaryAction) 24f * density else 13f * density
    (badge.layoutParams as? LayoutParams)?.let { params ->
      params.gravity = if (primaryAction) Gravity.CENTER else Gravity.TOP or Gravity.END
      params.topMargin = if (primaryAction) 0 else (12f * density).roundToInt()
      params.marginEnd = if (primaryAction) 0 else (12f * density).roundToInt()
      badge.layoutParams = params
    }
    badge.visibility = if (content == null) View.GONE else View.VISIBLE
    badge.bringToFront()
  }

}
