/*
 * Holds one invoice's fields as strings parsed from a server JSON object. The private constructor
 * and package-private setters mean only fromJson builds instances. Missing keys become empty
 * strings through optString.
 */
package com.symerix.account.invoices;

import org.json.JSONObject;

public class Invoice {

    private Invoice() {}


    private String id;

    private String number;

    private String order;

    private String total;

    private String date;

    private String name;


    public static Invoice fromJson(JSONObject jsonObject) {
        Invoice invoice = new Invoice();
        invoice.setId(jsonObject.optString("id"));
        invoice.setDate(jsonObject.optString("date"));
        invoice.setNumber(jsonObject.optString("num"));
        invoice.setOrder(jsonObject.optString("order"));
        invoice.setName(jsonObject.optString("name"));
        // The formatted amount and the currency are joined with no separator, for example "12,50"
        // and "EUR" give "12,50EUR"; if either key is missing, only the other shows.
        invoice.setTotal(jsonObject.optString("total_formatted") + jsonObject.optString("currency"));
        return invoice;
    }

    public String getDate() {
        return date;
    }

    void setDate(String date) {
        this.date = date;
    }

    public String getNumber() {
        return number;
    }

    void setNumber(String number) {
        this.number = number;
    }

    public String getOrder() {
        return order;
    }

    void setOrder(String order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getTotal() {
        return total;
    }

    void setTotal(String total) {
        this.total = total;
    }

    public String getId() { return id;
    }

    void setId(String id) { this.id = id;
    }
}
