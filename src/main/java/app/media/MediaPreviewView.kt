/*
 * Shows a Glide-decoded bitmap for a MediaRequest inside a touch-transparent FrameLayout, using
 * two stacked ImageViews so the current picture stays visible while the next one loads into the
 * hidden view. bind normalizes the request and, if it changed, reloadMedia resolves candidate URIs
 * and loadUriAt tries them in order, moving to the next URI after each failure. Each reload or
 * clear bumps a generation counter, and every callback checks isCurrent so results from outdated
 * loads are dropped. Loading only starts while the container is attached and has a nonzero size,
 * so attach and size changes start loads again and detach clears them. Results go out through
 * onDisplay and onError.
 */
package app.media

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt
import media.DisplayedMedia
import media.MediaError
import media.MediaRequest
import media.MediaUris

class MediaPreviewView(
  private val context: Context,
  private val onDisplay: (DisplayedMedia) -> Unit,
  private val onError: (MediaError) -> Unit,
) {
  private var request: MediaRequest? = null
  private var requestManager: RequestManager? = null
  /**
   * Incremented by every clearCurrentMedia call. A load keeps the value it started with, and its
   * callbacks are ignored once this has moved on.
   */
  private var generation = 0L
  /**
   * True only between attach and detach of the container. reloadMedia starts nothing while it is
   * false.
   */
  private var started = false
  /**
   * Once set, it is never reset. bind, unbind and release then return at once, and isCurrent
   * rejects every callback.
   */
  private var released = false

  private val container = PassThroughLayout(context).apply {
    layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
    )
    isClickable = false
    isFocusable = false
    isFocusableInTouchMode = false
  }
  private val primaryImage = createImageView()
  private val secondaryImage = createImageView()
  /**
   * displayedImage holds the bitmap on screen, pendingImage is the view a load is filling, and
   * each is null when there is none.
   */
  private var displayedImage: ImageView? = null
  private var pendingImage: ImageView? = null

  init {
    container.addView(primaryImage)
    // Added last, secondaryImage draws above primaryImage. Both stay invisible until a load into
    // them succeeds.
    container.addView(secondaryImage)
  }

  val containerView: FrameLayout
    get() = container

  fun bind(nextRequest: MediaRequest) {
    if (released) {
      return
    }

    // Unknown or differently cased values map to defaults, for example "COVER" to "cover" and
    // "fill" to "contain". This lets the equality check below treat such requests as the same and
    // skip a reload.
    val normalized = nextRequest.copy(
      mediaType = mediaTypeOf(nextRequest.mediaType),
      scale = scaleOf(nextRequest.scale),
      quality = qualityOf(nextRequest.quality),
      stage = stageOf(nextRequest.stage),
    )
    if (normalized == request) {
      return
    }

    val previousRequest = request
    request = normalized
    // On the first request, or when isEquivalentTo does not hold, everything is cleared. Otherwise
    // only the pending load is dropped, and the old image stays up until the new bitmap replaces
    // it.
    reloadMedia(clearCurrent = previousRequest == null || !previousRequest.isEquivalentTo(normalized))
  }

  fun unbind() {
    if (released) {
      return
    }
    request = null
    // Unlike release, this leaves the view usable, so a later bind loads again.
    clearCurrentMedia(fully = true)
  }

  fun release() {
    if (released) {
      return
    }
    released = true
    request = null
    clearCurrentMedia(fully = true)
  }

  private inner class PassThroughLayout(context: Context) : FrameLayout(context) {
    /**
     * Returning false from both handlers means the container never takes touches, so they stay
     * with its children or return to the parent.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean = false

    override fun onTouchEvent(event: MotionEvent): Boolean = false

    override fun onAttachedToWindow() {
      super.onAttachedToWindow()
      // Set before reloading because reloadMedia does nothing while started is false.
      started = true
      if (!released && request != null) {
        reloadMedia(clearCurrent = false)
      }
    }

    override fun onDetachedFromWindow() {
      started = false
      // Bumps generation so in-flight loads are discarded. request is kept, so a later attach
      // reloads it.
      clearCurrentMedia(fully = true)
      super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
      super.onSizeChanged(w, h, oldw, oldh)
      // On the first layout, the change from 0x0 to a real size starts the load that attach could
      // not start. Unchanged or empty sizes are ignored.
      if (released || !started || w <= 0 || h <= 0 || (w == oldw && h == oldh)) {
        return
      }
      if (request != null) {
        reloadMedia(clearCurrent = false)
      }
    }
  }

  private fun createImageView(): ImageView = ImageView(context).apply {
    layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT,
    )
    scaleType = ImageView.ScaleType.FIT_CENTER
    visibility = View.INVISIBLE
    isClickable = false
    isFocusable = false
    isFocusableInTouchMode = false
  }

  private fun reloadMedia(clearCurrent: Boolean) {
    // Clearing first bumps generation even when the checks below return early, so older callbacks
    // are invalidated anyway.
    clearCurrentMedia(fully = clearCurrent)
    val activeRequest = request ?: return
    if (!started || released || container.width <= 0 || container.height <= 0) {
      return
    }
    // Blank ids end the load silently, with no error reported.
    if (activeRequest.platformAssetId.isBlank() || activeRequest.assetKey.isBlank()) {
      return
    }

    val uris = MediaUris.resolve(activeRequest.platformAssetId, activeRequest.mediaType)
    if (uris.isEmpty()) {
      // Reported with the already-bumped generation, so isCurrent accepts it.
      postError(
        request = activeRequest,
        generation = generation,
        code = "invalid_asset_id",
        message = "Invalid platform asset id",
      )
      return
    }
    val requestGeneration = generation
    val targetSize = computeTargetSize(activeRequest, container.width, container.height)
    // The view not on screen is the target. On the first load displayedImage is null, so
    // primaryImage is used.
    val target = if (displayedImage === primaryImage) secondaryImage else primaryImage
    pendingImage = target
    target.scaleType = when (activeRequest.scale) {
      "cover" -> ImageView.ScaleType.CENTER_CROP
      else -> ImageView.ScaleType.FIT_CENTER
    }
    loadUriAt(
      request = activeRequest,
      uris = uris,
      index = 0,
      generation = requestGeneration,
      targetWidth = targetSize.first,
      targetHeight = targetSize.second,
      originException = null,
      imageView = target,
    )
  }

  private fun loadUriAt(
    request: MediaRequest,
    uris: List<Uri>,
    index: Int,
    generation: Long,
    targetWidth: Int,
    targetHeight: Int,
    originException: GlideException?,
    imageView: ImageView,
  ) {
    // Needed because later attempts run from container.post, when the request or generation may
    // have changed.
    if (!isCurrent(request, generation)) {
      return
    }
    // Past the last URI, load_failed is reported with the exception carried from earlier attempts.
    val uri = uris.getOrNull(index)
    if (uri == null) {
      postError(
        request = request,
        generation = generation,
        code = "load_failed",
        message = buildGlideErrorMessage(originException),
      )
      return
    }

    // Created once, tied to the container, and reused for clearing in clearCurrentMedia.
    val glide = requestManager ?: Glide.with(container).also {
      requestManager = it
    }
    val baseOptions = RequestOptions()
      .override(targetWidth, targetHeight)
      .signature(ObjectKey(request.transformSpec))
      .priority(priorityOf(request.priority))
      .sizeMultiplier(sizeMultiplierOf(request.quality))
      .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
      .dontAnimate()
    val options = if (request.scale == "cover") baseOptions.centerCrop() else baseOptions.fitCenter()

    glide
      .asBitmap()
      .load(uri)
      .apply(options)
      .listener(object : RequestListener<Bitmap> {
        override fun onResourceReady(
          resource: Bitmap,
          model: Any,
          target: Target<Bitmap>,
          dataSource: DataSource,
          isFirstResource: Boolean,
        ): Boolean {
          // Returning true tells Glide the listener handled the result, so Glide does not set it
          // on the target. The bitmap is set by hand below.
          if (!isCurrent(request, generation)) {
            return true
          }

          val previous = displayedImage
          imageView.setImageBitmap(resource)
          imageView.visibility = View.VISIBLE
          displayedImage = imageView
          pendingImage = null

          // The old view is hidden and cleared only after the new one is visible, which avoids a
          // blank frame between images.
          if (previous !== imageView) {
            previous?.let {
              it.visibility = View.INVISIBLE
              glide.clear(it)
              it.setImageDrawable(null)
            }
          }

          onDisplay(
            DisplayedMedia(
              request = request,
              width = resource.width,
              height = resource.height,
              fromMemoryCache = dataSource == DataSource.MEMORY_CACHE,
            ),
          )
          return true
        }

        override fun onLoadFailed(
          exception: GlideException?,
          model: Any?,
          target: Target<Bitmap>,
          isFirstResource: Boolean,
        ): Boolean {
          if (!isCurrent(request, generation)) {
            return true
          }
          val nextIndex = index + 1
          if (nextIndex < uris.size) {
            // Keeps the most recent non-null exception. If URI 0 fails with A and URI 1 fails with
            // null, A is the one passed on.
            val nextOriginException = exception ?: originException
            // Posting moves the next attempt out of Glide's callback onto the next turn of the
            // view's message queue.
            container.post {
              loadUriAt(
                request = request,
                uris = uris,
                index = nextIndex,
                generation = generation,
                targetWidth = targetWidth,
                targetHeight = targetHeight,
                originException = nextOriginException,
                imageView = imageView,
              )
            }
          } else {
            postError(
              request = request,
              generation = generation,
              code = "load_failed",
              message = buildGlideErrorMessage(exception ?: originException),
            )
          }
          return true
        }
      })
      .into(imageView)
  }

  private fun buildGlideErrorMessage(exception: GlideException?): String {
    val cleaned = exception?.message
      ?.removeSuffix("\n call GlideException#logRootCauses(String) for more detail")
      ?.trim()
    // Glide's standard suffix is removed, the text is trimmed and cut to 500 characters, and null
    // or empty text falls back to the default.
    return cleaned?.take(500)?.takeIf { it.isNotEmpty() } ?: "Unable to load media"
  }

  private fun clearCurrentMedia(fully: Boolean) {
    // Incremented even for a partial clear, so any load already in progress is made stale.
    generation += 1L

    val manager = requestManager
    if (fully) {
      manager?.clear(primaryImage)
      manager?.clear(secondaryImage)
      primaryImage.setImageDrawable(null)
      secondaryImage.setImageDrawable(null)
      primaryImage.visibility = View.INVISIBLE
      secondaryImage.visibility = View.INVISIBLE
      displayedImage = null
      pendingImage = null
    } else {
      // Partial clear drops only the view being loaded and leaves the displayed image on screen.
      pendingImage?.let {
        manager?.clear(it)
        it.setImageDrawable(null)
        it.visibility = View.INVISIBLE
      }
      pendingImage = null
    }
  }

  /**
   * All four must hold: not released, attached, the same generation and an equal request.
   */
  private fun isCurrent(request: MediaRequest, generation: Long): Boolean =
    !released && started && this.generation == generation && this.request == request

  private fun postError(
    request: MediaRequest,
    generation: Long,
    code: String,
    message: String,
  ) {
    if (!isCurrent(request, generation)) {
      return
    }
    // fallback is true only for load_failed, not for invalid_asset_id.
    onError(
      MediaError(
        request = request,
        code = code,
        message = message,
        fallback = code == "load_failed",
      ),
    )
  }

  private fun computeTargetSize(request: MediaRequest, viewWidth: Int, viewHeight: Int): Pair<Int, Int> {
    // Coercing to at least 1 prevents division by zero below.
    val displayWidth = viewWidth.coerceAtLeast(1)
    val displayHeight = viewHeight.coerceAtLeast(1)
    if (request.stage != "preview") {
      return displayWidth to displayHeight
    }
    // Example: a 1080x1920 preview gives scale 768/1920 = 0.4, so the target is 432x768. A 600x400
    // preview gives 1.28, which keeps the view size.
    val scale = (PREVIEW_MAX_DIMENSION_PIXELS.toFloat() / max(displayWidth, displayHeight).toFloat())
    if (scale >= 1f) {
      return displayWidth to displayHeight
    }
    return max(1, (displayWidth * scale).roundToInt()) to max(1, (displayHeight * scale).roundToInt())
  }

  companion object {
    private const val PREVIEW_MAX_DIMENSION_PIXELS = 768

    private fun scaleOf(raw: String): String =
      when (raw.lowercase(Locale.US)) {
        "cover" -> "cover"
        else -> "contain"
      }

    private fun mediaTypeOf(raw: String): String =
      when (raw.lowercase(Locale.US)) {
        "video" -> "video"
        "live_photo" -> "live_photo"
        else -> "photo"
      }

    private fun qualityOf(raw: String): String =
      when (raw.lowercase(Locale.US)) {
        "high" -> "high"
        "low" -> "low"
        else -> "normal"
      }

    /**
     * Priority is not normalized in bind. It is mapped here without regard to case, and unknown
     * values become NORMAL.
     */
    private fun priorityOf(raw: String): Priority =
      when (raw.lowercase(Locale.US)) {
        "immediate" -> Priority.IMMEDIATE
        "high" -> Priority.HIGH
        "low" -> Priority.LOW
        else -> Priority.NORMAL
      }

    // Low quality decodes at half the target size.
    private fun sizeMultiplierOf(quality: String): Float = if (quality == "low") 0.5f else 1f

    /**
     * Anything but "preview" becomes "display", which loads at the full view size in
     * computeTargetSize.
     */
    private fun stageOf(raw: String): String =
      when (raw.lowercase(Locale.US)) {
        "preview" -> "preview"
        else -> "display"
      }
  }
}
