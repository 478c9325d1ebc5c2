/*
 * Holds one referred customer as read from JSON by fromJson, with plain getters and setters;
 * ReferralsAdapter uses it to draw a row's name, avatar or initial badge, and blocked marker.
 */
package com.symerix.account.referrals;

import org.json.JSONObject;

public class ReferralCustomer {

    private String customerId;
    private String name;
    private String lastName;
    private String profileImage;
    private boolean available;
    private boolean hasOrders;

    /**
     * String fields fall back to an empty string and both flags to false when their keys are
     * missing.
     */
    public static ReferralCustomer fromJson(JSONObject json) {

        ReferralCustomer result = new ReferralCustomer();

        result.setCustomerId(json.optString("customer_id"));
        result.setName(json.optString("name"));
        result.setLastName(json.optString("lastname"));
        result.setProfileImage(json.optString("profile_image"));
        result.setAvailable(json.optBoolean("available"));
        // This flag comes from the camelCase key "hasOrders", unlike the snake_case keys above;
        // ReferralsAdapter shows the blocked marker unless both this and available are true.
        result.setHasOrders(json.optBoolean("hasOrders"));

        return result;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean hasOrders() {
        return hasOrders;
    }

    public void setHasOrders(boolean hasOrders) {
        this.hasOrders = hasOrders;
    }
}
