package com.symerix.catalog.filters.advanced;

/**
 * Interfaz para listener que maneje cambios en el rango de precios
 */
public interface PriceRangeListener {
    /**
     * Called when a drag ends. Both values are whole prices, not seek bar offsets.
     */
    void onPriceRangeChanged(int previousPrice, int newPrice);
}
