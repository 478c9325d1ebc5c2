/*
 * Holds the filter choices for a product list and converts them to and from the JSON used by the
 * filter service. fromJson builds an instance from a response's products_filters object, where
 * basic values are flat keys and advanced values sit under advanced_values; toJson writes a
 * request body that nests basic values under basic_values. The two formats differ, for example
 * current_order is read but order is written, and the ingredient lists are written as ids but
 * never read. The section starts from the user's preferences in the private constructor, and the
 * list setters store the list passed in, so callers share it.
 */
package com.symerix.catalog.filters;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import com.symerix.catalog.Ingredient;
import com.symerix.prefs.AppPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents all the selected filters in the list of products. Filters include application, category, flavor, format, manufacturer and serving.
 * Meant to be serialized and deserialized to JSON.
 */
public class SelectedFilters implements Serializable {
    // Basic values
    private String sectionId;
    /**
     * Strings parsed by fromJson default to an empty string when the key is missing, and
     * applySelectedFilters clears an id by setting an empty string.
     */
    private String manufacturerId;
    private String ingredientId;
    private String categoryId;
    /**
     * Read from current_order and written as order; the order spinner compares its option values
     * with this number.
     */
    private int order;
    private String campaignId;
    private int reload;
    private String target;
    // Advanced values
    private ArrayList<String> formats;
    private ArrayList<String> servings;
    private ArrayList<String> flavors;
    /**
     * Zero after clearSelections and when advanced_values has no price_max.
     */
    private int priceMax;
    private ArrayList<String> campaigns;
    private ArrayList<String> applications;
    /**
     * Never filled by fromJson; they stay null until set, and toJson then writes empty arrays.
     */
    private ArrayList<Ingredient> includedIngredients;
    private ArrayList<Ingredient> excludedIngredients;
    private ArrayList<String> claims;

    /**
     * Reads the section from preferences on every construction, so fromJson results start with the
     * preference section until a caller overrides it.
     */
    private SelectedFilters(Context context) {
        AppPreferences userPreferences = new AppPreferences(context);
        sectionId = userPreferences.getSectionId();
    }

    /**
     * Creates a new SelectedFilters object from its JSON representation.
     * @param jsonFilter The JSON representation of this SelectedFilters.
     * @return A SelectedFilters object based on the JSON passed.
     */
    public static SelectedFilters fromJson(Context context, JSONObject jsonFilter) {
        // Expects the object to contain an advanced_values object; the basic keys may be missing
        // and fall back to an empty string or 0.
        SelectedFilters filter = new SelectedFilters(context);
        // Basic values
        String manufacturerId = jsonFilter.optString("manufacturer_id");
        filter.setManufacturerId(manufacturerId);
        String categoryId = jsonFilter.optString("category_id");
        filter.setCategoryId(categoryId);
        String ingredientId = jsonFilter.optString("ingredient_id");
        filter.setIngredientId(ingredientId);
        String campaignId = jsonFilter.optString("campaign_id");
        filter.setCampaignId(campaignId);
        int reload = jsonFilter.optInt("reload");
        filter.setReload(reload);
        String target = jsonFilter.optString("target");
        filter.setTarget(target);
        int order = jsonFilter.optInt("current_order");
        filter.setOrder(order);
        // Advanced values
        JSONObject advancedValues = jsonFilter.optJSONObject("advanced_values");
        int priceMax = advancedValues.optInt("price_max");
        filter.setPriceMax(priceMax);
        JSONArray formats = advancedValues.optJSONArray("formats");
        // parseStringList turns a missing array into an empty list, so every list read here is
        // non-null afterwards.
        filter.setFormats(parseStringList(formats));
        JSONArray servings = advancedValues.optJSONArray("servings");
        filter.setServings(parseStringList(servings));
        JSONArray flavors = advancedValues.optJSONArray("flavors");
        filter.setFlavors(parseStringList(flavors));
        JSONArray campaigns = advancedValues.optJSONArray("campaigns");
        filter.setCampaigns(parseStringList(campaigns));
        JSONArray applications = advancedValues.optJSONArray("applications");
        filter.setApplications(parseStringList(applications));
        JSONArray claims = advancedValues.optJSONArray("claims");
        filter.setClaims(parseStringList(claims));
        // The section from preferences and the null ingredient lists are left for the caller to
        // set.
        return filter;
    }

    /**
     * Returns a JSON object representing the whole SelectedFilters object.
     * @return A JSON object representing the whole SelectedFilters object
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject basicValues = new JSONObject();
        // putOpt skips a key whose value is null, so null string fields are left out of the body
        // while empty strings are sent.
        basicValues.putOpt("section_id", getSectionId());
        basicValues.putOpt("manufacturer_id", getManufacturerId());
        basicValues.putOpt("ingredient_id", getIngredientId());
        basicValues.putOpt("category_id", getCategoryId());
        basicValues.putOpt("order", getOrder());
        basicValues.putOpt("campaign_id", getCampaignId());
        basicValues.putOpt("reload", getReload());
        basicValues.putOpt("target", getTarget());
        JSONObject advancedValues = new JSONObject();
        advancedValues.putOpt("price_max", getPriceMax());
        advancedValues.putOpt("formats", toJsonArray(getFormats()));
        advancedValues.putOpt("servings", toJsonArray(getServings()));
        advancedValues.putOpt("flavors", toJsonArray(getFlavors()));
        advancedValues.putOpt("campaigns", toJsonArray(getCampaigns()));
        advancedValues.putOpt("applications", toJsonArray(getApplications()));
        // Ingredients are sent as their ids only; a null list becomes an empty array.
        advancedValues.putOpt("ing_included", toJsonArrayOfIds(getIncludedIngredients()));
        advancedValues.putOpt("ing_excluded", toJsonArrayOfIds(getExcludedIngredients()));
        advancedValues.putOpt("claims", toJsonArray(getClaims()));
        json.putOpt("basic_values", basicValues);
        json.putOpt("advanced_values", advancedValues);
        return json;
    }

    /**
     * Clears all advanced filter selections.
     */
    public void clearSelections() {
        // The basic values, such as the ids, order and section, are kept; new empty lists make
        // toJson send empty arrays instead of omitting them.
        setFormats(new ArrayList<String>());
        setServings(new ArrayList<String>());
        setFlavors(new ArrayList<String>());
        setPriceMax(0);
        setCampaigns(new ArrayList<String>());
        setApplications(new ArrayList<String>());
        setIncludedIngredients(new ArrayList<Ingredient>());
        setExcludedIngredients(new ArrayList<Ingredient>());
        setClaims(new ArrayList<String>());
    }

