/*
 * A LinearLayout of tab views that draws, below them, an indicator for the selected tab and a
 * full-width bottom border. setScrollPosition stores a position and a 0 to 1 offset toward the
 * next tab. onDraw then slides the indicator's edges and blends its color between the two tabs by
 * that offset. Colors come from customColorizer when it is set, else from defaultColorizer's
 * array.
 */
package com.symerix.utils.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;
    private final ColorArrayColorizer defaultColorizer;
    private int selectedPosition;
    private float selectionOffset;
    private TabColorizer customColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    private SlidingTabStrip(Context context, AttributeSet attr) {
        super(context, attr);
        // A LinearLayout skips onDraw by default, so without this the indicator would never be
        // drawn.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int colorForegroundThemed = outValue.data;
        // The border uses the theme's foreground color at alpha 38 of 255.
        final int colorForegroundFixedAlpha = withAlpha(colorForegroundThemed, (byte) 38);

        defaultColorizer = new ColorArrayColorizer();
        defaultColorizer.setColors(0xFF33B5E5);

        // 0 dp, so the border rectangle has no height.
        bottomBorderThickness = (int) (0.0F * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(colorForegroundFixedAlpha);

        selectedIndicatorThickness = (int) (3F * density);
        selectedIndicatorPaint = new Paint();
    }

    void setCustomColorizer(TabColorizer customColorizer) {
        this.customColorizer = customColorizer;
        invalidate();
    }

    /**
     * Clears the custom colorizer so these colors take effect.
     */
    void setIndicatorColors(int... colors) {
        customColorizer = null;
        defaultColorizer.setColors(colors);
        invalidate();
    }

    /**
     * position must be a valid child index, because onDraw reads that child without a null check.
     */
    void setScrollPosition(int position, float offset) {
        selectedPosition = position;
        selectionOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int tabCount = getChildCount();
        final TabColorizer tabColorizer;
        if (customColorizer != null) {
            tabColorizer = customColorizer;
        } else {
            tabColorizer = defaultColorizer;
        }

        if (tabCount > 0) {
            final View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);
            // No interpolation at rest or on the last tab, which has no next tab.
            if (selectionOffset > 0.0F && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The next color goes first, so offset 0 keeps the current color and offset 1
                    // reaches the next.
                    color = blendColors(nextColor, color, selectionOffset);
                }
                View nextTitle = getChildAt(selectedPosition + 1);
                // Each edge is linearly interpolated: at offset 0.25, moving from 0 to 100 toward
                // 100 to 220, left becomes 25 and right 130.
                left = (int) (selectionOffset * (float) nextTitle.getLeft() + (1.0F - selectionOffset) * (float) left);
                right = (int) (selectionOffset * (float) nextTitle.getRight() + (1.0F - selectionOffset) * (float) (right));
            }
            selectedIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - selectedIndicatorThickness, right, height, selectedIndicatorPaint);
        }
        canvas.drawRect(0.0F, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    private static int withAlpha(int color, byte f) {
        return Color.argb(f, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Mixes each RGB channel as color1 times ratio plus color2 times (1 - ratio) and returns an
     * opaque color; red 200 and 100 at ratio 0.25 give 125.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1.0F - ratio;
        float r = (float) Color.red(color1) * ratio + (float) Color.red(color2) * inverseRatio;
        float g = (float) Color.green(color1) * ratio + (float) Color.green(color2) * inverseRatio;
        float b = (float) Color.blue(color1) * ratio + (float) Color.blue(color2) * inverseRatio;
        return Color.rgb((int) r, (int) g, (int) b);
    }
}
