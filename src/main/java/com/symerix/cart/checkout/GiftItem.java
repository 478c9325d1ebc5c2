/*
 * Serializable gift entry parsed by fromJson from one JSON object, which carries both the product
 * fields and the gift's own points, description and flags.
 */
package com.symerix.cart.checkout;

import java.io.Serializable;

import org.json.JSONObject;

import com.symerix.catalog.products.Product;

public class GiftItem implements Serializable{
	
	private Product product; 
	private String points;
	private boolean hasAttributes;
	private boolean availableWithPoints;
	private String description;
	
	private GiftItem(){
		
	}

	public static GiftItem fromJson(JSONObject json){
		
		GiftItem giftItem = new GiftItem();
		// The product is parsed from the same object, so gift keys and product keys sit side by
		// side in it.
		giftItem.setProduct(Product.fromJson(json));
		// optBoolean gives false for missing keys, so an item without "available_with_points"
		// cannot be bought with points in GiftListAdapter.
		giftItem.setHasAttributes(json.optBoolean("has_attributes"));
		// Points stay a string and are shown as-is.
		giftItem.setPoints(json.optString("product_points"));
		giftItem.setDescription(json.optString("product_gift_description"));
		giftItem.setAvailableWithPoints(json.optBoolean("available_with_points"));
		
		return giftItem;
	}
	
	public Product getProduct() {
		return product;
	}

	void setProduct(Product product) {
		this.product = product;
	}

	public String getPoints() {
		return points;
	}

	void setPoints(String points) {
		this.points = points;
	}

	public boolean isHasAttributes() {
		return hasAttributes;
	}

	void setHasAttributes(boolean hasAttributes) {
		this.hasAttributes = hasAttributes;
	}

	public boolean isAvailableWithPoints() {
		return availableWithPoints;
	}

	void setAvailableWithPoints(boolean availableWithPoints) {
		this.availableWithPoints = availableWithPoints;
	}

	public String getDescription() {
		return description;
	}

	void setDescription(String description) {
		this.description = description;
	}


	
	
	
	

}
