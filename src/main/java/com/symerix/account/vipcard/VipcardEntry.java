/*
 * Holds one VIP card movement as five strings. It is filled only through fromJson, since the
 * constructor is private and the setters are package-private.
 */
package com.symerix.account.vipcard;

import org.json.JSONObject;

public class VipcardEntry {
    private String reference;
    private String description;
    private String value;
    private String balance;
    private String date;

    private VipcardEntry() {}

    /**
     * optString never returns null: a missing key gives "" and a JSON null gives the text "null",
     * so callers test for both.
     */
    public static VipcardEntry fromJson(JSONObject jsonObject) {
        VipcardEntry vipcardEntry = new VipcardEntry();

        vipcardEntry.setReference(jsonObject.optString("reference"));
        vipcardEntry.setBalance(jsonObject.optString("balance"));
        vipcardEntry.setDate(jsonObject.optString("date"));
        vipcardEntry.setDescription(jsonObject.optString("description"));
        vipcardEntry.setValue(jsonObject.optString("value"));

        return vipcardEntry;
    }

    public String getReference() {
        return reference;
    }

    void setReference(String reference) {
        this.reference = reference;
    }

    public String getDescription() { return description; }

    void setDescription(String description) { this.description = description; }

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

    public String getDate() { return date; }

    void setDate(String date) { this.date = date; }
}
