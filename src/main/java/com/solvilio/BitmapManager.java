/*
 * Holds decoded Bitmaps in a process-wide map keyed by path, reached through a synchronized,
 * lazily created singleton; callers check with containt, read with getBitmap and store with add.
 */
package com.solvilio;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapManager {
	private static BitmapManager instance;
	private static Map<String, Bitmap> bitMap;

	public static synchronized BitmapManager getInstance() {
		if (instance == null) {
			instance = new BitmapManager();
			BitmapManager.bitMap = new LinkedHashMap<String, Bitmap>();
		}
		return instance;
	}

	public boolean containt(String path) {
		if (bitMap != null) {
			return bitMap.containsKey(path);
		}
		return false;
	}

	public Bitmap getBitmap(String path) {
		if (bitMap != null) {
			return bitMap.get(path);
		}
		return null;
	}

	/**
	 * Recreates the map if it is null; a repeated path replaces the earlier bitmap.
	 */
	public void add(String path, Bitmap b) {
		if (bitMap == null) {
			bitMap = new LinkedHashMap<String, Bitmap>();
		}
		bitMap.put(path, b);
	}

	public Integer count() {
		return bitMap == null ? 0 : bitMap.size();
	}

	public void clear() {
		if (bitMap != null) {
			bitMap.clear();
		}
	}
}
