package coil.size

/**
 * A class that measures an image's width and height as a [Size].
 */
interface SizeResolver {

    /**
     * Return the target image size.
     */
    suspend fun size(): Size

    companion object {

        /** Create a [SizeResolver] from a static [size]. */
        fun create(size: Size): SizeResolver = RealSizeResolver(size)
    }
}
