/*
 * Models one account order parsed from a JSON object. fromJson reads the scalar fields, builds the
 * DeliveryAddress from the same object, and turns the products and totals arrays into lists of
 * OrderProduct and OrderTotal. Most setters are package-private, so outside this package only
 * status and invoiceId can be changed after parsing.
 */
package com.symerix.account.orders;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Order {

    private String orderId;
    private String status;
    private DeliveryAddress address;
    private ArrayList<OrderProduct> products;
    private ArrayList<OrderTotal> totals;
    private String currency;
    /**
     * The null initializer lasts only until fromJson runs, since optString stores an empty string
     * when order_invoice_id is absent.
     */
    private String invoiceId = null;

    private Order() {
    }

    public static Order fromJson(JSONObject jo) {
        final Order order = new Order();
        order.setOrderId(jo.optString("order_id"));
        order.setStatus(jo.optString("status"));
        order.setCurrency(jo.optString("currency"));
        // The address keys sit at the top level of the order object, so the whole object is
        // passed.
        order.setAddress(DeliveryAddress.fromJson(jo));

        // jo must contain both a products array and a totals array. Elements are parsed in order,
        // so list positions match their positions in the JSON.
        final JSONArray ja = jo.optJSONArray("products");
        final ArrayList<OrderProduct> products = new ArrayList<OrderProduct>();
        for (int i = 0; i < ja.length(); i++) {
            products.add(OrderProduct.fromJson(ja.optJSONObject(i)));
        }
        order.setProducts(products);

        final JSONArray jTotals = jo.optJSONArray("totals");
        final ArrayList<OrderTotal> totals = new ArrayList<OrderTotal>();
        for (int i = 0; i < jTotals.length(); i++) {
            totals.add(OrderTotal.fromJson(jTotals.optJSONObject(i)));
        }
        order.setTotals(totals);
        order.setInvoiceId(jo.optString("order_invoice_id"));


        return order;
    }

    public String getOrderId() {
        return orderId;
    }

    void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public DeliveryAddress getAddress() {
        return address;
    }

    void setAddress(DeliveryAddress address) {
        this.address = address;
    }

    public ArrayList<OrderProduct> getProducts() {
        return products;
    }

    void setProducts(ArrayList<OrderProduct> products) {
        this.products = products;
    }

    public ArrayList<OrderTotal> getTotals() {
        return totals;
    }

    void setTotals(ArrayList<OrderTotal> totals) {
        this.totals = totals;
    }

    public String getCurrency() {
        return currency;
    }

    void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getInvoiceId() {
        return this.invoiceId;
    }

    public void setInvoiceId(String value) {
        this.invoiceId = value;
    }
}
