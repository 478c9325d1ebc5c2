/*
 * Builds a delivery address from an order JSON object by reading six flat delivery_* keys. The
 * setters are package-private, so only code in this package, such as fromJson, can fill or change
 * the fields.
 */
package com.symerix.account.orders;

import org.json.JSONObject;

public class DeliveryAddress {

    private String deliveryName;
    private String deliveryStreetAddress;
    private String deliveryCity;
    private String deliveryPostcode;
    private String deliveryState;
    private String deliveryCountry;

    /**
     * Private, so instances come only from fromJson.
     */
    private DeliveryAddress() {
    }

    /**
     * Reads the address keys from the same object as the order itself, not from a nested one. Each
     * value comes from optString, which returns an empty string for an absent key, so no field is
     * null after this returns; for example, a payload without delivery_state gives
     * getDeliveryState() equal to "".
     */
    public static DeliveryAddress fromJson(JSONObject jo) {
        final DeliveryAddress address = new DeliveryAddress();
        address.setDeliveryName(jo.optString("delivery_name"));
        address.setDeliveryStreetAddress(jo.optString("delivery_street_address"));
        address.setDeliveryCity(jo.optString("delivery_city"));
        address.setDeliveryPostcode(jo.optString("delivery_postcode"));
        address.setDeliveryState(jo.optString("delivery_state"));
        address.setDeliveryCountry(jo.optString("delivery_country"));
        return address;
    }

    public String getDeliveryName() {
        return deliveryName;
    }

    void setDeliveryName(String deliveryName) {
        this.deliveryName = deliveryName;
    }

    public String getDeliveryStreetAddress() {
        return deliveryStreetAddress;
    }

    void setDeliveryStreetAddress(String deliveryStreetAddress) {
        this.deliveryStreetAddress = deliveryStreetAddress;
    }

    public String getDeliveryCity() {
        return deliveryCity;
    }

    void setDeliveryCity(String deliveryCity) {
        this.deliveryCity = deliveryCity;
    }

    public String getDeliveryPostcode() {
        return deliveryPostcode;
    }

    void setDeliveryPostcode(String deliveryPostcode) {
        this.deliveryPostcode = deliveryPostcode;
    }

    public String getDeliveryState() {
        return deliveryState;
    }

    void setDeliveryState(String deliveryState) {
        this.deliveryState = deliveryState;
    }

    public String getDeliveryCountry() {
        return deliveryCountry;
    }

    void setDeliveryCountry(String deliveryCountry) {
        this.deliveryCountry = deliveryCountry;
    }

}
