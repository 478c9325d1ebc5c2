/*
 * Holds one selectable product option: its name, aid, batch and expiry, the outlet batch and
 * expiry, eta, availability, alert, outlet, campaign and default flags, and a quantity. fromJson
 * builds it from a JSON object, and the copy constructor builds it from another instance. It is
 * Serializable so AttributeSet can carry it in fragment argument bundles. The default flag marks
 * the option currently chosen within its set. AttributeFragment changes that flag and the quantity
 * as the user interacts, and AttributeAdapter reads the flags to decide how each row looks.
 */
package com.symerix.catalog.products.product.attributes;

import java.io.Serializable;

import org.json.JSONObject;

public class Attribute implements Serializable{

    private String attribute, aid, batch, expiry, eta;
    private boolean available, alertRegistered, isDefault, outlet, campaign;
    private int quantity;

    private String batchOutlet, expiryOutlet;

    /**
     * Private, so instances come only from fromJson or the copy constructor.
     */
    private Attribute(){}

    /**
     * Copies attribute, aid, batch, expiry, the outlet batch and expiry, availability, the outlet
     * and default flags and the quantity. eta, alertRegistered and campaign keep their field
     * defaults, which are null and false.
     */
    public Attribute(Attribute att){
        attribute = att.getAttribute();
        aid = att.getAid();
        batch = att.getBatch();
        expiry = att.getExpiry();

        batchOutlet = att.getBatchOutlet();
        expiryOutlet = att.getExpiryOutlet();

        available = att.isAvailable();
        outlet = att.isOutlet();
        isDefault = att.isDefault();
        quantity = att.getQuantity();
    }

    /**
     * Missing keys read as empty strings or false through optString and optBoolean. A null root
     * does not throw: it yields an instance with null strings, false flags and quantity 0.
     */
    public static Attribute fromJson(JSONObject root){

        Attribute att = new Attribute();

        if (root != null) {
            att.setDefault(false);
            // Starting at 1 means a freshly parsed option already counts as one unit when its
            // quantity selector is shown.
            att.setQuantity(1);
            att.setAttribute(root.optString("attribute"));
            att.setAid(root.optString("aid"));
            att.setAvailable(root.optBoolean("available"));
            att.setAlertRegistered(root.optBoolean("alert_registered"));
            att.setBatch(root.optString("batch"));
            att.setExpiry(root.optString("expiry"));

            att.setBatchOutlet(root.optString("batch_outlet"));
            att.setExpiryOutlet(root.optString("expiry_outlet"));

            att.setEta(root.optString("eta"));
            att.setOutlet(root.optBoolean("is_outlet"));

            // Only the key's presence matters here: a campaign key with any value, even false,
            // sets the flag.
            att.setCampaign(root.has("campaign"));

            // Without an is_default key the option starts unselected.
            if(root.has("is_default")){
                att.setDefault(root.optBoolean("is_default"));
            }else{
                att.setDefault(false);
            }
        }

        return att;
    }

    public String getAttribute() {
        return attribute;
    }

    void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public String getAid() {
        return aid;
    }

    void setAid(String aid) {
        this.aid = aid;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getEta() {
        return eta;
    }

    void setEta(String eta) {
        this.eta = eta;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isOutlet() {
        return outlet;
    }

    void setOutlet(boolean outlet) {
        this.outlet = outlet;
    }

    public String getBatchOutlet() {
        return batchOutlet;
    }

    void setBatchOutlet(String batchOutlet) {
        this.batchOutlet = batchOutlet;
    }

    public String getExpiryOutlet() {
        return expiryOutlet;
    }

    void setExpiryOutlet(String expiryOutlet) {
        this.expiryOutlet = expiryOutlet;
    }

    public boolean isCampaign() {
        return campaign;
    }

    void setCampaign(boolean campaign) {
        this.campaign = campaign;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isAlertRegistered() {
        return alertRegistered;
    }

    public void setAlertRegistered(boolean alertRegistered) {
        this.alertRegistered = alertRegistered;
    }
}
