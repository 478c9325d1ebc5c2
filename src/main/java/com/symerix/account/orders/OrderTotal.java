/*
 * Holds one description and value pair from an order's totals array, both kept as strings.
 * fromJson fills them with optString, so absent keys give empty strings.
 */
package com.symerix.account.orders;

import org.json.JSONObject;

public class OrderTotal {

    private String description;
    private String value;

    private OrderTotal() {
    }

    public static OrderTotal fromJson(JSONObject jo) {
        final OrderTotal ot = new OrderTotal();
        ot.setDescription(jo.optString("description"));
        ot.setValue(jo.optString("value"));
        return ot;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }
}
