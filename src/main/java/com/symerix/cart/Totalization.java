/*
 * Holds one cart summary line, a label plus a display string, built from server JSON by fromJson
 * and read by CartFragment and BuyClickListener.
 */
package com.symerix.cart;

import org.json.JSONObject;

public class Totalization {
    private String label;
    private String value;
    private boolean discount;
    private boolean total;
    private boolean delivery;

    /**
     * Private, so instances come only from fromJson.
     */
    private Totalization() {
    }

    public static Totalization fromJson(JSONObject jsonObject) {
        Totalization adjustment = new Totalization();

        // A non-empty discount text is used as the label; otherwise the name field is used.
        if (jsonObject.optString("discount") != null && !jsonObject.optString("discount").matches("")) {
            adjustment.setLabel(jsonObject.optString("discount"));
        } else {
            adjustment.setLabel(jsonObject.optString("name"));
        }
        adjustment.setTotal(jsonObject.optBoolean("is_total"));
        adjustment.setDelivery(jsonObject.optBoolean("is_delivery"));
        adjustment.setDiscount(jsonObject.optBoolean("is_discount"));

        // Values are kept as display text: the value followed by the currency, with a leading
        // minus for discounts. For example, value 5.00, currency EUR and is_discount true give
        // "-5.00EUR".
        if (adjustment.isDiscount()) {
            adjustment.setValue("-" + jsonObject.optString("value") + jsonObject.optString("currency"));
        } else {
            adjustment.setValue(jsonObject.optString("value") + jsonObject.optString("currency"));
        }

        return adjustment;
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

    void setValue(String value) {
        this.value = value;
    }

    public boolean isDiscount() {
        return discount;
    }

    public void setDiscount(boolean discount) {
        this.discount = discount;
    }

    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }

    public boolean isDelivery() {
        return delivery;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

}
