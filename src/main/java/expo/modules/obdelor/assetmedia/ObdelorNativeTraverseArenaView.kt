/*
 * Implements the traverse arena: a horizontally paging RecyclerView of asset pages. Props are set
 * one by one, staged, and then applied together by commitProps, which refreshes the adapter only
 * when the items or dataRevision change and then re-resolves the selected page. Every touch
 * reaches a scale detector, a gesture detector and trackDrag before normal dispatch. A vertical
 * drag, pan or pinch locks the TouchInterceptor, so onInterceptTouchEvent keeps the stream from
 * the pager while canScrollHorizontally stops paging. A finished drag sends onVerticalAction with
 * a token and parks the page until an actionResolution prop with that token arrives; resolveAction
 * then animates the page and sends onActionAnimationComplete.
 */
package expo.modules.obdelor.assetmedia

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.media.StableIdProvider
import app.touch.TouchInterceptor
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A horizontal pager of ArenaMediaView pages. The selected page takes vertical drags (actions
 * that JS resolves later), pinch, pan and double-tap zoom, long presses, and taps on its
 * playback control.
 */
@SuppressLint("ViewConstructor")
class ObdelorNativeTraverseArenaView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext), ArenaMediaView.ArenaMediaListener, AssetPlayerController.PlaybackListener {
  /**
   * A mirror of the JS props; data-class equality lets commitProps detect which groups of values
   * changed.
   */
  private data class ArenaProps(
    val sessionKey: String = "",
    val dataRevision: Int = 0,
    val items: List<ObdelorTraverseArenaItemRecord> = emptyList(),
    val selectedAssetId: String = "",
    val selectionRevision: Int = 0,
    val scrollEnabled: Boolean = true,
    val interactionEnabled: Boolean = true,
    val relationCount: Int = 0,
    val focusMode: Boolean = false,
    val maxMediaWidth: Double = 0.0,
    val maxMediaHeight: Double = 0.0,
    val backgroundColor: String = "#000000",
    val allowNetworkForSelected: Boolean = false,
    val actionResolution: ObdelorTraverseActionResolutionRecord? = null
  )

  /**
   * The one drag awaiting an answer from JS; direction is 1 when the drag ended at or right of
   * where it began, else -1.
   */
  private class PendingAction(
    val token: String,
    val assetKey: String,
    val action: String,
    val direction: Int
  )

  /**
   * Each dispatcher sends its event to JS under the property's name.
   */
  private val onPageSettled by EventDispatcher<Map<String, Any?>>()
  private val onScrollStateChanged by EventDispatcher<Map<String, Any?>>()
  private val onVerticalAction by EventDispatcher<Map<String, Any?>>()
  private val onActionAnimationComplete by EventDispatcher<Map<String, Any?>>()
  private val onZoomStateChanged by EventDispatcher<Map<String, Any?>>()
  private val onLongPress by EventDispatcher<Map<String, Any?>>()
  private val onMediaState by EventDispatcher<Map<String, Any?>>()
  private val onError by EventDispatcher<Map<String, Any?>>()

  /**
   * Setters stage here; commitProps makes the staged values current.
   */
  private var staged = ArenaProps()
  /**
   * A dataRevision of -1 differs from the staged default of 0, so the first commitProps submits
   * the item list, even an empty one, unless JS itself sends -1.
   */
  private var props = ArenaProps(dataRevision = -1)
  private var backgroundColor = Color.BLACK
  /**
   * The adapter position of the selected page, kept at 0 or above even when the list is empty.
   */
  private var activeIndex = 0
  /**
   * The selected page's asset key, used to keep the same asset selected across list updates.
   */
  private var selectedKey: String? = null
  private var pendingAction: PendingAction? = null
  /**
   * Only grows, so repeated drags on the same asset still get different tokens.
   */
  private var actionCount = 0L

  private val density = resources.displayMetrics.density
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private val touchInterceptor = TouchInterceptor()
  private val playerController = AssetPlayerController(context, this)
  private val adapter = AssetMediaAdapter(StableIdProvider(), this)
  /**
   * Paging stops during a vertical drag, a pinch, or while the selected page is zoomed, so those
   * gestures don't also scroll the pager.
   */
  private val layoutManager = object : LinearLayoutManager(context, HORIZONTAL, false) {
    override fun canScrollHorizontally(): Boolean =
      props.scrollEnabled && !dragging && !scaling && selectedPage()?.isZoomed() != true
  }
  private val snapHelper = PagerSnapHelper()
  private val pager = RecyclerView(context)

