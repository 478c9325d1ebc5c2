package com.symerix.catalog.filters.advanced;

import android.widget.SeekBar;

/**
 * Writes the dragged price into the fragment's selected filters and notifies the price listener
 * when the drag ends.
 */
class PriceSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final AdvancedFiltersFragment fragment;

    PriceSeekBarListener (AdvancedFiltersFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Informar de que se ha cambiado el rango de precios
        if (fragment.priceListener != null) {
            // previousPrice is the value captured in setupPriceRange, not necessarily the value
            // before this particular drag.
            fragment.priceListener.onPriceRangeChanged(fragment.currentPrice,
                                                            fragment.selectedFilters.getPriceMax());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Si la acción se ha iniciado por el usuario
        if (fromUser) {
            // Mostrar precio seleccionado
            int price = fragment.minPrice + progress;
            // fromUser skips setProgress calls made by setupPriceRange, so preparing the bar never
            // writes a price. The price is minPrice plus the offset; for example, 10 + 15 = 25.
            fragment.priceText.setText(String.valueOf(price));
            // Añadir valor del precio a los filtros
            fragment.selectedFilters.setPriceMax(price);
        }
    }
}
