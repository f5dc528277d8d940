package com.solvilio;

/**
 * The name most callers use for the image cache; AdPicManager holds it.
 */
public class DrawableManager {
	/**
	 * Adds nothing to AdPicManager.ImageCallback; it lets callers write
	 * DrawableManager.ImageCallback.
	 */
	public interface ImageCallback extends AdPicManager.ImageCallback {
	}

	public static AdPicManager getInstance() {
		return AdPicManager.getInstance();
	}
}
