/*
 * Loads images from URLs into Drawables and keeps them in a static map keyed by the URL string,
 * shared by every user of the singleton. fetchDrawable downloads and decodes on the calling
 * thread. fetchDrawableOnThread downloads on a worker thread and writes a JPEG copy into a
 * directory on external storage. It then decodes that file at half size through fetchLocal and
 * hands the result to an ImageCallback through a Handler. clear drops the map, and the fetch
 * methods recreate it on their next call.
 */
package com.solvilio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solvilio.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdPicManager {
	/**
	 * Receives the result of fetchDrawableOnThread on the thread that made the call; the drawable
	 * is null when the download or decode failed.
	 */
	public interface ImageCallback {

		public abstract void imageLoaded(Drawable imageDrawable,
				String imageUrl);

	}

	private static AdPicManager instance;

	/**
	 * Static, so the cache is shared process-wide; it is null after clear() until a fetch method
	 * creates it again.
	 */
	private static Map<String, Drawable> drawableMap;

	private AdPicManager() {

	}

	public static AdPicManager getInstance() {
		if (instance == null) {
			instance = new AdPicManager();
			AdPicManager.drawableMap = new LinkedHashMap<String, Drawable>();
		}
		return instance;
	}

	/**
	 * Sets the map to null rather than only emptying it. fetchDrawable then recreates it as a
	 * HashMap and fetchDrawableOnThread as a LinkedHashMap, while remove treats null as empty.
	 */
	public void clear() {
		if (AdPicManager.drawableMap != null) {
			AdPicManager.drawableMap.clear();
			AdPicManager.drawableMap = null;
		}
	}

	private static final File PHOTO_DIR = new File(Environment
			.getExternalStorageDirectory()
			+ "/xzcj/ad/");

	/**
	 * Copies through a 1024-byte buffer until read returns -1, then closes both streams; for
	 * example, 2500 bytes might arrive as reads of 1024, 1024 and 452.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Opening the connection does not contact the server; the getInputStream call does, and HTTP
	 * error statuses surface from it as IOException.
	 */
	public InputStream fetch(String urlString) throws MalformedURLException,
			IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		if (conn != null && conn.getInputStream() != null) {
			return conn.getInputStream();
		}
		return null;
	}

	/**
	 * On a cache hit it returns the stored drawable; otherwise it downloads on the calling thread
	 * and returns null if the URL is malformed or the request fails.
	 */
	public Drawable fetchDrawable(String urlString) {
		Drawable drawable = null;
		if (AdPicManager.drawableMap != null
				&& AdPicManager.drawableMap.containsKey(urlString)) {
			drawable = AdPicManager.drawableMap.get(urlString);
		} else {
			Log.d(getClass().getSimpleName(), "image url:" + urlString);
			try {
				InputStream is = fetch(urlString);
				// createFromStream yields null for data it cannot decode; such a result is
				// returned but not cached, so the next call downloads again.
				Drawable loaded = Drawable.createFromStream(is, "src");

				if (drawableMap == null) {
					drawableMap = new HashMap<String, Drawable>();
				}
				if (loaded != null) {
					drawableMap.put(urlString, loaded);
				}
				is.close();
				drawable = loaded;
			} catch (MalformedURLException e) {
				Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
			} catch (IOException e) {
				Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
			}
		}
		return drawable;
	}

	/**
	 * On a cache hit it returns the drawable at once; otherwise it returns null immediately and
	 * delivers the result later through imageCallback.
	 */
	public Drawable fetchDrawableOnThread(final String urlString,
			final ImageCallback imageCallback) {
		if (drawableMap == null) {
			drawableMap = new LinkedHashMap<String, Drawable>();
		}

		if (drawableMap.containsKey(urlString)) {

			return drawableMap.get(urlString);
		}

		// The no-argument Handler binds to the calling thread's Looper, so imageLoaded runs there
		// rather than on the worker; the caller therefore needs a Looper.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, urlString);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = null;
				InputStream is = null;
				File localFile = null;
				try {
					if (!PHOTO_DIR.exists()) {
						PHOTO_DIR.mkdirs();
					}
					// cached on disk under the MD5 of the URL
					localFile = new File(PHOTO_DIR, Utils.md5Sign(urlString));
					// A file already on disk skips the network, so an image downloaded once is
					// read straight from the file, even after clear().
					if (!localFile.exists() || !localFile.isFile()) {
						is = fetch(urlString);
						if (is == null) {
							throw new RuntimeException("stream is null");
						} else {
							Bitmap bm = null;
							// Decoding before writing means only bytes that BitmapFactory accepts
							// reach the cache file; anything else raises "not an image".
							byte[] data = readStream(is);
							if (data != null) {
								bm = BitmapFactory.decodeByteArray(data, 0,
										data.length);
							}
							if (bm == null) {
								throw new RuntimeException("not an image");
							}
							OutputStream stream = new FileOutputStream(
									localFile, false);
							// Re-encoded as JPEG at quality 100 whatever the source format, so any
							// transparency is dropped.
							bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
							stream.flush();
							stream.close();
							is.close();
							if (!bm.isRecycled()) {
								bm.recycle();
							}
						}
					}

					// Reading back through fetchLocal gives the same half-size result right after
					// a download as on a later disk hit.
					drawable = fetchLocal(localFile.getPath());
					if (drawable != null) {
						drawableMap.put(urlString, drawable);
					}

					// handleMessage never reads the what value of 1; only obj matters, and a null
					// obj signals failure.
					Message message = handler.obtainMessage(1, drawable);
					handler.sendMessage(message);
				} catch (Exception e) {
					// Deleting the file on any failure stops a partial or rejected file from
					// counting as a cache hit next time.
					if (localFile != null && localFile.exists()) {
						localFile.delete();
					}
					Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
					Message message = handler.obtainMessage(1, null);
					handler.sendMessage(message);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
		return null;
	}

	/**
	 * The first decode fills only the size fields of opts. The second decodes with inSampleSize 2,
	 * so an 800x600 file yields a 400x300 bitmap.
	 */
	public Drawable fetchLocal(String filePath) {
		BitmapDrawable bd = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, opts);
			opts.inSampleSize = 2;
			opts.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
			bd = new BitmapDrawable(bitmap);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "fetchLocal failed", e);
			// A failure here empties the whole in-memory cache, not only the entry for this file.
			AdPicManager.drawableMap.clear();
		}
		return bd;
	}

	public void remove(String urlString) {
		if (AdPicManager.drawableMap != null
				&& AdPicManager.drawableMap.containsKey(urlString)) {
			AdPicManager.drawableMap.remove(urlString);
		}
	}
}
