/*
 * Builds country records from JSON: an id, a display name and an optional list of regions parsed
 * one element at a time with Region.fromJson. The constructor is private, so fromJson is the only
 * way to get one, and only classes in this package can change the fields.
 */
package com.symerix.company.shops;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Country {
    private String id;
    private String name;
    private ArrayList<Region> regions;

    private Country() {

    }

    /**
     * Missing string keys become empty strings through optString. Regions stays null when the
     * regions array is absent, and an empty array gives an empty list.
     */
    public static Country fromJson(JSONObject json) {
        Country country = new Country();
        country.setId(json.optString("country_id"));
        country.setName(json.optString("country_name"));
        JSONArray regionsData = json.optJSONArray("regions");
        if (regionsData != null) {
            ArrayList<Region> regions = new ArrayList<>();
            for (int i = 0; i < regionsData.length(); i++) {
                JSONObject regionData = regionsData.optJSONObject(i);
                Region region = Region.fromJson(regionData);
                regions.add(region);
            }
            country.setRegions(regions);
        }
        return country;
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

    void setName(String name) {
        this.name = name;
    }

    public ArrayList<Region> getRegions() {
        return regions;
    }

    void setRegions(ArrayList<Region> regions) {
        this.regions = regions;
    }
}
