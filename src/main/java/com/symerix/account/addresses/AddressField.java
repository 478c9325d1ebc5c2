/*
 * One keyed, labelled value of an address, read from JSON and looked up by key through Address.
 */
package com.symerix.account.addresses;

import java.io.Serializable;

import org.json.JSONObject;

public class AddressField implements Serializable {
    private String key;
    private String label;
    private String value;
    private String extraData;

    /**
     * Private, so fromJson is the only way to create an instance.
     */
    private AddressField(){

    }

    /**
     * Missing keys become empty strings.
     */
    public static AddressField fromJson(JSONObject json){
        AddressField field = new AddressField();
        field.setKey(json.optString("key"));
        field.setLabel(json.optString("label"));
        field.setValue(json.optString("value"));
        return field;
    }

    public boolean hasValue(){
        // False for null or empty, since matches("") is true only for the empty string; a single
        // space counts as a value.
        return !(value == null || value.matches(""));
    }

    public String getKey(){
        return key;
    }

    void setKey(String key){
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
