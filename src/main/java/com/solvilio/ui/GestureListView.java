/*
 * A ListView that lets an optional GestureDetector see each touch first. setGesture builds the
 * detector from the stored context, and onTouchEvent falls back to normal list handling when no
 * detector is set or the detector does not consume the event.
 */
package com.solvilio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class GestureListView extends ListView {

	GestureDetector gestureDetector;
	Context context;
	
	public void setGesture(Gesture gesture){
		gestureDetector = new GestureDetector(context,gesture);
	}
	
	public GestureListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public GestureListView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
		this.context = context;
	}
	
	public GestureListView(Context context) {
		super(context);
		this.context = context;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A consumed gesture returns true and bypasses the list's own scrolling.
		if(gestureDetector == null?false:gestureDetector.onTouchEvent(ev)) 
			return true;
	     return super.onTouchEvent(ev);
	}
}