  private var downX = 0f
  private var downY = 0f
  private var lastX = 0f
  private var lastY = 0f
  private var dragCandidate = false
  private var dragging = false
  private var scaling = false

  private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(event: MotionEvent): Boolean = true

    override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
      val page = selectedPage() ?: return false
      val item = page.getCurrentItem() ?: return false
      // Only a tap inside the page's action area toggles playback; hitTestAction is given screen
      // coordinates.
      return page.hitTestAction(event.rawX, event.rawY) && playerController.togglePlayback(item, page)
    }

    override fun onDoubleTap(event: MotionEvent): Boolean {
      val page = selectedPage() ?: return false
      // The detector reports arena coordinates; subtracting the page's offset inside the arena
      // gives page-local ones.
      if (!page.onDoubleTap(event.x - pageLeft(page), event.y - pageTop(page))) return false
      sendZoomState(page)
      return true
    }

    override fun onLongPress(event: MotionEvent) {
      val page = selectedPage() ?: return
      val item = page.getCurrentItem() ?: return
      // Suppressed while dragging or pinching, and when the press is off the media itself.
      if (dragging || scaling || !page.isPointOnMedia(event.rawX, event.rawY)) return
      // x and y go to JS in dp, not pixels.
      onLongPress(
        mapOf("assetKey" to item.assetKey, "index" to activeIndex, "x" to event.x / density, "y" to event.y / density)
      )
    }
  })

  private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
      // Refused while a vertical drag runs, so one touch stream never both drags and pinches.
      if (dragging || selectedPage() == null) return false
      scaling = true
      touchInterceptor.lock(id, parent)
      return true
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
      val page = selectedPage() ?: return false
      // Multiplies the current scale by this event's factor; e.g. 1.5 times 1.1 asks for 1.65
      // around the focus point.
      val zoomed = page.zoomAt(
        page.getZoomScale() * detector.scaleFactor,
        detector.focusX - pageLeft(page),
        detector.focusY - pageTop(page)
      )
      if (zoomed) sendZoomState(page)
      return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
      // The interceptor lock stays until trackDrag releases it on up or cancel.
      scaling = false
    }
  })

  init {
    if (id == View.NO_ID) {
      // touchInterceptor.lock is passed this id, so a generated id replaces NO_ID.
      id = View.generateViewId()
    }
    setBackgroundColor(Color.BLACK)
    pager.layoutManager = layoutManager
    pager.adapter = adapter
    // With no item animator, list updates show at once instead of animating the pages.
    pager.itemAnimator = null
    snapHelper.attachToRecyclerView(pager)
    pager.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        onScrollStateChanged(mapOf("state" to scrollStateName(newState)))
        // A page settles only when scrolling stops, not while dragging or settling.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) settlePage()
      }
    })
    addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  fun setSessionKey(value: String) {
    staged = staged.copy(sessionKey = value)
  }

  fun setDataRevision(value: Int) {
    staged = staged.copy(dataRevision = value)
  }

  fun setItemRecords(value: List<ObdelorTraverseArenaItemRecord>) {
    staged = staged.copy(items = value)
  }

  fun setSelectedAssetId(value: String) {
    staged = staged.copy(selectedAssetId = value)
  }

  fun setSelectionRevision(value: Int) {
    staged = staged.copy(selectionRevision = value)
  }

  fun setScrollEnabled(value: Boolean) {
    staged = staged.copy(scrollEnabled = value)
  }

  fun setInteractionEnabled(value: Boolean) {
    staged = staged.copy(interactionEnabled = value)
  }

  fun setRelationCount(value: Int) {
    staged = staged.copy(relationCount = value)
  }

  fun setFocusMode(value: Boolean) {
    staged = staged.copy(focusMode = value)
  }

  fun setMaxMediaWidth(value: Double) {
    staged = staged.copy(maxMediaWidth = value)
  }

  fun setMaxMediaHeight(value: Double) {
    staged = staged.copy(maxMediaHeight = value)
  }

  fun setBackgroundColorValue(value: String) {
    staged = staged.copy(backgroundColor = value)
  }

  fun setAllowNetworkForSelected(value: Boolean) {
    staged = staged.copy(allowNetworkForSelected = value)
  }

  internal fun setActionResolutionRecord(value: ObdelorTraverseActionResolutionRecord?) {
    staged = staged.copy(actionResolution = value)
  }

  fun commitProps() {
    val previous = props
    // All staged values take effect together, so items and a selection that arrive in one update
    // are applied in that order.
    props = staged
    // An unreadable colour string leaves the arena black.
    backgroundColor = runCatching { Color.parseColor(props.backgroundColor) }.getOrDefault(Color.BLACK)
    setBackgroundColor(backgroundColor)
    // A bumped selectionRevision counts as a change even for the same id, which brings that asset
    // back after the user paged away.
    val selectionChanged =
      previous.selectedAssetId != props.selectedAssetId || previous.selectionRevision != props.selectionRevision
    if (previous.items != props.items || previous.dataRevision != props.dataRevision) {
      // Selection waits for submitList's commit callback, so indexOfKey searches the new list
      // rather than the old one.
      adapter.submitList(props.items.map(AssetMediaItem::fromRecord)) { applySelection(selectionChanged) }
    } else {
      applySelection(selectionChanged)
    }
    // Only a changed record is resolved; sending the same record again does nothing.
    if (previous.actionResolution != props.actionResolution) {
      resolveAction(props.actionResolution)
    }
  }

  fun destroy() {
    // Drops any pending action without sending onActionAnimationComplete.
    pendingAction = null
    touchInterceptor.release()
    playerController.release()
    adapter.releasePages()
  }

  /**
   * A changed selection shows the selected asset's page; otherwise the current page stays
   * selected, or the nearest one when its item is gone.
   */
  private fun applySelection(selectionChanged: Boolean) {
    // Looks up the JS id on a changed selection and the last selected key otherwise, so a
    // reordered list keeps the same asset.
    var index = adapter.indexOfKey(if (selectionChanged) props.selectedAssetId else selectedKey)
    if (index == RecyclerView.NO_POSITION) {
      // Falls back to the same position clamped to the list's end; e.g. active index 5 with 3
      // items gives 2, and an empty list gives -1.
      index = activeIndex.coerceAtMost(adapter.itemCount - 1)
    }
    activeIndex = index.coerceAtLeast(0)
    selectedKey = adapter.getItemAt(index)?.assetKey
    // For an empty list index stays -1, so nothing is scrolled to, while activeIndex is kept at 0.
    if (index >= 0) {
      pager.scrollToPosition(index)
    }
    // Stops playback that belongs to an asset that is no longer selected.
    playerController.releaseIfAssetChanged(selectedKey)
    applySession()
  }

  private fun settlePage() {
    // With no snapped view there is no page to settle on, and the selection stays as it was.
    val snapped = snapHelper.findSnapView(layoutManager) ?: return
    val index = layoutManager.getPosition(snapped)
    val item = adapter.getItemAt(index) ?: return
    activeIndex = index
    selectedKey = item.assetKey
    playerController.releaseIfAssetChanged(selectedKey)
    applySession()
    onPageSettled(
      mapOf("index" to index, "assetKey" to item.assetKey, "sessionKey" to props.sessionKey, "dataRevision" to props.dataRevision)
    )
  }

  private fun applySession() {
    adapter.updateSession(
      props.sessionKey,
      activeIndex,
      selectedKey,
      props.focusMode,
      mediaBox(props.maxMediaWidth, width),
      mediaBox(props.maxMediaHeight, height),
      backgroundColor
    )
  }

  /**
   * The media box side in pixels: the prop in dp, no larger than the arena, or the whole arena
   * when the prop is not positive.
   */
  private fun mediaBox(dp: Double, available: Int): Int {
    // e.g. 300 dp at density 2 gives 600 px, so a 1080 px arena gets a 600 px box; 0 dp gives
    // 1080, and 0 when neither value is positive.
    val limit = (dp * density).roundToInt()
    return listOf(limit, available).filter { it > 0 }.minOrNull() ?: 0
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Media boxes are derived from the arena's size, so the pages are updated whenever it changes.
    applySession()
  }

  /**
   * Null when the selected page isn't laid out or its view is not an ArenaMediaView.
   */
  private fun selectedPage(): ArenaMediaView? =
    pager.findViewHolderForAdapterPosition(activeIndex)?.itemView as? ArenaMediaView

  private fun pageLeft(page: View): Float = (pager.left + page.left).toFloat()

  private fun pageTop(page: View): Float = (pager.top + page.top).toFloat()

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // The detectors see every event before the children, including events the pager later
    // consumes; with interaction off they see none.
    if (props.interactionEnabled) {
      scaleDetector.onTouchEvent(event)
      gestureDetector.onTouchEvent(event)
      trackDrag(event)
    }
    return super.dispatchTouchEvent(event)
  }

  /**
   * Takes the touch stream from the pager while a drag, pan or pinch holds the lock.
   */
  override fun onInterceptTouchEvent(event: MotionEvent): Boolean =
    touchInterceptor.shouldInterceptTouch(this, event) || super.onInterceptTouchEvent(event)

  /**
   * Consuming the down event while interaction is enabled keeps later moves and the up coming to
   * this view when no child takes them.
   */
  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean = props.interactionEnabled

  private fun trackDrag(event: MotionEvent) {
    val page = selectedPage()
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = event.x
        downY = event.y
        dragging = false
        // A vertical drag can start only on the media of an unzoomed page, and only while no
        // earlier action awaits resolution.
        dragCandidate = page != null && pendingAction == null && !page.isZoomed() &&
          page.isPointOnMedia(event.rawX, event.rawY)
      }
      MotionEvent.ACTION_POINTER_DOWN -> {
        // A second finger ends any drag and springs the page back, leaving the gesture to the
        // pinch.
        dragCandidate = false
        if (dragging) {
          dragging = false
          page?.animateReset(RESET_DURATION_MS) {}
        }
      }
      MotionEvent.ACTION_MOVE -> {
        if (page == null) return
        val deltaX = event.x - downX
        val deltaY = event.y - downY
        if (!scaling && event.pointerCount == 1 && page.isZoomed()) {
          // One finger on a zoomed page pans by the step since the previous event, since lastX and
          // lastY are updated after every event.
          if (page.panBy(event.x - lastX, event.y - lastY)) touchInterceptor.lock(id, parent)
        } else if (!dragging && dragCandidate && abs(deltaY) > touchSlop && abs(deltaY) > abs(deltaX)) {
          dragging = true
          touchInterceptor.lock(id, parent)
        }
        if (dragging) {
          // The transform uses the total offset from the down point, with 240 dp as the full drag
          // distance.
          page.applyDragTransform(deltaX, deltaY, DRAG_DISTANCE_DP * density)
        }
      }
      MotionEvent.ACTION_UP -> {
        if (dragging && page != null) finishDrag(page, event)
        dragging = false
        touchInterceptor.release()
      }
      MotionEvent.ACTION_CANCEL -> {
        if (dragging) page?.animateReset(RESET_DURATION_MS) {}
        dragging = false
        touchInterceptor.release()
      }
    }
    lastX = event.x
    lastY = event.y
  }

  /**
   * A drag past the threshold upward asks to delete, downward to collect; the page stays where the
   * drag left it until an actionResolution answers the token.
   */
  private fun finishDrag(page: ArenaMediaView, event: MotionEvent) {
    val item = page.getCurrentItem()
    val deltaY = event.y - downY
    // Shorter drags spring back; at density 2 the threshold is 192 px of vertical travel.
    if (item == null || abs(deltaY) < ACTION_THRESHOLD_DP * density) {
      page.animateReset(RESET_DURATION_MS) {}
      return
    }
    val action = if (deltaY < 0) "delete" else "collect"
    val direction = if (event.x >= downX) 1 else -1
    // Collect targets one of relationCount slots across the arena, by where the drag ends.
    val relationSlot = if (action == "collect" && props.relationCount > 0 && width > 0) {
      (event.x / width * props.relationCount).toInt().coerceIn(0, props.relationCount - 1)
    } else {
      0
    }
    actionCount += 1
    // e.g. session s1, revision 4, asset a7, delete, slot 0 and the 12th action give
    // s1:4:a7:delete:0:12.
    val token = listOf(props.sessionKey, props.dataRevision, item.assetKey, action, relationSlot, actionCount).joinToString(":")
    // Blocks new drags until it is resolved, since trackDrag needs pendingAction to be null.
    pendingAction = PendingAction(token, item.assetKey, action, direction)
    onVerticalAction(
      mapOf(
        "token" to token,
        "sessionKey" to props.sessionKey,
        "dataRevision" to props.dataRevision,
        "assetKey" to item.assetKey,
        "action" to action,
        "relationSlot" to relationSlot
      )
    )
  }

  private fun resolveAction(record: ObdelorTraverseActionResolutionRecord?) {
    // Returns without effect when the record doesn't convert or its token isn't the pending one,
    // so stale answers are ignored.
    val resolution = ObdelorTraverseActionResolution.fromRecord(record) ?: return
    val pending = pendingAction?.takeIf { it.token == resolution.token } ?: return
    pendingAction = null
    val complete = {
      onActionAnimationComplete(
        mapOf(
          "token" to pending.token,
          "assetKey" to pending.assetKey,
          "action" to pending.action,
          "outcome" to resolution.outcome,
          "nextAssetId" to resolution.nextAssetId
        )
      )
    }
    // Searched among the attached children by asset key, since the user may have paged away from
    // activeIndex meanwhile.
    val page = (0 until pager.childCount)
      .mapNotNull { pager.getChildAt(it) as? ArenaMediaView }
      .firstOrNull { it.getCurrentItem()?.assetKey == pending.assetKey }
    when {
      // With no such page on screen, JS is still told the action completed, without any animation.
      page == null -> complete()
      // Only commit swipes the page away over the arena's height; any other outcome springs it
      // back.
      resolution.outcome == "commit" -> page.animateSwipe(pending.action, pending.direction, height, SWIPE_DURATION_MS, complete)
      else -> page.animateReset(RESET_DURATION_MS, complete)
    }
  }

  private fun sendZoomState(page: ArenaMediaView) {
    val item = page.getCurrentItem() ?: return
    onZoomStateChanged(mapOf("assetKey" to item.assetKey, "zoomed" to page.isZoomed(), "scale" to page.getZoomScale()))
  }

  override fun onMediaDisplayed(item: AssetMediaItem, width: Int, height: Int, fromCache: Boolean) {
    onMediaState(
      mapOf("assetKey" to item.assetKey, "state" to "displayed", "width" to width, "height" to height, "fromCache" to fromCache)
    )
  }

  override fun onMediaError(item: AssetMediaItem, code: String, message: String, retryable: Boolean) {
    onError(mapOf("assetKey" to item.assetKey, "code" to code, "message" to message, "retryable" to retryable))
  }

  override fun onZoomReset(item: AssetMediaItem) {
    onZoomStateChanged(mapOf("assetKey" to item.assetKey, "zoomed" to false, "scale" to 1f))
  }

  override fun onPlaybackState(item: AssetMediaItem, state: String, isPlaying: Boolean) {
    onMediaState(mapOf("assetKey" to item.assetKey, "state" to state, "isPlaying" to isPlaying))
  }

  override fun onPlaybackError(item: AssetMediaItem, code: String, message: String) {
    onError(mapOf("assetKey" to item.assetKey, "code" to code, "message" to message))
  }

  private fun scrollStateName(state: Int): String =
    when (state) {
      // Any other state, idle included, is reported as idle.
      RecyclerView.SCROLL_STATE_DRAGGING -> "dragging"
      RecyclerView.SCROLL_STATE_SETTLING -> "settling"
      else -> "idle"
    }

  companion object {
    /**
     * The dp values are multiplied by density before use.
     */
    private const val ACTION_THRESHOLD_DP = 96f
    private const val DRAG_DISTANCE_DP = 240f
    private const val SWIPE_DURATION_MS = 220L
    private const val RESET_DURATION_MS = 180L
  }
}
