/*
 * Scales bitmaps, from memory or a file path, to an exact size.
 */
package com.solvilio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageOper {
	/**
	 * 缩放成指定宽高的缩略图
	 */
	public static Bitmap createBitmapThumbnail(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		// The aspect ratio is not kept, so 400x200 scaled to 100x100 is squeezed.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static Bitmap createBitmapThumbnail(String path, int width, int height) {
		// decodeFile yields null for an unreadable file, and that null is returned unchanged.
		return createBitmapThumbnail(BitmapFactory.decodeFile(path), width, height);
	}
}
