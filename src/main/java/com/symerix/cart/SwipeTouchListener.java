/*
 * Tracks a swipe on one row. On down it records the start x and the row height, on move it turns
 * the distance into an offset, and on release it snaps the offset open or shut. After each handled
 * event it lays out the left menu, the content and the right menu of the row's view holder at that
 * offset. The fragment shares one listener instance across all rows, so its fields describe only
 * the gesture in progress.
 */
package com.symerix.cart;

import android.view.MotionEvent;
import android.view.View;

// slides a cart row horizontally to reveal its side menus
class SwipeTouchListener implements View.OnTouchListener {
    private int lastX = 0;
    private int downX = 0;
    /**
     * Current horizontal shift in pixels, positive to the right; reset to 0 on each down.
     */
    private int offset = 0;
    /**
     * Screen width in pixels, used as the width of the row content.
     */
    final int width;
    final CartFragment owner;
    int rowHeight;
    final float density;
    public CartItemViewHolder holder;

    SwipeTouchListener(CartFragment fragment, int width, float density) {
        this.owner = fragment;
        this.width = width;
        this.density = density;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        holder = (CartItemViewHolder) v.getTag();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            offset = 0;
            downX = (int) event.getX();
            lastX = (int) event.getX();
            holder = (CartItemViewHolder) v.getTag();

            rowHeight = v.getMeasuredHeight();

            // Child rows take the gesture but are never moved.
            if (holder.child)
                return true;

            holder.leftMenu.layout(0, 0, offset, rowHeight);
            holder.rightMenu.layout(offset + width, 0, width, rowHeight);
            holder.totalLayout.layout(offset, 0, offset + width, rowHeight);

        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            lastX = (int) event.getX();

            // Beyond 10 dp in either direction, the list is told not to intercept, so vertical
            // scrolling cannot take over a horizontal swipe. At density 2 that means beyond 20 px.
            offset = lastX - downX;
            if (offset > 10 * density || offset < -10 * density)
                owner.listView.requestDisallowInterceptTouchEvent(true);

        } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {

            // On release the row snaps. More than 101 dp right locks it open at 101 dp, more than
            // 70 dp left locks it at -70 dp, and anything smaller closes it. At density 2, a 250
            // px drag settles at 202 px, and a -100 px drag, which is short of 140 px, closes.
            if (offset > 101 * density) {
                offset = (int) (101 * density);
                downX = lastX = 0;
            } else if (offset < -70 * density) {
                offset = (int) (-70 * density);
                downX = lastX = 0;
            } else {
                offset = 0;
                downX = lastX = 0;
                owner.listView.requestDisallowInterceptTouchEvent(false);
            }

        } else {
            return false;
        }

        if (holder == null) {
            return true;
        }

        if (holder.child) {
            return true;
        }

        // The left menu spans 0 to offset, the content shifts by offset, and the right menu starts
        // where the content ends.
        holder.leftMenu.layout(0, 0, offset, rowHeight);
        holder.totalLayout.layout(offset, 0, offset + width, rowHeight);
        holder.rightMenu.layout(offset + width, 0, width, rowHeight);

        return true;
    }
}
