package com.symerix.catalog.filters.advanced;

import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Helper de los medodos {@link android.view.View#findViewById(int)} que mejora la performance
 * para las listas de los items
 */
public class SectionHolder {
    /** Vista con título de la cabecera */
    public TextView titleView;
    /** Layout que contendrá las filas con elementos */
    public LinearLayout containerLayout;
}
