package com.symerix.utils.tabs;

/**
 * Gives the color for the tab at a position, used for the indicator and for the selected title
 * when no selected text color is set.
 */
public interface TabColorizer {
    /**
     * @return indicator color
     */
    int getIndicatorColor(int position);
}
