/*
 * Loads images and 3D models from URLs and keeps them as files in a disk cache directory, with a
 * soft-referenced in-memory map used only for category icons. The read methods only decode an
 * existing cache file. The download methods fetch over HTTP, reject bodies above a size cap,
 * decode the bytes, then write them to the same file path the read methods use. The set...Bitmap
 * methods fill an ImageView from memory or disk when they can, and otherwise queue a GetImageTask
 * keyed by that view. A count of started tasks limits how many run at once, and a view's newer
 * request cancels its older one.
 */
package com.norvatix.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norvatix.R;
import com.norvatix.core.Norvatix3DModel;
import com.norvatix.core.Norvatix3DModelLoader;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.util.HashHelper;
import com.norvatix.util.HttpManager;
import com.norvatix.util.IOUtilities;
import com.norvatix.util.MyConfig;
import com.norvatix.util.Util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class ImageCache {

	/**
	 * Cap on started tasks, compared against mImageTaskExecuted in setImageBitmap before a new
	 * task is executed right away.
	 */
	private static final int MAX_THREADS = 5;
	/**
	 * Byte limit on a downloaded image body, checked against the whole buffered response before
	 * decoding.
	 */
	private static final int MAX_IMAGE_SIZE = 500000;
	private static final int MAX_MODEL_SIZE = 1000000;

	private static final String TAG = Util.generateTAG(ImageCache.class);
	/**
	 * Held by clearMemoryCache while it recycles and empties mCache.
	 */
	public static Object lock = new Object();

	private static ImageCache instance;

	/**
	 * Frame drawn over channel icons; decoded lazily by prepareIcon on first use and then reused.
	 */
	Bitmap overlayBitmap = null;

	/**
	 * Alpha shape that limits where the icon pixels land; decoded lazily by prepareIcon and
	 * reused.
	 */
	Bitmap maskBitmap = null;

	private Context mContext;
	/**
	 * At most one task per view, because a new request replaces the entry; all reads and writes
	 * happen while holding this map's monitor.
	 */
	private HashMap<ImageView, GetImageTask> mImageTasks = new HashMap<ImageView, GetImageTask>();
	/**
	 * Keyed by cacheId such as "7_48"; the GC may clear a referent, and readCache then reports a
	 * miss.
	 */
	private HashMap<String, SoftReference<Bitmap>> mCache = new HashMap<String, SoftReference<Bitmap>>();

	/**
	 * Shared by every decode that passes doScale=true, and replaced on each getImageCache call.
	 */
	private static BitmapFactory.Options options;

	/**
	 * Number of tasks that have passed onPreExecute but not yet ended; guarded by the mImageTasks
	 * monitor.
	 */
	private int mImageTaskExecuted = 0;

	private ImageCache(Context context) {
		mContext = context;
		// getCacheDir reads mContext, so mContext must be assigned first.
		File cacheDir = getCacheDir();
		// An empty .nomedia file tells the Android media scanner to skip this directory, so cached
		// images stay out of the gallery.
		File nomedia = new File(cacheDir, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				// Don't care
			}
		}
	}

	/**
	 * Callers already hold the mImageTasks monitor, and taking it again here is allowed because
	 * Java monitors are reentrant.
	 */
	private void _removeTask(ImageView viewImage) {
		synchronized (mImageTasks) {
			if (mImageTasks.containsKey(viewImage)) {
				GetImageTask gmt = mImageTasks.get(viewImage);
				// cancel(false) does not interrupt a running doInBackground; the task finishes its
				// work, and because it is cancelled onPostExecute is skipped and onCancelled runs.
				gmt.cancel(false);
			}
			mImageTasks.remove(viewImage);
			if (!mImageTasks.isEmpty()) {
				// Start the first task still waiting in the queue
				for (GetImageTask task : mImageTasks.values()) {
					// Only a PENDING task may be executed, since execute() on a started task
					// throws; the start order follows HashMap iteration, not the order tasks were
					// queued.
					if (task.getStatus() == AsyncTask.Status.PENDING) {
						task.execute();
						break;
					}
				}
			}
		}
	}

	/**
	 * Depth-first, so each directory's children are deleted before the now-empty directory itself.
	 */
	private void deleteRecursive(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				deleteRecursive(child);
		}
		file.delete();
	}

	private Bitmap downloadImage(String url, File cache) {
		return downloadImage(url, cache, MAX_IMAGE_SIZE, true);
	}

	private Bitmap downloadImage(String url, File cache, int maxSize) {
		return downloadImage(url, cache, maxSize, true);
	}

	/**
	 * Buffers the whole body in memory before checking maxSize, so an oversized body is fully read
	 * and then discarded.
	 */
	private Bitmap downloadImage(String url, File cache, int maxSize, boolean doScale) {
		Bitmap image = null;
		HttpEntity entity = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = HttpManager.execute(httpGet);
			entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				inputStream = entity.getContent();
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				outputStream = new BufferedOutputStream(bout, 4096);
				IOUtilities.copy(inputStream, outputStream);
				outputStream.flush();
				byte[] data = bout.toByteArray();
				// Example: a 600000-byte body with the default cap of 500000 is logged and null is
				// returned, and nothing is written to disk.
				if (data.length > maxSize) {
					Util.error(TAG, "Image too large to decode. Ignoring image");
				} else {

					ByteArrayInputStream bitmapStream = new ByteArrayInputStream(data);
					// If BitmapFactory cannot decode the bytes, image is null but the raw bytes
					// are still saved below.
					image = BitmapFactory.decodeStream(bitmapStream, null, doScale ? options : null);
					saveData(cache, data);
				}
			}

		} catch (IllegalStateException e) {
			Util.error(TAG, "Illegal state for " + url, e);

		} catch (IllegalArgumentException e) {
			Util.error(TAG, "Illegal argument. Possibly bad url + " + url, e);

		} catch (IOException e) {
			Util.error(TAG, "Could not load image from " + url, e);

		} finally {
			IOUtilities.closeStream(inputStream);
			IOUtilities.closeStream(outputStream);
			if (entity != null) {
				try {
					entity.consumeContent();

				} catch (IOException e) {
					Util.error(TAG, "Could not load image from " + url, e);
				}
			}
		}
		return image;
	}

	private Bitmap downloadImage(String url, File cache, boolean doScale) {
		return downloadImage(url, cache, MAX_IMAGE_SIZE, doScale);
	}

	/**
	 * Same fetch, size check and save steps as downloadImage, but the bytes go to
	 * Norvatix3DModelLoader with the larger MAX_MODEL_SIZE cap.
	 */
	private Norvatix3DModel downloadModel(String url, File cache) {
		Norvatix3DModel model = null;
		HttpEntity entity = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			HttpGet httpGet = new HttpGet(url);
			HttpResponse response = HttpManager.execute(httpGet);
			entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				inputStream = entity.getContent();
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				outputStream = new BufferedOutputStream(bout, 4096);
				IOUtilities.copy(inputStream, outputStream);
				outputStream.flush();
				byte[] data = bout.toByteArray();
				if (data.length > MAX_MODEL_SIZE) {
					Util.error(TAG, "Image too large to decode. Ignoring image");
				} else {
					model = Norvatix3DModelLoader.loadModel(new ByteArrayInputStream(data));
					saveData(cache, data);
				}
			}

		} catch (IllegalStateException e) {
			Util.error(TAG, "Illegal state for " + url, e);

		} catch (IllegalArgumentException e) {
			Util.error(TAG, "Illegal argument. Possibly bad url + " + url, e);

		} catch (IOException e) {
			Util.error(TAG, "Could not load image from " + url, e);

		} finally {
			IOUtilities.closeStream(inputStream);
			IOUtilities.closeStream(outputStream);
			if (entity != null) {
				try {
					entity.consumeContent();

				} catch (IOException e) {
					Util.error(TAG, "Could not load image from " + url, e);
				}
			}
		}
		return model;
	}

	/**
	 * Prefers norvatix/cache on mounted external storage, creating it if needed, and falls back to
	 * the app's internal cache when storage is unmounted or mkdirs fails or throws. Calls made
	 * under different storage states can therefore resolve to different directories.
	 */
	private File getCacheDir() {
		File cacheDir;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "norvatix/cache");
			if (cacheDir.exists())
				return cacheDir;

			try {
				if (cacheDir.mkdirs()) {
					return cacheDir;
				}

			} catch (SecurityException e) {
				// Ignore
			}
		}

		cacheDir = mContext.getCacheDir();
		return cacheDir;
	}

	/**
	 * The Context from the first call is kept for the singleton's lifetime, and later contexts are
	 * ignored.
	 */
	public static ImageCache getImageCache(Context context) {
		if (instance == null) {
			instance = new ImageCache(context);
		}
		options = new BitmapFactory.Options();
		// inDensity is set to DENSITY_DEFAULT only on SDK levels above 3, where that field exists.
		if(MyConfig.getSdkVersion() > 3) {
			options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		}
		return instance;
	}

	private static String getUrlHash(String plainText) {
		return HashHelper.getMD5Hash(plainText);
	}

	/**
	 * Builds a new ARGB_8888 bitmap the size of maskBitmap: the mask is drawn first, then the icon
	 * only where the mask has alpha, then the overlay frame on top. The input icon is recycled, so
	 * the caller must not use it afterwards.
	 */
	private Bitmap prepareIcon(Bitmap icon) {
		if (icon == null) {
			return null;
		}

		// If any of the bitmaps have not been initialized
		if (maskBitmap == null) {
			maskBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_overlay_alpha);
		}
		if (overlayBitmap == null) {
			overlayBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_overlay);
		}

		float density = Util.getDensity(mContext);

		Bitmap bmOverlay = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas overlayCanvas = new Canvas(bmOverlay);
		Paint paint = new Paint();

		overlayCanvas.drawBitmap(maskBitmap, 0, 0, paint);

		// SRC_ATOP keeps the icon's pixels only where the already-drawn mask is opaque.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		paint.setFilterBitmap(true);
		if (icon != null && !icon.isRecycled()) {
			Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
			// Fits the icon into a 64-by-64 box inset by 1, in density-scaled units.
			RectF dst = new RectF(1 * density, 1 * density, 65 * density, 65 * density);
			if (icon.getWidth() < icon.getHeight()) {
				// Letterboxes a tall icon: for 32x64, diff = 64 - 64*0.5 = 32, so left =
				// 17*density and right = 49*density, a 32-wide column centred in the box.
				float diff = 64 - 64 * ((float) icon.getWidth() / icon.getHeight());
				dst.left = (1 + diff / 2) * density;
				dst.right = (65 - diff / 2) * density;
			} else if (icon.getWidth() > icon.getHeight()) {
				// Same as above for a wide icon, shrinking top and bottom instead; a square icon
				// keeps the full box.
				float diff = 64 - 64 * ((float) icon.getHeight() / icon.getWidth());
				dst.top = (1 + diff / 2) * density;
				dst.bottom = (65 - diff / 2) * density;
			}
			overlayCanvas.drawBitmap(icon, src, dst, paint);
			icon.recycle();
		}

		overlayCanvas.drawBitmap(overlayBitmap, 0, 0, new Paint());

		return bmOverlay;
	}

	private Bitmap readCache(String cacheId) {
		// A key whose SoftReference has been cleared yields null, the same as an absent key.
		return mCache.containsKey(cacheId) ? mCache.get(cacheId).get() : null;
	}

	private Bitmap readImage(File cache) {
		return readImage(cache, true);
	}

	/**
	 * Returns null when the file is missing or BitmapFactory cannot decode it; only
	 * FileNotFoundException is caught.
	 */
	private Bitmap readImage(File cache, boolean doScale) {
		InputStream inputStream = null;
		if (cache.exists()) {
			try {
				inputStream = new FileInputStream(cache);
				return BitmapFactory.decodeStream(inputStream, null, doScale ? options : null);
			} catch (FileNotFoundException e) {
				Util.error(TAG, "Could not read image from cache", e);
			} finally {
				IOUtilities.closeStream(inputStream);
			}
		}
		return null;
	}

	private Norvatix3DModel readModel(File cache) {
		InputStream inputStream = null;
		try {
			Util.debug(TAG, "readModel begin:" + cache);
			try {
				// Logs whether the file exists, catching SecurityException so that the check
				// itself cannot abort the read.
				Boolean exist = new Boolean(cache.exists());
				Util.debug(TAG, exist.toString());
			} catch (SecurityException e) {
				Util.debug(TAG, e.toString());
			}
			if (!cache.exists()) {
				return null;
			}
			Util.debug(TAG, "readModel finished:" + cache);
			inputStream = new FileInputStream(cache);
			return Norvatix3DModelLoader.loadModel(inputStream);
		} catch (FileNotFoundException e) {
			Util.error(TAG, "Could not read image from cache", e);
		} finally {
			IOUtilities.closeStream(inputStream);
		}
		return null;
	}

	/**
	 * Creates the parent folder if needed. Null data deletes any existing file, otherwise the file
	 * is overwritten with the bytes; write errors are only logged.
	 */
	private void saveData(File cache, byte[] data) {
		File folder = cache.getParentFile();
		if (!folder.exists()) {
			folder.mkdirs();
			Util.debug(TAG, "saveData:" + folder.toString() + "created");
		}
		Util.debug(TAG, "saveData:" + folder.toString());
		if (data == null) {
			if (cache.exists()) {
				Util.debug(TAG, "saveData:" + folder.toString() + "deleted");
				cache.delete();
			}
			return;
		}
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(cache);
			outputStream.write(data);
		} catch (IOException e) {
			Util.error(TAG, "Could not write image to cache", e);
		} finally {
			IOUtilities.closeStream(outputStream);
		}
	}
	
	/**
	 * Every clear...Cache method except clearMemoryCache deletes its directory only when this
	 * returns true, and as written it returns false.
	 */
	private boolean clearCacheRule() {
		// FIXME: Implement rule
		return false;
	}

	public void clearCategoryIconCache() {
		if(clearCacheRule()) {	// If clear rule is satisfied
			File norvatixDir = getCacheDir();
			File categoryDir = new File(norvatixDir, "category");
			if (categoryDir.exists()) {
				deleteRecursive(categoryDir);
			}
		}
	}

	public void clearChannelImageCache(String channelName) {
		// If clear rule is satisfied
		if(clearCacheRule()) {
			File cacheDir = getCacheDir();
			// Same norvatix/<channel> folder under the cache dir that the channel image and
			// modified-file paths use.
			File norvatixDir = new File(cacheDir, "norvatix/" + channelName);
			if (norvatixDir.exists()) {
				deleteRecursive(norvatixDir);
			}
		}
	}

	public void clearMemoryCache() {

		Util.debug(TAG, "Clearing category icon cache");
		synchronized (lock) {
			// Recycles each bitmap that is still reachable, so any ImageView still showing one
			// must get a new bitmap before it draws again.
			for (String key : mCache.keySet()) {
				SoftReference<Bitmap> instance = mCache.get(key);
				Bitmap bitmap = instance.get();
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				instance.clear();
			}
			mCache.clear();
		}
	}

	public void clearModelCache() {
		if(clearCacheRule()) {	// If clear rule is satisfied
			File cacheDir = getCacheDir();
			File modelDir = new File(cacheDir, "model");
			if (modelDir.exists()) {
				deleteRecursive(modelDir);
			}
		}
	}

	public void clearPoiImageCache() {
		if(clearCacheRule()) {	// If clear rule is satisfied
			File cacheDir = getCacheDir();
			File poiDir = new File(cacheDir, "poi");
			if (poiDir.exists()) {
				deleteRecursive(poiDir);
			}
		}
	}

	public Bitmap downloadCategoryIcon(String baseUrl, int category, int size, boolean doScale) {
		// Example: category 3, size 48 gives icon_3_48.png, fetched from baseUrl + that name and
		// stored at category/icon_3_48.png, the same path readCategoryIcon reads.
		String fileName = "icon_" + category + "_" + size + ".png";
		File cacheDir = getCacheDir();
		File datFolder = new File(cacheDir, "category/" + fileName);
		return downloadImage(baseUrl + fileName, datFolder, doScale);
	}

	public Bitmap downloadChannelImage(String channelName, String imageName) {
		String url = ChannelManager.channelImageUrl(channelName, imageName);
		// Drops the extension, so "photo.jpg" is stored as "photo"; an imageName with no dot makes
		// lastIndexOf return -1 and substring throw.
		String fileName = imageName.substring(0, imageName.lastIndexOf("."));
		File cacheDir = getCacheDir();
		File datFolder = new File(cacheDir, String.format("norvatix/%s/%s", channelName, fileName));
		return downloadImage(url, datFolder);
	}

	public Norvatix3DModel downloadModel(String iconUrl) {
		File cacheDir = getCacheDir();
		// Files are named by the MD5 of the URL, so readModel(iconUrl) finds the file only when
		// given the identical string.
		File datFolder = new File(cacheDir, "model/" + getUrlHash(iconUrl));
		return downloadModel(iconUrl, datFolder);
	}

	public Bitmap downloadPoiImage(String url) {
		return downloadPoiImage(url, MAX_IMAGE_SIZE);
	}

	public Bitmap downloadPoiImage(String url, int maxSize) {
		File cacheDir = getCacheDir();
		File datFolder = new File(cacheDir, "poi/" + getUrlHash(url));
		return downloadImage(url, datFolder, maxSize);
	}

	public Bitmap readCategoryIcon(int category, int size, boolean doScale) {
		File cacheDir = getCacheDir();
		File datFolder = new File(cacheDir, "category/icon_" + category + "_" + size + ".png");
		return readImage(datFolder, doScale);
	}

	public Bitmap readChannelImage(String channelName, String imageName) {
		String fileName = imageName.substring(0, imageName.lastIndexOf("."));
		File cacheDir = getCacheDir();
		File datFolder = new File(cacheDir, String.format("norvatix/%s/%s", channelName, fileName));
		return readImage(datFolder);
	}

	public Norvatix3DModel readModel(String iconUrl) {
		File cacheDir = getCacheDir();
		File datFolder = new File(cacheDir, "model/" + getUrlHash(iconUrl));
		return readModel(datFolder);
	}

	public Bitmap readPoiImage(String url) {
		File cacheDir = getCacheDir();
		File datFolder = new File(cacheDir, "poi/" + getUrlHash(url));
		return readImage(datFolder);
	}

	/**
	 * Lookup order is memory cache, then disk, then a background task; only this path passes a
	 * cacheId, so only category icons reach mCache.
	 */
	public void setCategoryImageBitmap(String url, int category, int size, ImageView imageView, ProgressBar progressBar) {

		if (TextUtils.isEmpty(url)) {
			return;
		}

		// Example: category 7, size 48 gives key "7_48" and file category/icon_7_48.png.
		String cacheId = category + "_" + size;
		File file = new File(getCacheDir(), "category/icon_" + category + "_" + size + ".png");
		Bitmap bitmap = readCache(cacheId);
		if (bitmap == null)
			bitmap = readCategoryIcon(category, size, true);

		if (bitmap == null) {
			setImageBitmap(GetImageTask.ACTION_CATEGORY, url, file, cacheId, imageView, progressBar);
		} else {
			imageView.setImageBitmap(bitmap);
			if (progressBar != null)
				progressBar.setVisibility(View.INVISIBLE);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The whole replace-and-queue sequence holds the mImageTasks monitor, so completing tasks
	 * cannot interleave with it.
	 */
	public void setImageBitmap(int action, String url, File file, String cacheId, ImageView imageview, ProgressBar progressbar) {
		try {
			synchronized (mImageTasks) {
				// Remove current ImageTask
				_removeTask(imageview);
				// Create new ImageTask
				GetImageTask task = new GetImageTask(action, url, file, cacheId, imageview, progressbar);

				// Put ImageTask in queue
				mImageTasks.put(imageview, task);

				// Only a few tasks start right away. The rest stay PENDING in mImageTasks until
				// _removeTask starts one. The counter is raised in onPreExecute and lowered in
				// onPostExecute or onCancelled, so it counts tasks that have started but not yet
				// ended.
				if (mImageTaskExecuted <= MAX_THREADS) {
					// onPreExecute runs synchronously inside execute() on this thread, so the
					// count is raised before the monitor is released.
					task.execute();
				}
			}
		} catch (RejectedExecutionException r) {
			// Thrown by execute() when AsyncTask's executor refuses the task; the task stays in
			// mImageTasks as PENDING.
			Util.error(TAG, "RejectedExecutionException, too many concurrent AsyncTasks", r);
		}
	}

	public void setImageBitmap(String url, ImageView imageview, ProgressBar progressbar) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		// The disk check runs on the calling thread; cacheId is null, so POI images never enter
		// mCache.
		File cacheFolder = new File(getCacheDir(), "poi/" + getUrlHash(url));

		Bitmap image = readImage(cacheFolder);

		if (image == null) {
			setImageBitmap(GetImageTask.ACTION_POI, url, cacheFolder, null, imageview, progressbar);
		} else {
			imageview.setImageBitmap(image);
			if (progressbar != null)
				progressbar.setVisibility(View.INVISIBLE);
			imageview.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Always queues a task with no synchronous disk read; the task checks the cache file itself.
	 */
	public void setChannelImageBitmap(String channelName, String imageName, ImageView imageview, ProgressBar progressbar) {
		if (TextUtils.isEmpty(channelName)) {
			return;
		}
		if (TextUtils.isEmpty(imageName)) {
			return;
		}
		String url = ChannelManager.channelImageUrl(channelName, imageName);
		String fileName = imageName.substring(0, imageName.lastIndexOf("."));
		File hfile = new File(getCacheDir(), "norvatix/" + channelName + "/" + fileName);
		// Only an image named exactly "icon.png" gets the ACTION_CHANNEL_ICON action, which is
		// masked by prepareIcon.
		boolean isIcon = imageName.equals("icon.png");
		setImageBitmap(isIcon ? GetImageTask.ACTION_CHANNEL_ICON : GetImageTask.ACTION_CHANNEL, url, hfile, null, imageview, progressbar);
	}

	/**
	 * The modified file holds lastmodified as decimal text. Example: a stored "1000" with
	 * lastmodified 1000 returns false and writes nothing, while 2000 calls clearChannelImageCache,
	 * writes "2000" and returns true. A missing file or non-numeric content also leads to a write
	 * and true.
	 */
	public boolean setChannelModified(String channelName, long lastmodified) {
		File cacheDir = getCacheDir();
		File modifiedFile = new File(cacheDir, "norvatix/" + channelName + "/modified");
		File channelDir = modifiedFile.getParentFile();
		if (modifiedFile.exists()) {
			// Check if the channel is modified
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(modifiedFile);
				Scanner scanner = new Scanner(inputStream);
				if (scanner.hasNextLong()) {
					if (scanner.nextLong() != lastmodified) {
						clearChannelImageCache(channelName);
					} else {
						return false;
					}
				}

			} catch (FileNotFoundException e) {
				// The file is written again below
			} finally {
				IOUtilities.closeStream(inputStream);
			}
		}
		// The channel folder may not exist yet, and FileOutputStream needs it.
		if (!channelDir.exists()) {
			channelDir.mkdirs();
		}
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(modifiedFile);
			outputStream.write(Long.toString(lastmodified).getBytes());
		} catch (IOException e) {
			Util.error(TAG, "setChannelModified caused IOException: ", e);
		} finally {
			IOUtilities.closeStream(outputStream);
		}
		return true;
	}

	class GetImageTask extends AsyncTask<Void, Void, Bitmap> {

		/**
		 * Selects the download path in doInBackground; ACTION_CHANNEL_ICON additionally runs
		 * prepareIcon on the result.
		 */
		public static final int ACTION_POI = 1;
		public static final int ACTION_CHANNEL = 2;
		public static final int ACTION_CATEGORY = 3;
		public static final int ACTION_CHANNEL_ICON = 4;

		private final int mAction;
		private File mCacheFile;

		private String mUrl;
		private final String mCacheId;
		private final ImageView viewImage;
		private final ProgressBar viewProgressBar;

		public GetImageTask(int action, String url, File file, String cacheid, ImageView imageview, ProgressBar progressbar) {
			viewImage = imageview;
			viewProgressBar = progressbar;
			mAction = action;
			mCacheFile = file;
			// The URL is percent-decoded once here and used in that form for the download.
			mUrl = Uri.decode(url).toString();
			mCacheId = cacheid;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// A task cancelled before its work starts skips the disk read and network fetch.
			if (isCancelled()) {
				return null;
			}
			// The cache file is checked again on the worker thread, since another task may have
			// written it after this one was queued.
			Bitmap bitmap = ImageCache.this.readImage(mCacheFile);
			if (bitmap == null) {
				switch (mAction) {
				case ACTION_POI:
					// downloadPoiImage rebuilds the file path from the hash of mUrl, while the
					// other actions write straight to mCacheFile.
					bitmap = ImageCache.this.downloadPoiImage(mUrl);
					break;
				case ACTION_CHANNEL:
				case ACTION_CATEGORY:
				case ACTION_CHANNEL_ICON:
					bitmap = ImageCache.this.downloadImage(mUrl, mCacheFile);
					break;
				}
			}
			// A channel icon is masked whether it came from the cache file or the download, because
			// saveData writes the raw downloaded data.
			if(mAction == ACTION_CHANNEL_ICON) {
				bitmap = ImageCache.this.prepareIcon(bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			synchronized (mImageTasks) {
				// Balances the increment made in onPreExecute for a task that ran to completion.
				mImageTaskExecuted--;
				if (!isCancelled()) {
					// If we have a cache instance
					if (result != null && mCacheId != null)
						mCache.put(mCacheId, new SoftReference<Bitmap>(result));
					// If a task is registered for viewImage
					if (mImageTasks.containsKey(viewImage)) {
						// Get our task 
						GetImageTask task = mImageTasks.get(viewImage);
						// Only the latest task for this view may set its image
						if(task == this) {					
							// Remove task
							_removeTask(viewImage);
							// Set view properties
							viewImage.setImageBitmap(result);
							// Shown even when result is null, so a failed download leaves a
							// visible empty view.
							viewImage.setVisibility(View.VISIBLE);
							if (viewProgressBar != null)
								viewProgressBar.setVisibility(View.INVISIBLE);
						}	
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			// A cancelled task gets no onPostExecute, so one that has started gives its count back
			// here.
			synchronized (mImageTasks) {
				// A task cancelled while still PENDING never ran onPreExecute, so it must not
				// lower the count.
				if (getStatus() == AsyncTask.Status.RUNNING)
					mImageTaskExecuted--;
			}
		}

		@Override
		protected void onPreExecute() {
			synchronized (mImageTasks) {
				mImageTaskExecuted++;
			}

			if (viewProgressBar != null)
				viewProgressBar.setVisibility(View.VISIBLE);
			// Hidden until onPostExecute puts the new image in place, so a reused view does not
			// show a stale image meanwhile.
			viewImage.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}
	}
}
