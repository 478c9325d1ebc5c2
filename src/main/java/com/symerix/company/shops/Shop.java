/*
 * Holds a shop's id, name and availability flag, read from JSON by fromJson. The setters are
 * package-private, so code outside this package can only read the values.
 */
package com.symerix.company.shops;

import org.json.JSONObject;

public class Shop {
    private String id;
    private String name;
    private boolean availability;

    public static Shop fromJson(JSONObject json) {
        Shop shop = new Shop();
        shop.setId(json.optString("shop_id"));
        shop.setName(json.optString("shop_name"));
        // optBoolean gives false when the key is missing, so such shops show as unavailable.
        shop.setAvailable(json.optBoolean("availability"));
        return shop;
    }

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public boolean isAvailable() {
        return availability;
    }

    void setAvailable(boolean availability) {
        this.availability = availability;
    }
}
