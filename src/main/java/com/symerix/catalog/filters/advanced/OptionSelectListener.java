package com.symerix.catalog.filters.advanced;

/**
 * Interfaz para listener que maneje la selección de una opción en particular
 */
public interface OptionSelectListener {
    /**
     * selectedOption is 0 to 5, numbered as bound in AdvancedFiltersFragment.bindOptionClick.
     */
    void openOption(int selectedOption);
}
