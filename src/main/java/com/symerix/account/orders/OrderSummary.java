/*
 * Holds the fields of one entry in the customer's order list, built only through fromJson, since
 * the constructor is private.
 */
package com.symerix.account.orders;

import org.json.JSONObject;

public class OrderSummary {
    private String orderId;
    private String date;
    private String paymentMethod;
    private String status;
    private String total;

    private OrderSummary() {
    }

    /**
     * Missing keys become empty strings through optString; the total joins the formatted amount
     * and the currency with no space, so "120.50" and "€" give "120.50€".
     */
    public static OrderSummary fromJson(JSONObject json) {
        OrderSummary os = new OrderSummary();
        os.setDate(json.optString("date"));
        os.setOrderId(json.optString("order_id"));
        os.setPaymentMethod(json.optString("payment_method"));
        os.setStatus(json.optString("status"));
        os.setTotal(json.optString("total_formatted") + json.optString("currency"));
        return os;
    }

    public String getOrderId() {
        return orderId;
    }

    void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getDate() {
        return date;
    }

    void setDate(String date) {
        this.date = date;
    }

    void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getStatus() {
        return status;
    }

    void setStatus(String status) {
        this.status = status;
    }

    public String getTotal() {
        return total;
    }

    void setTotal(String total) {
        this.total = total;
    }
}
