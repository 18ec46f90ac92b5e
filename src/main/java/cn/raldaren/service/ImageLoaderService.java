/*
 * Configures and fronts the Universal Image Loader singleton, so its settings apply app-wide
 * through every instance of this class. initImageLoader must run before any display call to
 * install the thread, cache and downloader settings. The options builder uses one placeholder
 * image for loading, for an empty uri and for failure. displayImage passes straight to the loader,
 * while loadImageWithUri only looks in the memory cache.
 */
package cn.raldaren.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import cn.raldaren.log.Logger;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.List;

public class ImageLoaderService {
    private static final Logger LOG = Logger.getLogger(ImageLoaderService.class);
    //缓存
    private static int Mb = 1048576;//1024*1024
    /**
     * 50 * 1048576 = 52,428,800 bytes of disk cache. The builder also caps the disk cache at 1000
     * files.
     */
    private static int DISC_CACHE_SIZE = 50 * Mb;
    /**
     * 3 * 1048576 = 3,145,728 bytes for decoded bitmaps in memory.
     */
    private static int MEMORY_CACHE_SIZE = 3 * Mb;
    /**
     * Every instance shares the one loader returned by getInstance, so configuring it through any
     * instance configures it for all.
     */
    private final ImageLoader mImageLoader = ImageLoader.getInstance();

    /**
     * The static constants declared at the bottom of the class are already set here, because class
     * initialization finishes before any instance method runs. The thread priority is
     * NORM_PRIORITY - 2 = 5 - 2 = 3. LIFO serves the most recently requested images first. Only
     * one decoded size per uri is kept in memory, and disk files are named by the MD5 of the uri.
     */
    public void initImageLoader(Context context) {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(THREAD_POOL_SIZE)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(MEMORY_CACHE_SIZE)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .imageDownloader(new BaseImageDownloader(context, SOCKET_TIMEOUT_IN_MILLISECONDS, SOCKET_BUFFER_SIZE))
                .diskCacheSize(DISC_CACHE_SIZE)
                .diskCacheFileCount(1000)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();
        mImageLoader.init(config);
    }

    /**
     * 默认的配置（无ViewScope，无ViewConfig）
     *
     * @param defaultImage 默认图片
     */
    public DisplayImageOptions defaultDisplayImageOptionsBuilder(int defaultImage) {
        // Example: passing one drawable id shows that same image while loading, for a null or
        // empty uri, and on a decode or download failure. The fade lasts 20 ms.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultImage)        //设置图片下载期间显示的图片
                .showImageForEmptyUri(defaultImage)        //设置图片Uri为空或是错误的时候显示的图片，因为在android中uri为空或者错误ImageView是没有变化的，因此这里设置的错误图片比较合理
                .showImageOnFail(defaultImage)            //设置图片加载/解码过程中错误时候显示的图片
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .cacheInMemory(true)                    //设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)                        //设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)                //是否考虑JPEG图像EXIF参数（旋转，翻转）
                .resetViewBeforeLoading(true)            //设置图片在下载前是否重置，复位
                .displayer(new FadeInBitmapDisplayer(20))//是否图片加载好后渐入的动画时间
                .build();
    }

    /**
     * Needs initImageLoader to have run first, or Universal Image Loader throws
     * IllegalStateException. Loading is asynchronous, and the listener receives its callbacks.
     */
    public void displayImage(String url, ImageView imageView, DisplayImageOptions displayImageOptions, ImageLoadingListener imageLoadingListener) {
        mImageLoader.displayImage(url, imageView, displayImageOptions, imageLoadingListener);
    }

    /**
     * 从内存缓存中取图片，没有时返回 null
     */
    public Bitmap loadImageWithUri(String uri) {
        // Reads only the memory cache, never disk or network, and returns null on a miss. A shown
        // image is cached under its uri plus its size, so every size cached for the uri counts.
        List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, mImageLoader.getMemoryCache());
        // Because only one size per uri is kept in memory, the first entry is in practice the only
        // one.
        return bitmaps.isEmpty() ? null : bitmaps.get(0);
    }


    //从网络加载图片
    private static final int SOCKET_TIMEOUT_IN_MILLISECONDS = 5 * 1000;//超时5秒
    private static final int SOCKET_BUFFER_SIZE = 8192;
    //线程池
    private static int THREAD_POOL_SIZE = 3;
    private static final int SECOND = 1000;//毫秒
}
