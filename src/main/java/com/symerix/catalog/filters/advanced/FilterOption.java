package com.symerix.catalog.filters.advanced;

import java.io.Serializable;

/**
 * Clase que presenta una opción de filtro
 */
public class FilterOption implements Serializable {

    /** Tipo de opción de filtro (0 - Título, 1 - Separador, 2 - Opción) */
    private int type;
    /** Nombre de la opción a mostrar al usuario */
    private String label;
    /** Valor con el cual se realiza la búsqueda */
    private String key;
    /** Valor que indica si la opción está seleccionada o no */
    private boolean selected;

    /** Constructor vacío */
    public FilterOption() {
    }

    /**
     * Constructor de la clase que asigna las propiedades de la opción de filtro
     *
     * @param label Nombre de la opción a mostrar al usuario
     * @param key   Valor con el cual se realiza la búsqueda
     */
    public FilterOption(String label, String key) {
        this.label = label;
        this.key = key;
        this.selected = false;
        // Determinar tipo de item
        if (key.matches("___")) {
            // matches() tests the whole key as a regular expression, so only a key of exactly
            // three underscores is a header and exactly "SEP" a separator. Any other key is a
            // selectable option. key must not be null.
            this.type = 0;
        } else if (key.matches("SEP")) {
            this.type = 1;
        } else {
            this.type = 2;
        }
    }

    /**
     * Stays 0 (header) for objects built with the empty constructor.
     */
    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getKey() {
        return key;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
