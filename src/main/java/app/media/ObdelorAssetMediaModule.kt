/*
 * Exposes two native Android views to JavaScript through an Expo module: an asset media view and a
 * traverse arena view. For each view, the Expo runtime turns JavaScript values into the Kotlin
 * types named in each Prop block and hands them to the view one at a time. After a whole batch of
 * prop changes, OnViewDidUpdateProps calls commitProps so the view can act on all the new values
 * together. OnViewDestroys calls destroy when the view is torn down.
 */
package app.media

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.obdelor.assetmedia.ObdelorNativeAssetMediaView
import expo.modules.obdelor.assetmedia.ObdelorNativeTraverseArenaView
import expo.modules.obdelor.assetmedia.ObdelorTraverseActionResolutionRecord
import expo.modules.obdelor.assetmedia.ObdelorTraverseArenaItemRecord

class ObdelorAssetMediaModule : Module() {
  override fun definition() = ModuleDefinition {
    // JavaScript looks this module up by this exact string, so renaming it breaks existing
    // lookups.
    Name("ObdelorNativeAssetMedia")

    // Every prop of this view is stored straight onto a property of the view, and the view reads
    // them together in commitProps.
    View(ObdelorNativeAssetMediaView::class) {
      Prop("assetKey") { view: ObdelorNativeAssetMediaView, prop: String ->
        view.assetKey = prop
      }
      Prop("requestKey") { view: ObdelorNativeAssetMediaView, prop: String ->
        view.requestKey = prop
      }
      Prop("sourceRevision") { view: ObdelorNativeAssetMediaView, prop: String ->
        view.sourceRevision = prop
      }
      Prop("platformAssetId") { view: ObdelorNativeAssetMediaView, prop: String ->
        view.platformAssetId = prop
      }
      Prop("kind") { view: ObdelorNativeAssetMediaView, prop: String ->
        view.kind = prop
      }
      Prop("contentFit") { view: ObdelorNativeAssetMediaView, prop: String ->
        view.contentFit = prop
      }
      Prop("priority") { view: ObdelorNativeAssetMediaView, prop: String ->
        view.priority = prop
      }
      Prop("variant") { view: ObdelorNativeAssetMediaView, prop: String ->
        view.variant = prop
      }
      // This is the only non-string prop on this view, so the JavaScript value must convert to a
      // Boolean.
      Prop("allowNetwork") { view: ObdelorNativeAssetMediaView, prop: Boolean ->
        view.allowNetwork = prop
      }

      // Only these event names can be subscribed to from JavaScript for this view.
      Events("onDisplay", "onError")

      // Runs once per update, after every changed prop's block has run, so commitProps sees the
      // complete new set of values rather than a partial one.
      OnViewDidUpdateProps { view: ObdelorNativeAssetMediaView ->
        view.commitProps()
      }
      // Runs when the view is removed, so the view's own cleanup happens there.
      OnViewDestroys { view: ObdelorNativeAssetMediaView ->
        view.destroy()
      }
    }

    View(ObdelorNativeTraverseArenaView::class) {
      // Gives the arena its own component name, separate from the module name.
      Name("ObdelorNativeTraverseArena")

      Prop("sessionKey") { view: ObdelorNativeTraverseArenaView, prop: String ->
        view.setSessionKey(prop)
      }
      Prop("dataRevision") { view: ObdelorNativeTraverseArenaView, prop: Int ->
        view.setDataRevision(prop)
      }
      // Each element of the JavaScript array is converted to a record before the whole list
      // reaches the view.
      Prop("items") { view: ObdelorNativeTraverseArenaView, prop: List<ObdelorTraverseArenaItemRecord> ->
        view.setItemRecords(prop)
      }
      Prop("selectedAssetId") { view: ObdelorNativeTraverseArenaView, prop: String ->
        view.setSelectedAssetId(prop)
      }
      Prop("selectionRevision") { view: ObdelorNativeTraverseArenaView, prop: Int ->
        view.setSelectionRevision(prop)
      }
      Prop("scrollEnabled") { view: ObdelorNativeTraverseArenaView, prop: Boolean ->
        view.setScrollEnabled(prop)
      }
      Prop("interactionEnabled") { view: ObdelorNativeTraverseArenaView, prop: Boolean ->
        view.setInteractionEnabled(prop)
      }
      Prop("relationCount") { view: ObdelorNativeTraverseArenaView, prop: Int ->
        view.setRelationCount(prop)
      }
      Prop("focusMode") { view: ObdelorNativeTraverseArenaView, prop: Boolean ->
        view.setFocusMode(prop)
      }
      Prop("maxMediaWidth") { view: ObdelorNativeTraverseArenaView, prop: Double ->
        view.setMaxMediaWidth(prop)
      }
      Prop("maxMediaHeight") { view: ObdelorNativeTraverseArenaView, prop: Double ->
        view.setMaxMediaHeight(prop)
      }
      Prop("backgroundColor") { view: ObdelorNativeTraverseArenaView, prop: String ->
        view.setBackgroundColorValue(prop)
      }
      Prop("allowNetworkForSelected") { view: ObdelorNativeTraverseArenaView, prop: Boolean ->
        view.setAllowNetworkForSelected(prop)
      }
      // The record type is nullable, so a null from JavaScript reaches the setter as null.
      Prop("actionResolution") { view: ObdelorNativeTraverseArenaView, prop: ObdelorTraverseActionResolutionRecord? ->
        view.setActionResolutionRecord(prop)
      }

      Events(
        "onPageSettled",
        "onScrollStateChanged",
        "onVerticalAction",
        "onActionAnimationComplete",
        "onZoomStateChanged",
        "onLongPress",
        "onMediaState",
        "onError"
      )

      // Same batching as the asset view: commitProps runs once after this update's prop setters.
      OnViewDidUpdateProps { view: ObdelorNativeTraverseArenaView ->
        view.commitProps()
      }
      OnViewDestroys { view: ObdelorNativeTraverseArenaView ->
        view.destroy()
      }
    }
  }
}
