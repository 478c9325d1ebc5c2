/*
 * Models one cart line built from JSON and is Serializable, so whole items, children included, can
 * travel in a Bundle or Intent. fromJson calls parseItem and then sets the child flag; parseItem
 * reads each field with org.json opt methods, formats the price to two decimals, parses pack
 * children with a recursive call, derives hasChildrenGifts from the ChildrenGifts array, and turns
 * rebate and discount into floats plus truncated percent text. Setters are package-private apart
 * from setPriceSuffix, so other packages only read items.
 */
package com.symerix.cart;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartItem implements Serializable {
    private String itemId;                      // item_id
    private String name;                        // product
    private String description;                 // description
    private String imageUrl;                    // image
    private String units;                       // units
    private String price;                       // price
    private String priceSuffix;
    private String campaignImage;               // campaign_image
    private String rebateText;                  // String con el porcentaje de rebate
    private String rebateImage;                 // rebate_img
    /**
     * Stays 0 when the discount value is missing or not a number; CartAdapter hides the discount
     * label at 0.
     */
    private float discount;                     // Cantidad de descuento (porcentaje)
    private String discountText;                // String con el número como porcentaje
    private boolean pack;                       // is_pack
    private boolean outlet;                     // is_outlet
    private boolean gift;                       // is_gift
    private boolean child;                      // Es hijo de otro producto?
    private ArrayList<CartItem> children;       // Children
    private boolean hasChildrenGifts;           // Tiene hijos con regalos?
    /**
     * Stays 0 when the rebate value is missing or not a number, which hides the rebate label in
     * CartAdapter.
     */
    private float rebate;                       // Cantidad de rebate (porcentaje)
    private boolean showParentCampaign;         // Mostrar rótulo/Imagen de la campaña en el producto padre?
    private boolean showChildCampaign;          // Mostrar rótulo/Imagen de la campaña en el producto hijo?
    private boolean showChildrenDiscount;       // Mostrar información del descuento aunque no tenga hijos de regalo?

    /**
     * Private, so instances come only from fromJson and parseItem.
     */
    private CartItem() {

    }

    /**
     * The child flag applies only to the returned item; children parsed for a pack keep child
     * false.
     */
    public static CartItem fromJson(JSONObject jsonItem, boolean child) {
        CartItem cartItem = parseItem(jsonItem);
        cartItem.setChild(child);
        return cartItem;
    }

    private static CartItem parseItem(JSONObject jsonItem) {
        CartItem cartItem = new CartItem();
        // optString returns an empty string for a missing key, so these fields are never null
        // after parsing.
        cartItem.setItemId(jsonItem.optString("item_id"));
        cartItem.setName(jsonItem.optString("product"));
        cartItem.setDescription(jsonItem.optString("description"));
        cartItem.setImageUrl(jsonItem.optString("image"));
        cartItem.setUnits(jsonItem.optString("units"));
        try {
            // The float is printed with two decimals in the default locale, and a comma separator
            // is replaced with a dot; for example 12.5 becomes "12,50" in Spanish and then
            // "12.50". A missing or non-numeric price makes parseFloat throw, and the raw
            // original_price string is stored instead.
            float f = Float.parseFloat(jsonItem.optString("price"));
            String price = String.format("%.2f", f).replaceAll(",", ".");
            cartItem.setPrice(price);
        } catch (Exception e) {
            cartItem.setPrice(jsonItem.optString("original_price"));
        }
        cartItem.setOutlet(jsonItem.optBoolean("is_outlet"));
        cartItem.setPack(jsonItem.optBoolean("is_pack"));
        cartItem.setGift(jsonItem.optBoolean("is_gift"));
        // Only packs get a children list; a pack without a Children array gets an empty list, and
        // a non-pack keeps null.
        if (cartItem.isPack()) {
            JSONArray jsonSubitems = jsonItem.optJSONArray("Children");
            ArrayList<CartItem> children = new ArrayList<>();
            if (jsonSubitems != null) {
                for (int i = 0; i < jsonSubitems.length(); i++) {
                    CartItem cartChild = parseItem(jsonSubitems.optJSONObject(i));
                    children.add(cartChild);
                }
            }
            cartItem.setChildren(children); //Set items hijos
        }

        // Regalos
        if (jsonItem.optJSONArray("ChildrenGifts") != null && jsonItem.optJSONArray("ChildrenGifts").length() > 0) {
            cartItem.setHasChildrenGifts(true);
        } else {
            cartItem.setHasChildrenGifts(false);
        }
        // Mostrar descuento aunque no haya regalos (show_children_discount)
        cartItem.setShowChildrenDiscount(jsonItem.optBoolean("show_children_discount"));

        // Rebate
        String rebateString = jsonItem.optString("rebate");
        // When parsing fails, rebate stays 0 and rebateText stays null; the adapter reads the text
        // only when the rebate is non-zero.
        try {
            cartItem.setRebate(Float.parseFloat(rebateString));
            cartItem.setRebateText(formatPercent(cartItem.getRebate()) + "%");
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
        cartItem.setRebateImage(jsonItem.optString("rebate_img"));

        // Discount
        String discountString = jsonItem.optString("discount");
        try {
            cartItem.setDiscount(Float.parseFloat(discountString));
            cartItem.setDiscountText(formatPercent(cartItem.getDiscount()) + "%");
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        cartItem.setShowParentCampaign(jsonItem.optBoolean("show_parent_campaign"));
        cartItem.setShowChildCampaign(jsonItem.optBoolean("show_child_campaign"));
        cartItem.setCampaignImage(jsonItem.optString("campaign_image"));

        return cartItem;
    }

    /**
     * The int cast truncates toward zero; for example 15.9 gives "15" and -2.7 gives "-2".
     */
    private static String formatPercent(float fValue) {
        int truncated;
        truncated = (int) fValue;
        return String.format("%d", truncated);
    }

    public String getItemId() {
        return itemId;
    }

    void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUnits() {
        return units;
    }

    void setUnits(String units) {
        this.units = units;
    }

    public String getPrice() {
        return price;
    }

    void setPrice(String price) {
        this.price = price;
    }

    void setOutlet(boolean outlet) {
        this.outlet = outlet;
    }

    void setGift(boolean gift) {
        this.gift = gift;
    }

    public boolean isPack() {
        return pack;
    }

    void setPack(boolean pack) {
        this.pack = pack;
    }

    public ArrayList<CartItem> getChildren() {
        return children;
    }

    void setChildren(ArrayList<CartItem> children) {
        this.children = children;
    }

    public boolean isChild() {
        return child;
    }

    void setChild(boolean child) {
        this.child = child;
    }

    public float getRebate() {
        return rebate;
    }

    void setRebate(float rebate) {
        this.rebate = rebate;
    }

    public String getPriceSuffix() {
        return priceSuffix;
    }

    /**
     * parseItem never sets the suffix, so it stays null until this public setter is called.
     */
    public void setPriceSuffix(String priceSuffix) {
        this.priceSuffix = priceSuffix;
    }

    public String getCampaignImage() {
        return campaignImage;
    }

    void setCampaignImage(String campaignImage) {
        this.campaignImage = campaignImage;
    }

    public String getRebateText() {
        return rebateText;
    }

    void setRebateText(String rebateText) {
        this.rebateText = rebateText;
    }

    void setRebateImage(String rebateImage) {
        this.rebateImage = rebateImage;
    }

    public float getDiscount() {
        return discount;
    }

    void setDiscount(float discount) {
        this.discount = discount;
    }

    public String getDiscountText() {
        return discountText;
    }

    void setDiscountText(String discountText) {
        this.discountText = discountText;
    }

    public boolean hasChildrenGifts() {
        return hasChildrenGifts;
    }

    void setHasChildrenGifts(boolean hasChildrenGifts) {
        this.hasChildrenGifts = hasChildrenGifts;
    }

    public boolean isShowChildrenDiscount() {
        return showChildrenDiscount;
    }

    void setShowChildrenDiscount(boolean showChildrenDiscount) {
        this.showChildrenDiscount = showChildrenDiscount;
    }

    public boolean isShowParentCampaign() {
        return showParentCampaign;
    }

    void setShowParentCampaign(boolean showParentCampaign) {
        this.showParentCampaign = showParentCampaign;
    }

    public boolean isShowChildCampaign() {
        return showChildCampaign;
    }

    void setShowChildCampaign(boolean showChildCampaign) {
        this.showChildCampaign = showChildCampaign;
    }
}