    private static ArrayList<String> parseStringList(JSONArray json) {
        ArrayList<String> list = new ArrayList<>();
        if (json != null) {
            // Parse the jsonArray to get the String values
            for (int i = 0; i < json.length(); i++) {
                // optString converts non-string elements to text, so numbers in the array become
                // their string form.
                list.add(json.optString(i));
            }
        }
        return list;
    }

    /**
     * A null list yields an empty array, and the order of the list is kept because each value is
     * put at its own index.
     */
    private static JSONArray toJsonArray(ArrayList<String> list) {
        JSONArray jsonArray = new JSONArray();
        if (list != null) {
            // Parse the String values to populate the JSONArray
            for (int i = 0; i < list.size(); i++) {
                try {
                    jsonArray.put(i, list.get(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArray;
    }

    private static JSONArray toJsonArrayOfIds(ArrayList<Ingredient> list) {
        JSONArray jsonArray = new JSONArray();
        if (list != null) {
            // Add the ids of the ingredients to the JSONArray
            for (int i = 0; i < list.size(); i++) {
                try {
                    jsonArray.put(i, list.get(i).getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArray;
    }

    /**
     * Removes the included ingredient with the given id.
     * @param id The id of the ingredient to remove.
     */
    public void removeIncludedIngredient(String id) {
        // Only the first equal id is removed, and a null list is left as is.
        if (includedIngredients != null) {
            for (int i = 0; i < includedIngredients.size(); i++) {
                if (includedIngredients.get(i).getId().equals(id)) {
                    includedIngredients.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Removes the excluded ingredient with the given id.
     * @param id The id of the ingredient to remove.
     */
    public void removeExcludedIngredient(String id) {
        // Same rule as removeIncludedIngredient: only the first ingredient with an equal id is
        // removed, and a null list is left as is.
        if (excludedIngredients != null) {
            for (int i = 0; i < excludedIngredients.size(); i++) {
                if (excludedIngredients.get(i).getId().equals(id)) {
                    excludedIngredients.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns the id of the Section initially loaded by the user, and used as base for the filter requests and queries.
     * @return The id of the Section initially loaded by the user.
     */
    String getSectionId() {
        // Package-private; FilterResponseListener reads it to carry the section over into the
        // filters it rebuilds.
        return sectionId;
    }

    public void setSectionId(String sectionId) {
        this.sectionId = sectionId;
    }

    public String getManufacturerId() {
        return manufacturerId;
    }

    public void setManufacturerId(String manufacturerId) {
        this.manufacturerId = manufacturerId;
    }

    String getIngredientId() {
        return ingredientId;
    }

    void setIngredientId(String ingredientId) {
        this.ingredientId = ingredientId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    String getCampaignId() {
        return campaignId;
    }

    void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    int getReload() {
        return reload;
    }

    void setReload(int reload) {
        this.reload = reload;
    }

    String getTarget() {
        return target;
    }

    void setTarget(String target) {
        this.target = target;
    }

    public ArrayList<String> getFormats() {
        return formats;
    }

    public void setFormats(ArrayList<String> formats) {
        this.formats = formats;
    }

    public ArrayList<String> getServings() {
        return servings;
    }

    public void setServings(ArrayList<String> servings) {
        this.servings = servings;
    }

    public ArrayList<String> getFlavors() {
        return flavors;
    }

    public void setFlavors(ArrayList<String> flavors) {
        this.flavors = flavors;
    }

    public int getPriceMax() {
        return priceMax;
    }

    public void setPriceMax(int priceMax) {
        this.priceMax = priceMax;
    }

    public ArrayList<String> getCampaigns() {
        return campaigns;
    }

    public void setCampaigns(ArrayList<String> campaigns) {
        this.campaigns = campaigns;
    }

    public ArrayList<String> getApplications() {
        return applications;
    }

    public void setApplications(ArrayList<String> applications) {
        this.applications = applications;
    }

    public ArrayList<Ingredient> getIncludedIngredients() {
        return includedIngredients;
    }

    /**
     * The list is stored by reference, so after FilterResponseListener copies it the old and new
     * SelectedFilters share one list.
     */
    public void setIncludedIngredients(ArrayList<Ingredient> includedIngredients) {
        this.includedIngredients = includedIngredients;
    }

    public ArrayList<Ingredient> getExcludedIngredients() {
        return excludedIngredients;
    }

    public void setExcludedIngredients(ArrayList<Ingredient> excludedIngredients) {
        this.excludedIngredients = excludedIngredients;
    }

    public ArrayList<String> getClaims() {
        return claims;
    }

    public void setClaims(ArrayList<String> claims) {
        this.claims = claims;
    }

}
