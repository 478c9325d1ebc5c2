package com.symerix.catalog.filters.advanced;

import android.view.View;

/**
 * Row click that asks the activity to open option list number index. It does nothing when
 * OptionSelectListener was not attached.
 */
class OptionClickListener implements View.OnClickListener {
    final int index;
    final AdvancedFiltersFragment fragment;

    OptionClickListener(AdvancedFiltersFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        // Informar a la activity que padre que se ha seleccionado una categoría y mostrar su
        // fragmento de opciones
        if (fragment.optionListener != null) {
            fragment.optionListener.openOption(index);
        }
    }
}
