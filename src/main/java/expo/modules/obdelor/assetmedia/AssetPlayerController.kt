/*
 * Plays one video or live-photo asset at a time into a single reused PlayerView, attaches that
 * view to a page and reports state and errors through PlaybackListener. startPlayback resolves a
 * URI, tears down any previous ExoPlayer, bumps a generation counter and builds a new player whose
 * listener ignores events unless both its generation and its instance still match. togglePlayback
 * restarts, pauses or resumes the current player, or starts fresh when the item or page differs.
 * Fullscreen moves the player's output into a dialog-hosted PlayerView, and restoreInline moves it
 * back when the dialog is dismissed. After release(), togglePlayback, startPlayback and pause
 * return early.
 */
package expo.modules.obdelor.assetmedia

import android.app.Activity
import android.app.Dialog
import android.content.ContentUris
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.WindowManager

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.facebook.react.bridge.ReactContext

import java.io.File

import app.media.AssetMediaLayouts

import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class AssetPlayerController(
  private val context: Context,
  private val callbacks: PlaybackListener,
) {
  interface PlaybackListener {
    fun onPlaybackState(
      item: AssetMediaItem,
      state: String,
      isPlaying: Boolean,
    )

    fun onPlaybackError(
      item: AssetMediaItem,
      code: String,
      message: String,
    )
  }

  private val appContext = context.applicationContext
  private val playerView = inflatePlayerView(context)
  private var player: ExoPlayer? = null
  private var itemState: AssetMediaItem? = null
  private var page: ArenaMediaView? = null
  /**
   * Increased by every start and every release, so listeners that captured an older value drop
   * late events from a torn-down player.
   */
  private var generation = 0L
  private var released = false
  private var fullscreenDialog: Dialog? = null
  private var fullscreenView: PlayerView? = null
  /**
   * Read once by restoreInline to decide whether playback moves back to the inline view, then
   * reset to true.
   */
  private var returnToInline = true

  private fun createPlayer(expectedGeneration: Long): ExoPlayer {
    // The listener must compare events against its own player, which exists only after build(); it
    // is assigned before createPlayer returns, so before startPlayback prepares it.
    lateinit var ownedPlayer: ExoPlayer
    val newPlayer =
      ExoPlayer.Builder(appContext)
        .build()
        .also { exoPlayer ->
          exoPlayer.setAudioAttributes(AudioAttributes.DEFAULT, true)
          exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF)
          exoPlayer.addListener(
            object : Player.Listener {
              override fun onPlaybackStateChanged(playbackState: Int) {
                if (!isActive(expectedGeneration, ownedPlayer)) return
                val item = itemState ?: return
                when (playbackState) {
                  Player.STATE_BUFFERING -> callbacks.onPlaybackState(item, "loading", ownedPlayer.isPlaying)
                  Player.STATE_READY -> callbacks.onPlaybackState(item, "ready", ownedPlayer.isPlaying)
                  Player.STATE_ENDED -> {
                    callbacks.onPlaybackState(item, "ended", false)
                    // A live photo ends by tearing down its player and detaching the page. A plain
                    // video stays loaded and paused in STATE_ENDED, which lets togglePlayback seek
                    // back to 0.
                    if (item.isLivePhoto) {
                      releasePlayer(detachPage = true)
                    } else {
                      ownedPlayer.playWhenReady = false
                      page?.setPlaying(false)
                    }
                  }
                }
              }

              override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (!isActive(expectedGeneration, ownedPlayer)) return
                val item = itemState ?: return
                page?.setPlaying(isPlaying)
                callbacks.onPlaybackState(
                  item,
                  if (isPlaying) "playing" else "paused",
                  isPlaying,
                )
              }

              override fun onRenderedFirstFrame() {
                if (!isActive(expectedGeneration, ownedPlayer)) return
                page?.refreshPlayerState(playerView)
              }

              override fun onPlayerError(error: PlaybackException) {
                if (!isActive(expectedGeneration, ownedPlayer)) return
                val item = itemState ?: return
                callbacks.onPlaybackError(
                  item,
                  "playback_failed",
                  error.message?.take(500) ?: "Unable to play media",
                )
                releasePlayer(detachPage = true)
              }
            },
          )
        }
    ownedPlayer = newPlayer
    return newPlayer
  }

  /**
   * Used for both the inline view and the fullscreen view. The controller appears only on demand
   * and hides after 3 seconds.
   */
  private fun inflatePlayerView(context: Context): PlayerView =
    (LayoutInflater.from(context).inflate(AssetMediaLayouts.playerView, null, false) as PlayerView)
      .apply {
        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        useArtwork = false
        setKeepContentOnPlayerReset(false)
        setShutterBackgroundColor(Color.BLACK)
        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        controllerAutoShow = false
        controllerHideOnTouch = true
        controllerShowTimeoutMs = 3_000
        setShowPreviousButton(false)
        setShowNextButton(false)
        setShowRewindButton(false)
        setShowFastForwardButton(false)
        setFullscreenButtonClickListener { isFullscreen ->
          if (isFullscreen) {
            enterFullscreen()
          } else {
            dismissFullscreen(returnToInline = true)
          }
        }
      }

  private fun enterFullscreen() {
    if (released || fullscreenDialog != null) return
    val item = itemState ?: return
    val currentPage = page ?: return
    val currentPlayer = player ?: return
    // Fullscreen is allowed only for plain videos on pages that use the controller. Otherwise the
    // button's toggled state is reverted.
    if (!item.isVideo || !currentPage.shouldUseController()) {
      playerView.setFullscreenButtonState(false)
      return
    }
    // The dialog needs a live Activity, so the context chain is searched for one.
    val activity = findActivity(context)?.takeIf { !it.isFinishing && !it.isDestroyed }
    if (activity == null) {
      playerView.setFullscreenButtonState(false)
      return
    }

    val chrome = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    val fullscreenPlayerView = inflatePlayerView(activity)
    fullscreenPlayerView.alpha = 1f
    chrome.requestWindowFeature(Window.FEATURE_NO_TITLE)
    returnToInline = true
    // Both user dismissal and dismissFullscreen go through this listener.
    chrome.setOnDismissListener { restoreInline(chrome) }
    chrome.setContentView(fullscreenPlayerView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    // The fields are set before show() so that restoreInline's identity check matches even when
    // showing fails.
    fullscreenDialog = chrome
    fullscreenView = fullscreenPlayerView
    fullscreenPlayerView.setFullscreenButtonState(true)
    val dialogResult = runCatching {
      chrome.show()
      chrome.window?.run {
        setBackgroundDrawable(ColorDrawable(Color.BLACK))
        setLayout(MATCH_PARENT, MATCH_PARENT)
        addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        decorView.systemUiVisibility =
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      }
    }
    if (dialogResult.isFailure) {
      restoreInline(chrome)
      return
    }
    // Moves the player's output from the inline view to the fullscreen one without recreating the
    // player.
    PlayerView.switchTargetView(currentPlayer, playerView, fullscreenPlayerView)
    fullscreenPlayerView.post {
      // A dialog dismissed or replaced before this post runs is left untouched.
      if (fullscreenDialog !== chrome || fullscreenView !== fullscreenPlayerView) return@post
      fullscreenPlayerView.requestLayout()
      fullscreenPlayerView.setFullscreenButtonState(true)
      fullscreenPlayerView.showController()
    }
  }

  private fun dismissFullscreen(returnToInline: Boolean) {
    val chrome = fullscreenDialog ?: return
    // Stored on the field because the dismiss listener reads it later.
    this.returnToInline = returnToInline
    // A successful dismiss restores through the dismiss listener.
    chrome
      .runCatching { dismiss() }
      .onFailure { restoreInline(chrome) }
  }

  private fun restoreInline(chrome: Dialog) {
    // The identity check makes repeated calls harmless; for example, the failure path and then the
    // dismiss listener can both arrive here, and the second call returns.
    if (fullscreenDialog !== chrome) return
    val fullscreenPlayerView = fullscreenView
    fullscreenDialog = null
    fullscreenView = null
    val shouldReturnToInline = returnToInline
    returnToInline = true
    val currentPlayer = player
    val currentPage = page
    // When playback will not return inline, only the fullscreen view is unbound and the button
    // state is reset.
    if (!shouldReturnToInline || released || currentPlayer == null || currentPage == null || fullscreenPlayerView == null) {
      fullscreenPlayerView?.player = null
      playerView.setFullscreenButtonState(false)
      return
    }

    PlayerView.switchTargetView(currentPlayer, fullscreenPlayerView, playerView)
    playerView.setFullscreenButtonState(false)
    currentPage.attachPlayer(playerView, surfaceVisible = true)
    playerView.post { playerView.showController() }
  }

  /**
   * An event counts only if the controller is live, the generation is unchanged and this is still
   * the current player.
   */
  private fun isActive(
    expectedGeneration: Long,
    candidate: ExoPlayer,
  ): Boolean = !released && generation == expectedGeneration && player === candidate

  /**
   * Tries three sources in order. First the paired URI: a file URI is accepted only if the file
   * exists, and other schemes are accepted as they are. Next, platformAssetId if it is a content
   * or file URI. Last, a numeric id appended to a MediaStore collection, so id "42" for a video
   * gives the Video collection URI plus "/42". A live photo without a usable paired URI uses the
   * Images collection.
   */
  private fun resolveUri(item: AssetMediaItem): Uri? {
    item.pairedVideoUri?.let { path ->
      runCatching { Uri.parse(path) }.getOrNull()?.let { candidate ->
        if (candidate.scheme != "file" || runCatching { File(candidate.path.orEmpty()).isFile }.getOrDefault(false)) {
          return candidate
        }
      }
    }

    runCatching { Uri.parse(item.platformAssetId) }.getOrNull()?.let { candidate ->
      if (candidate.scheme == "content" || candidate.scheme == "file") return candidate
    }

    val identifier = item.platformAssetId.toLongOrNull() ?: return null
    return if (item.isVideo) {
      ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, identifier)
    } else {
      ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, identifier)
    }
  }

  private fun findActivity(context: Context?): Activity? {
    var current = context
    val visited = HashSet<Context>()
    // The visited set stops the walk if a baseContext chain loops back on itself.
    while (current != null && visited.add(current)) {
      when (current) {
        is Activity -> return current
        is ReactContext -> current.currentActivity?.let { return it }
      }
      current = (current as? ContextWrapper)?.baseContext
    }
    return null
  }

  fun togglePlayback(item: AssetMediaItem, page: ArenaMediaView): Boolean {
    if (released || (!item.isVideo && !item.isLivePhoto)) return false
    // A different asset or page always starts a fresh player.
    if (itemState?.assetKey != item.assetKey || this.page !== page) {
      return startPlayback(item, page)
    }

    // A live photo that has ended has no player, so it starts over here.
    val currentPlayer = player ?: return startPlayback(item, page)
    if (currentPlayer.playbackState == Player.STATE_ENDED) {
      currentPlayer.seekTo(0L)
      page.setPlaying(true)
      currentPlayer.play()
    } else if (currentPlayer.playWhenReady) {
      currentPlayer.playWhenReady = false
      currentPlayer.pause()
      page.setPlaying(false)
    } else {
      page.setPlaying(true)
      currentPlayer.play()
    }
    return true
  }

  fun release() {
    if (released) return
    releasePlayer(detachPage = true)
    // Set after teardown; from here on the controller stays inert.
    released = true
  }

  fun pause() {
    if (released) return
    player?.apply {
      playWhenReady = false
      pause()
      page?.setPlaying(false)
    }
  }

  fun startPlayback(item: AssetMediaItem, page: ArenaMediaView): Boolean {
    if (released || (!item.isVideo && !item.isLivePhoto)) return false
    val uri = resolveUri(item)
    // The error code depends on the kind: a live photo reports a missing paired video, and a video
    // reports a bad id.
    if (uri == null) {
      callbacks.onPlaybackError(
        item,
        if (item.isLivePhoto) "paired_video_unavailable" else "invalid_video_asset_id",
        if (item.isLivePhoto) "Motion Photo video is unavailable" else "Invalid video asset id",
      )
      return false
    }

    // Releasing first means its increment comes before the new generation is recorded. For
    // example, generation 4 becomes 5 during the release, and the new player expects 6.
    releasePlayer(detachPage = true)
    val expectedGeneration = generation + 1
    generation = expectedGeneration
    itemState = item
    this.page = page
    page.attachPlayer(playerView)
    page.setPlaying(true)

    val newPlayer = createPlayer(expectedGeneration)
    player = newPlayer
    playerView.player = newPlayer
    newPlayer.setMediaItem(
      MediaItem.Builder()
        .setMediaId("$expectedGeneration:${item.assetKey}")
        .setUri(uri)
        .build(),
    )
    newPlayer.prepare()
    callbacks.onPlaybackState(item, "loading", false)
    newPlayer.playWhenReady = true
    return true
  }

  fun releasePlayer(detachPage: Boolean) {
    // The increment comes first, so any callback fired while the player stops already sees a stale
    // generation.
    generation++
    dismissFullscreen(returnToInline = false)
    val currentPlayer = player
    player = null
    playerView.player = null
    currentPlayer?.apply {
      playWhenReady = false
      stop()
      clearMediaItems()
      release()
    }
    val currentPage = page
    itemState = null
    page = null
    if (detachPage && currentPage != null) {
      currentPage.detachPlayer(playerView)
    }
    // The old page is marked not playing even when it is not detached.
    currentPage?.setPlaying(false)
  }

  /**
   * A null key releases any loaded item. If no item is loaded and the key is non-null, the release
   * still runs and only bumps the generation.
   */
  fun releaseIfAssetChanged(assetKey: String?) {
    if (itemState?.assetKey != assetKey) {
      releasePlayer(detachPage = true)
    }
  }
}
