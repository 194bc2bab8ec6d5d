package com.elrerel.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.SparseArray;
import android.widget.ImageView;

import com.elrerel.defaultClasses.BaseModel;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from files into views, decoded on background threads and kept in a memory cache,
 * and drawables from resources.
 */
public class ImageManager {

	/** Largest width or height decoded, whatever is asked. */
	private static final int MAX_SIZE = 4096;

	/**
	 * Budget is an eighth of the heap limit in KiB; e.g. a 256 MiB heap allows 32768 KiB, about
	 * eight 1024x1024 bitmaps of 4096 KiB.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Same unit as the budget: KiB.
			return bitmap.getByteCount() / 1024;
		}
	};
	/** Resource drawables; the same instance is given out for an id. */
	private static final SparseArray<Drawable> drawables = new SparseArray<>();
	/** The latest image asked for each view, so a late result for a reused view is dropped. */
	private static final Map<ImageView, String> requests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Results are posted here because views may only be changed on the main thread.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());
	private static ExecutorService executor;

	/**
	 * @return the drawable, the same instance for every call with this id; null for 0
	 */
	public static synchronized Drawable fetchDrawableResource(int resourceId) {
		// Id 0 is never a valid resource, so it gives null instead of a lookup.
		if (resourceId == 0) {
			return null;
		}
		Drawable drawable = drawables.get(resourceId);
		// Without an activity nothing is stored, so a later call tries again.
		if (drawable == null && BaseModel.getActivity() != null) {
			drawable = BaseModel.getActivity().getDrawable(resourceId);
			drawables.put(resourceId, drawable);
		}
		return drawable;
	}

	/**
	 * @return the bounds of the image (outWidth, outHeight), or null when the file can't be read
	 */
	public static BitmapFactory.Options getBitmapImageOptions(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Bounds that are not positive mean the file is no decodable image.
		return options.outWidth > 0 && options.outHeight > 0 ? options : null;
	}

	/**
	 * Decodes the image on this thread, at most screen size.
	 *
	 * @return the bitmap, or null when the file can't be decoded
	 */
	public static Bitmap fetchBitmap(String path) {
		if (path == null) {
			return null;
		}
		// The 0x0 key is shared with fetchBitmapThreaded, which uses the same screen-size limit.
		String key = getKey(path, 0, 0);
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap == null) {
			bitmap = decode(path, 0, 0, getScreenSize());
			if (bitmap != null) {
				memoryCache.put(key, bitmap);
			}
		}
		return bitmap;
	}

	public static void fetchBitmapThreaded(String path, ImageView imageView) {
		load(path, 0, 0, getScreenSize(), true, imageView);
	}

	/**
	 * Like fetchBitmapThreaded, in full size and without keeping it in the cache.
	 */
	public static void fetchBitmapUncachedThreaded(String path, ImageView imageView) {
		// Not cached: under its 0x0 key a MAX_SIZE bitmap would replace the screen-size version.
		load(path, 0, 0, MAX_SIZE, false, imageView);
	}

	public static void fetchBitmapScaledThreaded(String path, int width, int height, ImageView imageView) {
		fetchBitmapScaledThreaded(path, width, height, false, imageView);
	}

	/**
	 * Shows the image scaled down to cover width x height, keeping its aspect ratio; a height of 0
	 * follows from the width.
	 */
	public static void fetchBitmapScaledThreaded(String path, int width, int height, boolean flag, ImageView imageView) {
		load(path, width, height, MAX_SIZE, true, imageView);
	}

	/**
	 * Empties the bitmap cache. The bitmaps are not recycled, views may still show them.
	 */
	public static void clearMemoryCache() {
		memoryCache.evictAll();
	}

	public static synchronized void onAppClose() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		requests.clear();
		memoryCache.evictAll();
		drawables.clear();
	}

	private static void load(final String path, final int width, final int height, final int maxSize, final boolean cache, final ImageView imageView) {
		if (path == null || imageView == null) {
			return;
		}
		final String key = getKey(path, width, height);
		Bitmap cached = cache ? memoryCache.get(key) : null;
		// Set directly only on the main thread; from another thread even a cache hit goes through
		// the executor and the handler.
		if (cached != null && Looper.myLooper() == Looper.getMainLooper()) {
			// Forgetting the request makes an older load still running drop its result for this
			// view.
			requests.remove(imageView);
			imageView.setImageBitmap(cached);
			return;
		}
		// The last call for a view wins: the post below checks this key, so an earlier load
		// finishing later is dropped.
		requests.put(imageView, key);
		getExecutor().execute(() -> {
			Bitmap bitmap = cached != null ? cached : decode(path, width, height, maxSize);
			if (bitmap == null) {
				// Undecodable file: the view keeps what it shows.
				return;
			}
			if (cache) {
				memoryCache.put(key, bitmap);
			}
			uiHandler.post(() -> {
				if (key.equals(requests.get(imageView))) {
					requests.remove(imageView);
					imageView.setImageBitmap(bitmap);
				}
			});
		});
	}

	private static synchronized ExecutorService getExecutor() {
		if (executor == null) {
			// At most two images are decoded at once.
			executor = Executors.newFixedThreadPool(2);
		}
		return executor;
	}

	/** The modification time is part of the key, so a replaced file is decoded again. */
	private static String getKey(String path, int width, int height) {
		// e.g. path:<mtime>:300x0; a missing file gives modification time 0.
		return path + ":" + new File(path).lastModified() + ":" + width + "x" + height;
	}

	private static int getScreenSize() {
		int size = Math.max(BaseModel.getWidthOfTheScreen(), BaseModel.getHeightOfTheScreen());
		// An unknown screen size (0) falls back to MAX_SIZE; e.g. a 1080x2400 screen gives 2400.
		return size > 0 ? Math.min(size, MAX_SIZE) : MAX_SIZE;
	}

	/**
	 * Decodes the file upright (EXIF rotation) and scaled down to cover width x height, or, for a
	 * width of 0, to fit within maxSize x maxSize.
	 */
	private static Bitmap decode(String path, int width, int height, int maxSize) {
		BitmapFactory.Options options = getBitmapImageOptions(path);
		if (options == null) {
			return null;
		}
		int rotation = BaseModel.getRotationFromImage(path);
		// At 90 or 270 degrees width and height swap on screen, so the targets are compared with
		// the turned size.
		boolean turned = rotation % 180 != 0;
		int sourceWidth = turned ? options.outHeight : options.outWidth;
		int sourceHeight = turned ? options.outWidth : options.outHeight;
		if (width <= 0) {
			// Fits within maxSize without enlarging; e.g. 6000x4000 with 2400 gives 0.4, so
			// 2400x1600.
			float fit = Math.min(1f, Math.min((float) maxSize / sourceWidth, (float) maxSize / sourceHeight));
			width = Math.round(sourceWidth * fit);
			height = Math.round(sourceHeight * fit);
		} else if (height <= 0) {
			// Height from the aspect ratio; e.g. width 300 of a 1200x800 image gives 200.
			height = Math.round((float) sourceHeight * width / sourceWidth);
		}
		width = Math.min(width, maxSize);
		height = Math.min(height, maxSize);

		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		// Largest power of two keeping both sides at or above the target; e.g. 4000x3000 to
		// 300x200 gives 8, decoded as 500x375.
		while (sourceWidth / (options.inSampleSize * 2) >= width && sourceHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				return null;
			}
			int decodedWidth = turned ? bitmap.getHeight() : bitmap.getWidth();
			int decodedHeight = turned ? bitmap.getWidth() : bitmap.getHeight();
			// Exact scale to cover the target, never enlarging; e.g. 500x375 to 300x200 gives
			// max(0.6, 0.533) = 0.6, so 300x225.
			float scale = Math.min(1f, Math.max((float) width / decodedWidth, (float) height / decodedHeight));
			if (scale < 1f || rotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				matrix.postRotate(rotation);
				// Scaling and EXIF rotation in one new bitmap, filtered for a smooth result.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}
}
