/*
 * Gesture listener that ignores its context and overrides nothing, keeping every default callback.
 */
package com.solvilio.ui;

import android.content.Context;
import android.view.GestureDetector;

/**
 * GestureListView的手势监听，默认不处理任何手势
 */
public class Gesture extends GestureDetector.SimpleOnGestureListener {

	public Gesture(Context context) {
	}

}
