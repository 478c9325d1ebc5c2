/*
 * Groups the options of one product under a tag. fromJson builds the set from JSON and places
 * available options before unavailable ones. The selected option is the one whose default flag is
 * set, and AttributeFragment sets that flag on exactly one option when the user picks. The set is
 * Serializable so it can travel whole in fragment arguments.
 */
package com.symerix.catalog.products.product.attributes;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttributeSet implements Serializable{

    private String productId;
    private String tag;
    private ArrayList<Attribute> attributes;

    private AttributeSet(){}

    public AttributeSet(String pid, String t){
        productId = pid;
        tag = t;
        attributes = new ArrayList<>();
    }

    /**
     * root must be non-null, and a missing attribute_list gives an empty list. An entry that is
     * not an object becomes a default, unavailable Attribute and is placed at the end.
     */
    public static AttributeSet fromJson(JSONObject root, String t){
        AttributeSet attributeSet = new AttributeSet();

        attributeSet.setProductId(root.optString("product_id"));
        attributeSet.setTag(t);

        JSONArray jsonArray = root.optJSONArray("attribute_list");
        ArrayList<Attribute> attributes = new ArrayList<>();
        // Index where the next available option is inserted. For example, input A unavailable, B
        // available, C unavailable, D available gives B, D, A, C.
        int availableCount = 0;
        if(jsonArray != null){
            for(int i = 0; i < jsonArray.length(); i++){
                Attribute att = Attribute.fromJson(jsonArray.optJSONObject(i));

                // Available attributes go first
                if(att.isAvailable()){
                    // Inserting after the available attributes already added puts available
                    // attributes before unavailable ones and keeps their input order.
                    attributes.add(availableCount++, att);
                }else{
                    attributes.add(att);
                }

            }
        }

        attributeSet.setAttributes(attributes);

        return attributeSet;
    }

    /**
     * Returns the first option flagged default, or null when none is.
     */
    public Attribute getSelected(){
        Attribute selected = null;

        for(int i = 0; i < getAttributes().size(); i++){
            if(getAttributes().get(i).isDefault()){
                selected = getAttributes().get(i);
                break;
            }
        }

        return selected;
    }

    public Attribute getSelectedAttribute(){
        Attribute selected = null;

        for(int i = 0; i < getAttributes().size(); i++){
            if(getAttributes().get(i).isDefault()){
                selected = getAttributes().get(i);
                break;
            }
        }

        return selected;
    }

    public String getProductId() {
        return productId;
    }

    void setProductId(String productId) {
        this.productId = productId;
    }

    public String getTag() {
        return tag;
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns the list held in the field; the fragment and the adapter change its elements in
     * place.
     */
    public ArrayList<Attribute> getAttributes() {
        return attributes;
    }

    void setAttributes(ArrayList<Attribute> attributes) {
        this.attributes = attributes;
    }

}
