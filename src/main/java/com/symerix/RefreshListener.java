package com.symerix;

/**
 * Escuchador de actualización
 */
public interface RefreshListener {
    /**
     * Takes no arguments; implementations reload whatever data they show themselves.
     */
    public void refresh();
}
