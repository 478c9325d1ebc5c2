package com.symerix.catalog.filters.advanced;

/**
 * Interfaz que implementa el listener para pasar a buscar un ingrediente a añadir o eliminar de una
 * lista
 */
public interface IngredientSelectListener {
    /**
     * selectedIngredient is 0 for the included list and 1 for the excluded list.
     */
    void openIngredient(int selectedIngredient);
}
