/*
 * Draws a translucent letter column at the right edge of a list, with a large preview bubble for
 * the touched section. Touching the column jumps the list to that section via the adapter's
 * SectionIndexer. A small state machine driven by handler message 0 controls visibility: 0 hidden,
 * 1 fading in, 2 fully shown, 3 held for three seconds then fading out. The owning list calls
 * draw, show, handleTouch, setAdapter and updateBounds.
 */
package com.symerix.utils.indexlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

class SideIndexer 
{
	/**
	 * Opacity multiplier from 0 to 1 applied to the background and letters while fading.
	 */
	float alpha;
	int state = 0;
	
	/**
	 * selectedIndex is -1 when no section is being touched; the bubble is drawn only while it is 0
	 * or more.
	 */
	private int width, height, selectedIndex = -1;
	private boolean touching = false;
	ListView listView = null;
	private SectionIndexer sectionIndexer = null;
	private String[] sections = null;
	private RectF bounds;
	private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(state){
            case 1:
                // Each 10 ms tick closes 20 percent of the gap to 1, so alpha follows 1 - 0.8^n
                // and passes 0.9 on the eleventh tick, about 110 ms.
                alpha += (1f - alpha) * 0.2;
                if (alpha > 0.9){
                    alpha = 1f;
                    setState(2);
                }
                listView.invalidate();
                // This tick still arrives after the switch to state 2, and that case then moves
                // straight on to state 3.
                scheduleMessage(10);
                break;
            case 2:
                // Entering state 3 resets alpha to 1 and delays the next tick by three seconds
                // before fading starts.
                setState(3);
                break;
            case 3:
                // The fade-out mirrors the fade-in: alpha is 0.8^n and drops below 0.1 on the
                // eleventh tick.
                alpha -= alpha * 0.2;
                if (alpha < 0.1){
                    alpha = 0f;
                    setState(0);
                }
                listView.invalidate();
                scheduleMessage(10);
                break;  
            }
        }
	};
	private final float density;
	private final float scaledDensity;
	private final float letterColumnWidth;
	private final float margin;
	private final float bubblePadding;
	
	public SideIndexer(Context context, ListView list){
		// Density independent metrics
		this.density = context.getResources().getDisplayMetrics().density;
		this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		
		this.listView = list;
		this.setAdapter(listView.getAdapter());

		// Column width, inset from the list edges and bubble padding are fixed in dp, so 15 dp
		// becomes 30 px at density 2.
		this.letterColumnWidth = 15 * density;
		this.margin = 10 * density;
		this.bubblePadding = 5 * density;
		// The list may not be laid out yet, giving a zero size until onSizeChanged calls
		// updateBounds again.
		updateBounds(listView.getWidth(), listView.getHeight(), 0, 0);
	}
	
	public void draw (Canvas canvas){
		if (state == 0) return;
		// Background drawing
		Paint paint = new Paint();    
		paint.setColor(Color.parseColor("#999999")); 
		paint.setAlpha((int)(64 * alpha)); // 0..255  
		paint.setAntiAlias(true);
		// The background alpha peaks at 64 of 255 when alpha is 1.
		canvas.drawRoundRect(bounds, 5 * density, 5 * density, paint);
		if (sections != null && sections.length > 0){
			// Preview bubble drawing
			if (selectedIndex >= 0){ 
	            Paint bubblePaint = new Paint();    
	            bubblePaint.setColor(Color.parseColor("#ff229e")); 
	            bubblePaint.setAlpha(96); // 0..255  
	            bubblePaint.setAntiAlias(true);
	            bubblePaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));
	            Paint textPaint = new Paint(); 
	            textPaint.setColor(0xffffffff);
	            textPaint.setAntiAlias(true);
	            textPaint.setTextSize(50 * scaledDensity);
	            float descent = textPaint.descent();
	            float textWidth = textPaint.measureText(sections[selectedIndex]);
	            // The bubble is a square whose side equals the text line height plus padding on
	            // both sides, centred in the whole list.
	            float bubbleSize = 2 * bubblePadding + descent - textPaint.ascent();
	            RectF bubble = new RectF((width - bubbleSize) / 2, (height - bubbleSize) / 2, (width - bubbleSize) / 2 + bubbleSize, (height - bubbleSize) / 2 + bubbleSize);
	            canvas.drawRoundRect(bubble, 5 * density, 5 * density, bubblePaint);
	            canvas.drawText(sections[selectedIndex], bubble.left + (bubbleSize - textWidth) / 2 - 1, bubble.top + bubblePadding  - textPaint.ascent() + 1, textPaint);
			}
            
			// Side letter drawing
	        Paint textPaint = new Paint(); 
            textPaint.setColor(0xffffffff);
            textPaint.setAlpha((int)(255 * alpha)); // 0..255 
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(12 * scaledDensity);
            
            // Getting height for each section
            float sectionHeight = (bounds.height() - 2 * margin) / sections.length;
            // Getting text offset related to section height
            float textOffset  = (sectionHeight - (textPaint.descent() - textPaint.ascent())) / 2;
            for (int i = 0; i < sections.length; i++){   
                float paddingLeft = (letterColumnWidth - textPaint.measureText(sections[i])) / 2; 
                canvas.drawText(sections[i], bounds.left + paddingLeft, bounds.top + margin + i * sectionHeight + textOffset - textPaint.ascent(), textPaint);
            }
		}
	}
	
	  public boolean handleTouch (final MotionEvent ev) {
	        switch(ev.getAction()){ 
	        case MotionEvent.ACTION_DOWN: 
	            // Presses start only while the overlay is visible and inside the column; state 2
	            // cancels any pending fade so the column stays up while held.
	            if (state != 0 && isInside(ev.getX(), ev.getY())){
	                setState(2); 
	                touching = true;
	                selectedIndex = sectionForY(ev.getY()); 
	                if (listView != null && sectionIndexer != null){
	                    listView.setSelection(sectionIndexer.getPositionForSection(selectedIndex));
	                }
	                return true;
	            }
	            break;
	        case MotionEvent.ACTION_UP: 
	            if (touching){ 
	                touching = false;
	                selectedIndex = -1;
	            }
	            // Releasing starts the three second hold and then the fade.
	            if (state == 2){ 
	                setState(3); 
	            }
	            break;
	        case MotionEvent.ACTION_MOVE:
	            // Once a press starts in the column, every move is consumed even outside it, but
	            // only moves inside change the section.
	            if (touching){ 
	                if (isInside(ev.getX(), ev.getY())){
	                    selectedIndex = sectionForY(ev.getY()); 
	                    if (listView != null && sectionIndexer != null){
	                        listView.setSelection(sectionIndexer.getPositionForSection(selectedIndex)); 
	                    }
	                }
	                return true;
	            }
	            break;
	        }
	        return false;
	    }
	    
	    public void updateBounds (int w, int h, int oldw, int oldh) { 
	        width = w;
	        height = h;
	        // The column sits against the right edge, inset by the margin; at density 2 and width
	        // 720 it spans x 670 to 700.
	        bounds = new RectF(this.width - margin - letterColumnWidth, margin, this.width - margin, height - margin);
	    }
	    
	    public void show () {
	        if (state == 0){ 
	            setState(1);
	        }else if (state == 3){ 
	            // Re-entering state 3 resets alpha to 1 and restarts the three second delay.
	            setState(3);
	        }
	    }
	    
	    public void hide () { 
	        if (state == 2){
	            setState(3);
	        }
	    }
	    
	    public void setAdapter (Adapter adapter) { 
	        if (adapter instanceof SectionIndexer){
	            sectionIndexer = (SectionIndexer)adapter; 
	            // getSections must return an actual String array or the cast throws; adapters that
	            // are not SectionIndexers leave the previous sections in place.
	            sections = (String [])sectionIndexer.getSections();
	        }
	    }
	    
	    private void setState (int state) { 
	        if (state < 0 || state > 3){
	        	return;
	        }
	        this.state = state;
	        switch(this.state){ 
	        case 0:
	        	handler.removeMessages(0);
	            break;
	        case 1:
	            alpha = 0;
	            scheduleMessage(0);
	            break;
	        case 2:
	            handler.removeMessages(0);
	            break;
	        case 3:
	            alpha = 1;
	            scheduleMessage(3000);
	            break;
	        }
	    }
	    
	    private boolean isInside (float x, float y) { 
	        // Only the left edge is checked horizontally, so any x at or right of the column
	        // counts as inside.
	        return x >= this.bounds.left && y >= this.bounds.top && y <= this.bounds.top + this.bounds.height();
	    }
	    
	    private int sectionForY (float y) {
	        if (sections == null || sections.length == 0 || y < bounds.top + margin) return 0;
	        if (y >= bounds.top + bounds.height() - margin) return sections.length - 1;
	        // With top 10, height 500, margin 10 and 5 sections, each slot is 96 px, so y 130
	        // gives (130 - 20) / 96, section 1; y above the inner top gives 0 and y at or below
	        // the inner bottom gives the last section.
	        return(int)((y - bounds.top - margin) / ((bounds.height() - 2 * margin) / sections.length));
	    }
	    
	    private void scheduleMessage(long delay){
	        // Removing pending messages first keeps at most one animation tick queued.
	        handler.removeMessages(0);
	        handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
	    }
}
