package com.velvadex.android.common;

import android.content.Context;
import android.os.Environment;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * A singleton class that controls the disk and memory caching for downloaded images.  This is
 * a wrapper around UIL.
 *
 */
public class ImageCache {

	/**
	 * Created once per process. The constructor calls ImageLoader.init, so that setup runs only
	 * once.
	 */
	private static ImageCache instance;

	/**
	 * The context is ignored.
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized ImageCache getInstance(Context context) {
		// MMFApplication.context is used instead of the argument, so it must be set before the
		// first call.
		return getInstance();
	}
	
	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}
	
    private ImageCache() {
    	
    	// clean up the old directories left around by 
    	// a previous use of this that got the path incorrect.
    	cleanUpDirectoryMistake();
    	
        File cacheDir = StorageUtils.getCacheDirectory(MMFApplication.context);
    	// Get singleton instance
    	ImageLoader imageLoader = ImageLoader.getInstance();

    	DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
    	.cacheInMemory()
    	.cacheOnDisc()
    	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)	
    	.build();

    	ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MMFApplication.context)
    	.threadPoolSize(5)
    	.threadPriority(Thread.NORM_PRIORITY - 2)
    	.imageDownloader(new BaseImageDownloader(MMFApplication.context, 5000, 30000))
    	.denyCacheImageMultipleSizesInMemory()
    	.discCache(new LimitedAgeDiscCache(cacheDir, new Md5FileNameGenerator(), 2592000L))//30 days
    	.memoryCache(new LRULimitedMemoryCache(2 * 1024 * 1024))
    	.defaultDisplayImageOptions(defaultOptions)
    	.build();

    	imageLoader.init(config);


    }

    /**
     * Displays image from url on imageview and stores image on device for future use.
     * 
     * @param iv
     * @param url
     */
    public void loadImage(ImageView iv, String url)
    {
    	ImageLoader imageLoader = ImageLoader.getInstance();
    	imageLoader.displayImage(url, iv);
    }

    //used this method to clean up after an error in the design, we
    //were putting the file names in the wrong place. There are 
    //probably a few of these left over on the android file system
    private void cleanUpDirectoryMistake() {
        try {
	        Context context = MMFApplication.context;
	        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        	
	        //Find the dir to save cached images
	        File androidDir = new File(Environment.getExternalStorageDirectory(), "Android");
	        File dataDir = new File(androidDir, "data");
	        File appDir = new File(dataDir, context.getPackageName());
	        File cacheDir = new File(appDir, "cache");
	        File imageDir = new File(cacheDir, "images");
	        // The full imageDir path is appended again under the storage root, so the root appears
	        // twice in the resulting path.
	        File dirToDelete = new File(Environment.getExternalStorageDirectory(), imageDir.getPath());
			        File fileToDelete = dirToDelete;
			        
			        // Climbs from the images directory upward, deleting the entries of each level.
			        // A subdirectory only goes once it is empty, which is why the walk empties
			        // each level before its parent. The package-name check keeps the walk from
			        // leaving the app's own tree. A null from listFiles ends in the catch below.
			        while(fileToDelete != null && fileToDelete.isDirectory() && fileToDelete.getPath().contains(context.getPackageName())) {
			        	for (File file : fileToDelete.listFiles()) {
			        		file.delete();
			        	}
	        			if (fileToDelete.getName().equals(context.getPackageName())) {
	        				// stop at the package directory, don't climb any higher
	        				fileToDelete.delete();
	        				fileToDelete = null;
	        			}
	        			else {
						
	        				fileToDelete = fileToDelete.getParentFile();
	        			}
				        }
	        }
	    } catch (Exception e) {
            MmfLogger.warn("failed to clean old image cache dir.", e);

	    }
    	
    }
 
}
