/*
 * Holds one points-history line as text; instances come only from fromJson because the constructor
 * is private, and the package-private setters leave callers outside the package read-only.
 */
package com.symerix.account.points;

import org.json.JSONObject;

public class PointsEntry {

    private String orderId;
    private String description;
    private String value;
    private String balance;
    private String date;


    private PointsEntry() {

    }

    /**
     * Every field is read with optString, so a missing key yields an empty string instead of an
     * exception, and numeric values such as value and balance are kept in their text form.
     */
    public static PointsEntry fromJson(JSONObject json) {

        PointsEntry result = new PointsEntry();

        result.setOrderId(json.optString("order_id"));
        result.setBalance(json.optString("balance"));
        result.setDate(json.optString("date"));
        result.setDescription(json.optString("description"));
        result.setValue(json.optString("value"));

        return result;
    }

    public String getOrderId() {
        return orderId;
    }

    void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }

    public String getBalance() {
        return balance;
    }

    void setBalance(String balance) {
        this.balance = balance;
    }

    public String getDate() {
        return date;
    }

    void setDate(String date) {
        this.date = date;
    }

}
