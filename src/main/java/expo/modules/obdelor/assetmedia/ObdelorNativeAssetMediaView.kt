/*
 * Wraps a MediaPreviewView in an Expo view and relays its display and error payloads as the
 * onDisplay and onError events. The preview's container fills this view. The prop fields are read
 * only when commitProps builds a MediaRequest and binds it. destroy releases the controller.
 */
package expo.modules.obdelor.assetmedia

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import app.media.MediaPreviewView
import media.MediaRequest

@SuppressLint("ViewConstructor")
class ObdelorNativeAssetMediaView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  /**
   * Setting these fields only stores the values; nothing reaches the preview until commitProps
   * reads them, so several props can change before a single bind.
   */
  internal var allowNetwork = false
  internal var assetKey = ""
  internal var requestKey = ""
  internal var sourceRevision = ""
  internal var platformAssetId = ""
  internal var kind = "photo"
  internal var contentFit = "contain"
  internal var priority = "normal"
  internal var variant = "display"

  private val mediaController: MediaPreviewView
  internal val onDisplay by EventDispatcher<Map<String, Any?>>()
  internal val onError by EventDispatcher<Map<String, Any?>>()

  init {
    mediaController = MediaPreviewView(
      context = context,
      onDisplay = { payload -> onDisplay(payload.payload) },
      onError = { payload -> onError(payload.payload) }
    )
    isClickable = false
    isFocusable = false
    isFocusableInTouchMode = false
    addView(
      mediaController.containerView,
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    )
  }

  /**
   * Prop names map onto request names: kind becomes mediaType, contentFit becomes scale, and
   * variant becomes stage.
   */
  internal fun commitProps() {
    mediaController.bind(
      MediaRequest(
        assetKey = assetKey,
        requestKey = requestKey,
        sourceRevision = sourceRevision,
        platformAssetId = platformAssetId,
        mediaType = kind,
        scale = contentFit,
        priority = priority,
        stage = variant,
        allowNetwork = allowNetwork
      )
    )
  }

  internal fun destroy() {
    mediaController.release()
  }

  /**
   * Both touch handlers return false, so this view takes no gestures and they pass to the views
   * behind it.
   */
  override fun onInterceptTouchEvent(event: MotionEvent): Boolean = false

  override fun onTouchEvent(event: MotionEvent): Boolean = false
}
