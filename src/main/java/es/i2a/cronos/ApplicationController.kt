/*
 * Sets up the app-wide image loader when the process starts and keeps a static handle on the
 * Application object. onCreate stores this object in the companion field and then builds the
 * loader options and configuration. It passes them to ImageLoader's shared instance, which has to
 * be initialised before any image is shown through it. Images are fetched through
 * Base64ImageDownloader.
 */
package es.i2a.cronos

import android.app.Application
import android.graphics.Bitmap
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.assist.QueueProcessingType
import es.i2a.cronos.service.Base64ImageDownloader

class ApplicationController : Application() {

    companion object {

        private var sInstance: ApplicationController? = null

        /**
         * Returns the object saved by onCreate; only when nothing has been saved yet does it
         * construct an ApplicationController itself.
         */
        @Synchronized
        fun getInstance(): ApplicationController {
            if (sInstance == null) {
                sInstance = ApplicationController()
            }
            return sInstance!!
        }
    }

    override fun onCreate() {
        super.onCreate()
        sInstance = this
        initFileCache()
    }

    private fun initFileCache() {
        // Images are cached both in memory and on disk, decoded at a power-of-two sample size, and
        // stored as RGB_565, which takes two bytes per pixel. EXIF orientation is honoured.
        val optionsImageLoader = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .build()

        // Loader threads run at NORM_PRIORITY - 2, that is 5 - 2 = 3. The memory cache holds weak
        // references, disk files are named by the MD5 of the image key, and queued tasks run first
        // in, first out.
        val configImageLoader = ImageLoaderConfiguration.Builder(baseContext)
            .threadPriority(Thread.NORM_PRIORITY - 2)
            .memoryCache(WeakMemoryCache())
            .diskCacheFileNameGenerator(Md5FileNameGenerator())
            .tasksProcessingOrder(QueueProcessingType.FIFO)
            .defaultDisplayImageOptions(optionsImageLoader)
            .imageDownloader(Base64ImageDownloader(baseContext))
            .build()

        ImageLoader.getInstance().init(configImageLoader)
    }

}
