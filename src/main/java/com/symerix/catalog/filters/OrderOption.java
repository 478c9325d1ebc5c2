package com.symerix.catalog.filters;

/**
 * Object for order spinner options. All it needs is a label and a value.
 */
class OrderOption {
    private int value;
    private String label;

    public OrderOption(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public int getValue() {
        return value;
    }

    /**
     * The spinner's ArrayAdapter displays toString, so the label is the text users see.
     */
    @Override
    public String toString() {
        return label;
    }
}
