/*
 * A lazily created singleton ImageLoader whose private constructor configures it once. It uses two
 * worker threads, a frequency-limited memory cache, an unlimited disk cache in its own directory
 * with hash-based file names, and the ColudImageDownload downloader.
 */
package com.brarania.common.business;

import com.brarania.common.AppContext;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class LocalImageLoader extends ImageLoader {

    /**
     * The holder class delays creating the instance, and so running the configuration, until the
     * first getInstance call.
     */
    static class AlbumImageLoaderHolder{
        static LocalImageLoader instance = new LocalImageLoader();
    }

    public static LocalImageLoader getInstance() {
        return AlbumImageLoaderHolder.instance;
    }

    private LocalImageLoader() {
        AppContext appContext = AppContext.getAppContext();
        // The cache folder is created under the app's own cache directory via StorageUtils.
        File cacheDir = StorageUtils.getOwnCacheDirectory(appContext, "AlbumImageLoader/Cache");
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
                .threadPoolSize(2)
                .threadPriority(4)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2097152)) // 2MB
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(ColudImageDownload.getImageDownload())
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .writeDebugLogs()
                .build();
        // init must run before any display call. Doing it in the constructor means every instance
        // handed out is already configured.
        super.init(config);
    }
}
