/*
 * Holds the option lists and price bounds offered by the advanced product filter, refreshed from
 * each filter reply. applyResponse updates the stored object in place, but only for categories the
 * user has not yet chosen from. This way, narrowing the results does not shrink the list a user is
 * choosing within.
 */
package com.symerix.catalog.filters.advanced;

import com.symerix.catalog.filters.SelectedFilters;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdvancedFilterOptions implements Serializable {

    private int priceMax;
    private int priceMaxMin;
    private ArrayList<FilterOption> formats;
    private ArrayList<FilterOption> servings;
    private ArrayList<FilterOption> flavors;
    private ArrayList<FilterOption> campaigns;
    private ArrayList<FilterOption> applications;
    private ArrayList<FilterOption> claims;

    /**
     * existingOptions is changed and returned, so it must not be null. Price bounds are taken only
     * while the selected maximum price is 0 and the reply carries a positive price_max. Each list
     * is replaced only when the matching selection list is null or empty. Example: with flavors
     * ["x"] selected, the stored flavors list is kept while formats, servings and the rest take
     * the reply's values.
     */
    public static AdvancedFilterOptions applyResponse(AdvancedFilterOptions existingOptions, JSONObject newOptions, SelectedFilters selectedFilters){
        if (selectedFilters.getPriceMax() == 0 && newOptions.optString("price_max") != null && newOptions.optInt("price_max") > 0) {
            existingOptions.setPriceMax(newOptions.optInt("price_max"));
            existingOptions.setPriceMaxMin(newOptions.optInt("price_max_min"));
        }
        // A category left out of the reply becomes an empty list rather than null, because
        // parseOptions returns an empty list for a missing array.
        if (selectedFilters.getFormats() == null || selectedFilters.getFormats().size() == 0) {
            existingOptions.setFormats(parseOptions(newOptions.optJSONArray("formats")));
        }
        if (selectedFilters.getServings() == null || selectedFilters.getServings().size() == 0) {
            existingOptions.setServings(parseOptions(newOptions.optJSONArray("servings")));
        }
        if (selectedFilters.getFlavors() == null || selectedFilters.getFlavors().size() == 0) {
            existingOptions.setFlavors(parseOptions(newOptions.optJSONArray("flavors")));
        }
        if (selectedFilters.getApplications() == null || selectedFilters.getApplications().size() == 0) {
            existingOptions.setApplications(parseOptions(newOptions.optJSONArray("applications")));
        }
        if (selectedFilters.getCampaigns() == null || selectedFilters.getCampaigns().size() == 0) {
            existingOptions.setCampaigns(parseOptions(newOptions.optJSONArray("campaigns")));
        }
        if (selectedFilters.getClaims() == null || selectedFilters.getClaims().size() == 0) {
            existingOptions.setClaims(parseOptions(newOptions.optJSONArray("claims")));
        }
        return existingOptions;
    }

    /**
     * Builds key/value options from an array of objects. A null array gives an empty list, entries
     * that are not objects are skipped, and a missing key or value becomes an empty string.
     */
    private static ArrayList<FilterOption> parseOptions(JSONArray ja){
        ArrayList<FilterOption> items = new ArrayList<>();
        JSONObject option;
        for(int i = 0; ja != null && i < ja.length(); i++){
            option = ja.optJSONObject(i);
            if(option != null){
                items.add(new FilterOption(option.optString("key"), option.optString("value")));
            }
        }
        return items;
    }
    public ArrayList<FilterOption> getFormats() {
        return formats;
    }

    void setFormats(ArrayList<FilterOption> formats) {
        this.formats = formats;
    }

    public ArrayList<FilterOption> getServings() {
        return servings;
    }

    void setServings(ArrayList<FilterOption> servings) {
        this.servings = servings;
    }

    public ArrayList<FilterOption> getFlavors() {
        return flavors;
    }

    void setFlavors(ArrayList<FilterOption> flavors) {
        this.flavors = flavors;
    }

    public ArrayList<FilterOption> getCampaigns() {
        return campaigns;
    }

    void setCampaigns(ArrayList<FilterOption> campaigns) {
        this.campaigns = campaigns;
    }

    public ArrayList<FilterOption> getApplications() {
        return applications;
    }

    void setApplications(ArrayList<FilterOption> applications) {
        this.applications = applications;
    }

    public ArrayList<FilterOption> getClaims() {
        return claims;
    }

    void setClaims(ArrayList<FilterOption> claims) {
        this.claims = claims;
    }

    public int getPriceMax() {
        return priceMax;
    }

    void setPriceMax(int priceMax) {
        this.priceMax = priceMax;
    }

    public int getPriceMaxMin() {
        return priceMaxMin;
    }

    void setPriceMaxMin(int priceMaxMin) {
        this.priceMaxMin = priceMaxMin;
    }
}
