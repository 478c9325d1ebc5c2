/*
 * Shipping option parsed from one JSON object by fromJson, its only creator since the constructor
 * is private. It holds the method id, name, selected flag, image and a message.
 */
package com.symerix.cart.checkout;

import org.json.JSONObject;

public class ShippingMethod {
	
	private String methodId;
	private String name;
	private boolean selected;
	private String image;
	private String message;
	
	private ShippingMethod(){
		
	}
	
	public static ShippingMethod fromJson(JSONObject json){
		
		ShippingMethod shippingMethod = new ShippingMethod();
		// Each value comes from optString or optBoolean, so a missing key gives an empty string or
		// false instead of an error.
		shippingMethod.setMethodId(json.optString("shipping_method_id"));
		shippingMethod.setName(json.optString("shipping_method_name"));
		shippingMethod.setSelected(json.optBoolean("selected"));
		shippingMethod.setImage(json.optString("img"));
		shippingMethod.setMessage(json.optString("msg"));
		
		return shippingMethod;

	}

	public String getMethodId() {
		return methodId;
	}

	void setMethodId(String methodId) {
		this.methodId = methodId;
	}

	void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getImage() {
		return image;
	}

	void setImage(String image) {
		this.image = image;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	
	

}
