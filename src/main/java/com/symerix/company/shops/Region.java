/*
 * Parses a region's id and name from JSON, and instances come only from fromJson. toString returns
 * the name, so widgets that render items through toString show it.
 */
package com.symerix.company.shops;

import org.json.JSONObject;

public class Region {
    private String id;
    private String name;

    private Region() {

    }

    public static Region fromJson(JSONObject json) {
        Region region = new Region();
        // optString yields an empty string for a missing key.
        region.setId(json.optString("region_id"));
        region.setName(json.optString("region_name"));
        return region;
    }

    @Override
    public String toString() {
        return name;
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
}
