/*
 * Checks how ElevationOverlayProvider turns elevation into an overlay alpha and blends its overlay
 * color over the surface color only, first from explicit constructor arguments and then from a
 * theme.
 */
package app.elevation

import android.graphics.Color
import android.view.ContextThemeWrapper
import com.obdelor.androidnative.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ElevationOverlayProviderTest {
  private val surface = Color.parseColor("#121212")

  @Test
  fun theOverlayGrowsWithElevationOverTheSurfaceOnly() {
    val provider = ElevationOverlayProvider(true, Color.WHITE, Color.TRANSPARENT, surface, 2f)
    // Alpha rises with elevation: about 0.0924 at 8 and none at 0. With a near-zero last argument,
    // an elevation of 1 already gives exactly 1.
    assertEquals(0.0924f, provider.calculateOverlayAlpha(8f), 0.0005f)
    assertEquals(0f, provider.calculateOverlayAlpha(0f), 0f)
    assertEquals(1f, ElevationOverlayProvider(true, Color.WHITE, 0, surface, 1e-12f).calculateOverlayAlpha(1f), 0f)

    val composite = provider.compositeOverlay(Color.argb(128, 18, 18, 18), 8f)
    assertEquals(128, Color.alpha(composite))
    assertTrue(Color.red(composite) > 18)
    // Overlaying the opaque surface equals the half-transparent composite with its alpha forced to
    // 0xFF, so the blend keeps whatever alpha the input color had.
    assertEquals(composite or (0xFF shl 24), provider.overlayIfEnabled(surface, 8f))
    // A color other than the surface comes back unchanged.
    assertEquals(Color.BLUE, provider.overlayIfEnabled(Color.BLUE, 8f))
    assertEquals(surface, ElevationOverlayProvider(false, Color.WHITE, 0, surface, 2f).overlayIfEnabled(surface, 8f))
  }

  @Test
  fun aThemeGivesTheOverlaySettings() {
    val themed = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Obdelor_ElevationOverlay)
    val provider = ElevationOverlayProvider(themed)
    // The theme turns the overlay on, and its overlay color tints the surface so that blue
    // outweighs green.
    assertTrue(provider.isEnabled)
    val tinted = provider.overlayIfEnabled(surface, 8f)
    assertTrue(tinted != surface && Color.blue(tinted) > Color.green(tinted))
  }
}
