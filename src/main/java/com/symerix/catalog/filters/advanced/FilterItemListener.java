package com.symerix.catalog.filters.advanced;

import com.symerix.catalog.Ingredient;

/**
 * Interfaz que implementa el listener para la selección o deselección de un item
 */
public interface FilterItemListener {
    /** Método que recibe el ingrediente seleccionado */
    void onIngredientChosen(Ingredient ingredient);
}
