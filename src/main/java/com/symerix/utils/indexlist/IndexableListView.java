/*
 * A ListView that, while fast scroll is enabled, owns a SideIndexer overlay and forwards drawing,
 * touches, adapter and size changes to it. It draws the overlay after the rows and offers each
 * touch to it first. A lazily created gesture detector makes a fling reveal the overlay.
 */
package com.symerix.utils.indexlist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

public class IndexableListView extends ListView{

	/**
	 * Replaces the platform fast-scroll flag; the built-in scroller is never turned on by this
	 * class.
	 */
	private boolean fastScrollOn = false;
	SideIndexer indexBar = null;
	private GestureDetector gestureDetector = null;
	
	public IndexableListView(Context context) {
		super(context);
	}
	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean isFastScrollEnabled() {
		return fastScrollOn;
	}
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		fastScrollOn = enabled;
		if (fastScrollOn){
			if (indexBar == null){ 
				// The indexer reads the current adapter and size when built; later changes reach
				// it through setAdapter and onSizeChanged.
				indexBar = new SideIndexer(getContext(), this);
			}
		}else{
			if (indexBar != null){ 
				// hide only starts a fade when the overlay is fully shown, and the reference is
				// dropped either way.
				indexBar.hide(); 
				indexBar = null;
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The overlay is painted after the list content so it sits on top.
		super.draw(canvas);  
		if (indexBar != null){
			indexBar.draw(canvas);
			// Each redraw calls show, which starts a fade-in when the overlay is hidden and
			// restarts its three second hold while it is fading out.
			indexBar.show();
		}
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent ev) {
		boolean ret = false;
		if (indexBar != null){ 
			ret = indexBar.handleTouch(ev);
		}
		if (ret){
			// A touch consumed by the index column skips normal list scrolling.
			return true;
		}else{ 
			if (gestureDetector == null) {
				gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						if (indexBar != null){
							indexBar.show();
						}
						return super.onFling(e1, e2, velocityX, velocityY);
					}
				});
			}
			// The detector only watches for flings; the event still reaches the list's own
			// scrolling below.
			gestureDetector.onTouchEvent(ev);
			return super.onTouchEvent(ev);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent (MotionEvent ev) { 
		// Returning true makes this view take every touch event before its child rows see it.
		return true;
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (indexBar != null){
			indexBar.setAdapter(adapter);
		}
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		if (indexBar != null){ 
			indexBar.updateBounds(w, h, oldw, oldh);
		}
	}
}
