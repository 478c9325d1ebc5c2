/*
 * Holds one purchased line of an order as strings that fromJson parses from a product JSON object.
 * Values are kept exactly as the server sends them, with no numeric conversion.
 */
package com.symerix.account.orders;

import org.json.JSONObject;

public class OrderProduct {

    private String quantity;
    private String name;
    private String options;
    private String price;
    private String total;
    private String image;
    private String productId;

    /**
     * Private, so products come only from fromJson.
     */
    private OrderProduct() {
    }

    /**
     * Each field comes from optString, so absent keys become empty strings. Note that the product
     * id is read from the pId key.
     */
    public static OrderProduct fromJson(JSONObject jo) {
        final OrderProduct op = new OrderProduct();
        op.setQuantity(jo.optString("quantity"));
        op.setName(jo.optString("name"));
        op.setImage(jo.optString("image"));
        op.setOptions(jo.optString("options"));
        op.setPrice(jo.optString("price"));
        op.setTotal(jo.optString("total"));
        op.setProductId(jo.optString("pId"));
        return op;
    }

    public String getQuantity() {
        return quantity;
    }

    void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getOptions() {
        return options;
    }

    void setOptions(String options) {
        this.options = options;
    }

    public String getPrice() {
        return price;
    }

    void setPrice(String price) {
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    void setTotal(String total) {
        this.total = total;
    }

    public String getProductId() {
        return productId;
    }

    void setImage(String image) {
        this.image = image;
    }

    /**
     * Unlike the other setters this one is public, so code outside the package can change the id
     * after parsing.
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }
}
