package com.symerix.catalog.filters.advanced;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Helper de los medodos {@link View#findViewById(int)} que mejora la performance para las listas
 */
public class RowHolder {
    /** Vista con título de la cabecera */
    public TextView titleView;
    /** Layout con información de item de opción */
    public LinearLayout elementLayout;
    /** Vista con descripción de la opción */
    public TextView elementNameView;
    /** Vista con icono para opción seleccionada */
    public ImageView selectedIcon;
    /** Vista con separador */
    public View separatorView;
}
