// Stand-in for expo-image's Image: the drawable that a load gives.
package expo.modules.image

import android.graphics.drawable.Drawable

class Image(val drawable: Drawable)
