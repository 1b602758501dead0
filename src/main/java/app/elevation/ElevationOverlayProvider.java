package app.elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ElevationOverlayProvider {
    /**
     * Evaluates to 5.
     */
    private static final int TINT_ALPHA = (int) Math.round(5.1);

    private final boolean enabled;
    private final int overlayColor;
    private final int tintColor;
    private final int surfaceColor;
    private final float displayDensity;

    public ElevationOverlayProvider(Context context) {
        this(
                MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
                MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
                MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0),
                MaterialColors.getColor(context, R.attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density);
    }

    public ElevationOverlayProvider(
            boolean enabled,
            int overlayColor,
            int tintColor,
            int surfaceColor,
            float displayDensity) {
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.tintColor = tintColor;
        this.surfaceColor = surfaceColor;
        this.displayDensity = displayDensity;
    }

    private boolean isSurfaceColor(int backgroundColor) {
        return ColorUtils.setAlphaComponent(backgroundColor, 255) == surfaceColor;
    }

    /**
     * Returns the alpha that should be used for this overlay value in fractions.
     *
     * @param elevation The elevation in pixels
     */
    public float calculateOverlayAlpha(float elevation) {
        // A non-positive density or elevation gives no overlay, and the density guard also keeps
        // the division below from dividing by zero.
        if (displayDensity <= 0 || elevation <= 0) {
            return 0f;
        }
        float dp = elevation / displayDensity;
        // Example: elevation 8 px at density 2 gives 4 dp, log1p(4) ≈ 1.609, and 4.5 × 1.609 + 2 ≈
        // 9.24 percent.
        float opacityPercent = (4.5f * (float) Math.log1p(dp)) + 2;
        // The cap only applies once the percentage passes 100, which needs log1p(dp) above about
        // 21.8.
        return Math.min(opacityPercent / 100, 1f);
    }

    /**
     * If this ElevationOverlayProvider is enabled and {@code backgroundColor} is the surface color,
     * then this method is equivalent to calling {@link #compositeOverlay(int, float)} with {@code
     * backgroundColor} and {@code elevation}.
     *
     * <p>Otherwise this method ignores {@code elevation} and simply returns {@code backgroundColor}.
     *
     * @param backgroundColor The background color of the surface on which to draw an overlay
     * @param elevation The elevation of the surface; i.e. its distance from the surface below it
     * @return A possibly modified version of {@code backgroundColor}
     * @see #compositeOverlay(int, float)
     */
    public int overlayIfEnabled(int backgroundColor, float elevation) {
        if (enabled && isSurfaceColor(backgroundColor)) {
            return compositeOverlay(backgroundColor, elevation);
        }
        return backgroundColor;
    }
    /**
     * Composites an elevation overlay on top of the provided {@code backgroundColor} with opacity
     * determined by the provided {@code elevation}. Returns the new color after compositing.
     *
     * @param backgroundColor The surface background color on which to draw the overlay
     * @param elevation The elevation of the surface; i.e. its distance from the surface below it
     * @return A possibly modified version of {@code backgroundColor}
     * @see #overlayIfEnabled(int, float)
     */
    public int compositeOverlay(int backgroundColor, float elevation) {
        float overlayAlphaFraction = calculateOverlayAlpha(elevation);
        // The incoming alpha is kept here and passed back in at the end, so the result has the
        // same alpha as backgroundColor.
        int surfaceAlpha = Color.alpha(backgroundColor);
        int backgroundColorWithoutAlpha = ColorUtils.setAlphaComponent(backgroundColor, 255);
        int compositeWithOverlay =
                MaterialColors.layer(backgroundColorWithoutAlpha, overlayColor, overlayAlphaFraction);
        // The tint step is skipped when there is no overlay or the tint is fully transparent.
        if (overlayAlphaFraction > 0 && tintColor != Color.TRANSPARENT) {
            compositeWithOverlay =
                    MaterialColors.layer(
                            compositeWithOverlay,
                            ColorUtils.setAlphaComponent(tintColor, TINT_ALPHA));
        }

        return ColorUtils.setAlphaComponent(compositeWithOverlay, surfaceAlpha);
    }

    /**
     * Returns whether this ElevationOverlayProvider is enabled. See {@link
     * #overlayIfEnabled(int, float)}.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
