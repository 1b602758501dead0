package image

import com.bumptech.glide.load.Option

object CustomOptions {
    /**
     * The ARGB tint of a request; it is part of the memory-cache key, so tinted and plain loads are
     * cached apart.
     */
    val tintColor: Option<Int> = Option.memory("image.CustomOptions.tintColor")
}
