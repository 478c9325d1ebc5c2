/*
 * Returns indicator colors from an array, cycling by position: with three colors, position 4 gets
 * colors[1].
 */
package com.symerix.utils.tabs;

class ColorArrayColorizer implements TabColorizer {

    private int[] colors;

    @Override
    public final int getIndicatorColor(int position) {
        return colors[position % colors.length];
    }

    void setColors(int... i) {
        colors = i;
    }
}
