/*
 * Wraps any load failure, prefixing its message and keeping it as cause.
 */
package image

class ImageLoadException(cause: Throwable) : Exception("Unable to load image: ${cause.message}", cause)
