package com.symerix;

/**
 * Escuchador de una acción que debe ejecutarse
 */
public interface ActionListener {
    /**
     * Takes and returns nothing; implementations capture any state they need.
     */
    void perform();
}
