package com.symerix.catalog.filters.advanced;

import android.view.View;

/**
 * Row click that asks the activity to open ingredient list index, where 0 is included and 1 is
 * excluded. It does nothing when no listener is attached.
 */
class IngredientClickListener implements View.OnClickListener {
    final int index;
    final AdvancedFiltersFragment fragment;

    IngredientClickListener(AdvancedFiltersFragment fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        // Informar a la activity que padre que se ha seleccionado un ingrediente a buscar y
        // mostrar su fragmento
        if (fragment.ingredientListener != null) {
            fragment.ingredientListener.openIngredient(index);
        }
    }
}
