/*
 * Shows asset media items as full-size ArenaMediaView pages in a RecyclerView and keeps every page
 * in step with one shared session state. updateSession stores that state and schedules a
 * notification guarded by a token: a full-range rebind when any presentation field changes, or a
 * rebind of just the old and new selected rows when only the selection moves. Binding, including
 * payload binds, goes through bindPage, which hands the stored state to each page. Created views
 * are tracked weakly so releasePages can release them and cancel any scheduled notification.
 */
package expo.modules.obdelor.assetmedia

import android.graphics.Color
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.media.StableIdProvider
import java.util.Collections
import java.util.WeakHashMap

class AssetMediaAdapter(
  private val stableIds: StableIdProvider,
  private val callbacks: ArenaMediaView.ArenaMediaListener,
) : ListAdapter<AssetMediaItem, AssetMediaAdapter.PageViewHolder>(diffCallback) {
  init {
    // Stable ids depend on getItemId, which asks StableIdProvider for an id derived from each
    // item's assetKey.
    setHasStableIds(true)
  }

  companion object {
    private val diffCallback =
      object : DiffUtil.ItemCallback<AssetMediaItem>() {
        // Identity is the assetKey, so a reordered list moves pages, while a changed item with the
        // same key is rebound in place.
        override fun areItemsTheSame(oldItem: AssetMediaItem, newItem: AssetMediaItem): Boolean =
          oldItem.assetKey == newItem.assetKey

        override fun areContentsTheSame(oldItem: AssetMediaItem, newItem: AssetMediaItem): Boolean =
          oldItem == newItem
      }

    private const val PAYLOAD_SELECTION = "selection"
  }

  private var activeIndex: Int = 0
  private var selectedKey: String? = null
  private var highlightEnabled: Boolean = false
  private var recyclerView: RecyclerView? = null
  private var sessionToken: Long = 0L

  /**
   * Weak keys let collected views drop out without explicit removal; only views created by
   * onCreateViewHolder are added.
   */
  private val boundPages = Collections.newSetFromMap(WeakHashMap<ArenaMediaView, Boolean>())

  private var sessionKey: String = ""
  private var columnCount: Int = 1
  private var rowCount: Int = 1
  private var backgroundColor: Int = Color.BLACK

  fun getItemAt(index: Int): AssetMediaItem? = currentList.getOrNull(index)

  override fun getItemId(position: Int): Long {
    val item = getItem(position)
    return stableIds.stableIdFor(item.assetKey)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
    val view =
      ArenaMediaView(parent.context, callbacks).apply {
        layoutParams =
          ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
          )
      }
    boundPages.add(view)
    return PageViewHolder(view)
  }

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    this.recyclerView = recyclerView
    super.onAttachedToRecyclerView(recyclerView)
  }

  override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
    if (this.recyclerView === recyclerView) {
      this.recyclerView = null
    }
    super.onDetachedFromRecyclerView(recyclerView)
  }

  override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
    bindPage(holder.page, getItem(position))
  }

  override fun onBindViewHolder(holder: PageViewHolder, position: Int, payloads: MutableList<Any>) {
    // Any non-empty payload, "selection" or "presentation", leads to the same full bindPage; an
    // empty list defers to the default path, which calls the two-argument overload.
    if (payloads.isEmpty()) {
      super.onBindViewHolder(holder, position, payloads)
      return
    }

    bindPage(holder.page, getItem(position))
  }

  override fun onViewRecycled(holder: PageViewHolder) {
    holder.page.unbind()
    super.onViewRecycled(holder)
  }

  fun indexOfKey(key: String?): Int {
    // A null or blank key never matches; otherwise the first item with that key wins.
    if (key.isNullOrBlank()) return RecyclerView.NO_POSITION
    currentList.forEachIndexed { index, item ->
      if (item.assetKey == key) {
        return index
      }
    }
    return RecyclerView.NO_POSITION
  }

  private var onPresented: (() -> Unit)? = null
  private var presentationPending: Boolean = false

  fun setOnPresented(handler: (() -> Unit)?) {
    onPresented = handler
  }

  /**
   * Bind the full session state in a single call.
   *
   * Page notifications are posted to the attached RecyclerView, or run at once when none is
   * attached. A newer call or [releasePages] cancels a pending notification.
   */
  fun updateSession(
    nextSessionKey: String,
    activeIndex: Int,
    selectedKey: String?,
    highlightEnabled: Boolean,
    columnCount: Int,
    rowCount: Int,
    backgroundColor: Int,
  ) {
    val prevSelectedKey = this.selectedKey
    // The selected key is left out on purpose, so a change in selection alone is handled by the
    // cheaper per-row path below.
    val sessionChanged =
      this.sessionKey != nextSessionKey ||
        this.activeIndex != activeIndex ||
        this.highlightEnabled != highlightEnabled ||
        this.columnCount != columnCount ||
        this.rowCount != rowCount ||
        this.backgroundColor != backgroundColor

    this.sessionKey = nextSessionKey
    this.activeIndex = activeIndex
    this.selectedKey = selectedKey
    this.highlightEnabled = highlightEnabled
    // Non-positive counts are raised to 1, e.g. 0 columns becomes 1.
    this.columnCount = columnCount.coerceAtLeast(1)
    this.rowCount = rowCount.coerceAtLeast(1)
    this.backgroundColor = backgroundColor

    // With no items the state is still saved and bound later as rows appear, but nothing is
    // scheduled.
    if (itemCount == 0) return

    if (sessionChanged) {
      presentationPending = true
    } else if (prevSelectedKey == this.selectedKey && !presentationPending) {
      return
    }

    // Each scheduled update captures the current token, so only the latest call's update runs;
    // releasePages also bumps it.
    sessionToken += 1
    val token = sessionToken
    val update = Runnable {
      if (token != sessionToken) return@Runnable
      if (itemCount == 0) return@Runnable

      val hadPendingPresentation = presentationPending
      presentationPending = false

      if (hadPendingPresentation) {
        notifyItemRangeChanged(0, itemCount, "presentation")
        onPresented?.invoke()
      } else if (prevSelectedKey != this.selectedKey) {
        // If the selection moves from a key at index 2 to one at index 5, rows 2 and 5 are
        // rebound; keys not found in the list are skipped.
        listOf(indexOfKey(prevSelectedKey), indexOfKey(this.selectedKey))
          .filter { it != RecyclerView.NO_POSITION }
          .forEach { notifyItemChanged(it, PAYLOAD_SELECTION) }
      }
    }

    val recyclerView = recyclerView
    // With no attached RecyclerView, nothing can post the update, so it runs synchronously.
    if (recyclerView == null) {
      update.run()
    } else {
      recyclerView.post(update)
    }
  }

  fun releasePages() {
    sessionToken += 1
    // The copy is released and the set is then cleared, so a later call will not release these
    // pages again.
    val snapshot = boundPages.toList()
    snapshot.forEach { it.release() }
    boundPages.clear()
  }

  fun bindPage(page: ArenaMediaView, item: AssetMediaItem) {
    val isSelected = item.assetKey == selectedKey
    val shouldHighlight = highlightEnabled && isSelected
    // Pages are always made transparent; the stored backgroundColor is only compared in
    // updateSession to detect changes.
    page.setArenaBackgroundColor(Color.TRANSPARENT)
    page.bindItem(
      item,
      isSelected,
      shouldHighlight,
      sessionKey,
      activeIndex,
      columnCount,
      rowCount,
    )
  }

  class PageViewHolder(val page: ArenaMediaView) : RecyclerView.ViewHolder(page)
}
