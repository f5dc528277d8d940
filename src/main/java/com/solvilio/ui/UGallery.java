/*
 * Gallery subclass that adds no behavior; its two-argument constructor lets layouts inflate it by
 * class name.
 */
package com.solvilio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 团购首页的广告画廊(layout tuangou_gallery 与 tuangou 里的 ugallery)
 */
@SuppressWarnings("deprecation")
public class UGallery extends Gallery {

	public UGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
