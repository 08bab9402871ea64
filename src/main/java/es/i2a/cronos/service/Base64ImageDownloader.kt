/*
 * Turns image URIs that carry their data inline into an in-memory stream of the decoded bytes. The
 * image loader can then treat them like any downloaded image, while all other URIs keep the parent
 * downloader's behaviour.
 */
package es.i2a.cronos.service

import android.content.Context
import android.util.Base64
import com.nostra13.universalimageloader.core.download.BaseImageDownloader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Image downloader that also reads images embedded in the URI, as the app builds them from the
 * base64 images in the server's JSON: "base64://data:image/jpeg;base64," followed by the data.
 * Every other scheme (http, file, drawable...) is handled by BaseImageDownloader as usual.
 */
class Base64ImageDownloader(context: Context) : BaseImageDownloader(context) {

    /**
     * The library maps "base64://" to no known scheme, so such URIs arrive here. The data is the
     * text after the first comma. Base64.decode skips characters outside the alphabet, so only
     * bad padding fails, reported as IOException; other bad data fails later, at bitmap decoding.
     */
    override fun getStreamFromOtherSource(imageUri: String, extra: Any?): InputStream {
        if (!imageUri.startsWith(BASE64_URI_PREFIX)) {
            // Delegating here leaves any other unrecognised scheme to the parent's handling.
            return super.getStreamFromOtherSource(imageUri, extra)
        }
        try {
            val bytes = Base64.decode(imageUri.substringAfter(','), Base64.DEFAULT)
            // The whole decoded image is held in memory, so its size is bounded only by the length
            // of the URI.
            return ByteArrayInputStream(bytes)
        } catch (e: IllegalArgumentException) {
            throw IOException("Invalid base64 image", e)
        }
    }

    companion object {
        /**
         * startsWith compares case-sensitively, so an upper-case prefix goes to the parent
         * downloader.
         */
        private const val BASE64_URI_PREFIX = "base64://"
    }
}
