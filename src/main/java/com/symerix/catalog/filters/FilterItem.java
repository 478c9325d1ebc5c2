/*
 * Turns one JSON category node and its nested children into a flat, depth-first list of filter
 * rows. Each row records its depth so a list adapter can indent it. Parsed rows start unselected;
 * selection changes later through the public setter.
 */
package com.symerix.catalog.filters;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

class FilterItem  implements Serializable {
    private String id;
    private String name;
    private int productCount;
    private int level;
    private boolean selected;

    private FilterItem() {
    }

    /**
     * Returns the node itself first, then each child's whole subtree in array order, so a subtree
     * always sits directly after its parent. Example: a root at level 0 with children A (holding
     * A1) and B yields root(0), A(1), A1(2), B(1). A missing id or name becomes an empty string
     * and a missing count becomes 0.
     */
    public static ArrayList<FilterItem> parseTree(JSONObject element, int level){
        ArrayList<FilterItem> items = new ArrayList<>();

        FilterItem item = new FilterItem();

        item.setId(element.optString("id"));
        item.setName(element.optString("name"));
        item.setProductCount(element.optInt("product_count"));
        item.setSelected(false);
        item.setLevel(level);

        items.add(item);

        if(element.has("children") && element.optJSONArray("children") != null
                && element.optJSONArray("children").length() > 0) {
            for(int i = 0; i < element.optJSONArray("children").length(); i++){
                JSONObject child = element.optJSONArray("children").optJSONObject(i);
                // Entries of the children array that are not JSON objects are skipped.
                if(child!= null){
                    ArrayList<FilterItem> childItems = parseTree(child, level + 1);
                    items.addAll(childItems);
                }
            }
        }
        return items;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    public int getProductCount() {
        return productCount;
    }

    void setProductCount(int productCount) {
        this.productCount = productCount;
    }

    public int getLevel() {
        return level;
    }

    void setLevel(int level) {
        this.level = level;
    }
}
