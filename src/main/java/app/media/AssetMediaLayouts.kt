/*
 * Exposes the player view layout's resource id as a plain Int.
 */
package app.media

import com.obdelor.androidnative.R

object AssetMediaLayouts {
    val playerView: Int = R.layout.asset_media_player_view
}
