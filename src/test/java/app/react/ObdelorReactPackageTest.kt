/*
 * Checks that ObdelorReactPackage lists its five modules under their names and creates each one by
 * name with a bridge context.
 */
package app.react

import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObdelorReactPackageTest {
  private val names = listOf(
    "ObdelorThumbnailModule",
    "ObdelorEmbeddingModule",
    "ObdelorMotionPhotoModule",
    "ObdelorBackgroundTaskModule",
    "ObdelorAlipayModule",
  )

  @Test
  fun listsAndCreatesEachModuleByName() {
    val reactPackage = ObdelorReactPackage()
    val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    val infos = reactPackage.reactModuleInfoProvider.getReactModuleInfos()

    // The key order of the info map must match the list, not only its contents.
    assertEquals(names, infos.keys.toList())
    for (name in names) {
      assertEquals(name, infos.getValue(name).name())
      assertEquals(name, reactPackage.getModule(name, context)!!.name)
    }
    // An unlisted name gives null rather than throwing.
    assertNull(reactPackage.getModule("Unknown", context))
  }
}
