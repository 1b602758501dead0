package app.media

import java.util.Locale

object MediaKinds {
    /**
     * Case is ignored; anything but "video" or "live_photo" is a photo.
     */
    fun normalize(raw: String): String =
        when (raw.trim().lowercase(Locale.US)) {
            "video" -> "video"
            "live_photo" -> "live_photo"
            else -> "photo"
        }
}
