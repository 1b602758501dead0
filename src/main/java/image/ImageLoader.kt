/*
 * Loads an image source into a Drawable with Glide and wraps it as an Image. The blocking Glide
 * request runs on the IO dispatcher and is scaled center-inside within the options' max width and
 * height. A tint color is sent to Glide as a request option and is also set on bitmap results
 * afterwards. Errors inside the request are rethrown as ImageLoadException.
 */
package image

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import expo.modules.image.Image
import expo.modules.image.records.ImageLoadOptions
import expo.modules.image.records.SourceMap
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.Exceptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class ImageLoader(
  private val appContext: AppContext,
  private val source: SourceMap,
  private val options: ImageLoadOptions
) {
  suspend fun loadDrawable(): Image {
    // This check runs before the try, so a lost context surfaces as ReactContextLost instead of
    // being wrapped in ImageLoadException.
    val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
    val glideModel = source.createGlideModelProvider(context)?.model

    return try {
      val drawable: Drawable = withContext(Dispatchers.IO) {
        var submittable = Glide
          .with(context)
          .asDrawable()
          .load(glideModel)
          .centerInside()

        val tintColor = options.tintColor
        if (tintColor != null) {
          // Pass the tint color to Glide as a request option
          submittable = submittable.apply(
            RequestOptions().set(CustomOptions.tintColor, tintColor.toArgb())
          )
        }

        submittable.submit(options.maxWidth, options.maxHeight).get()
      }
      val tintColor = options.tintColor
      if (drawable is BitmapDrawable && tintColor != null) {
        drawable.setTint(tintColor.toArgb())
      }

      Image(drawable)
    } catch (e: Exception) {
      throw ImageLoadException(e)
    }
  }
}
