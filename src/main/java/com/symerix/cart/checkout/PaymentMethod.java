/*
 * Payment option parsed from one JSON object by fromJson, the only way to create one since the
 * constructor is private. It carries the module id, display name, image, brand and a selected
 * flag. It also has flags for main, parent and child module, plus an optional stored card as a
 * CreditCard payload.
 */
package com.symerix.cart.checkout;

import org.json.JSONObject;

public class PaymentMethod {
	
	private String moduleId;
	private String name;
	private boolean selected;
	private String image;
	private CreditCard payload;
	private String brand;
	private boolean mainPaymentModule;
	private boolean parentPaymentModule;
	private boolean childPaymentModule;
	
	
	
	private PaymentMethod(){
		
	}
	
	public static PaymentMethod fromJson(JSONObject json){
		
		PaymentMethod paymentMethod = new PaymentMethod();
		// Missing string keys become empty strings and missing boolean keys become false, through
		// optString and optBoolean.
		paymentMethod.setModuleId(json.optString("payment_module_id"));
		paymentMethod.setName(json.optString("payment_method_name"));
		paymentMethod.setSelected(json.optBoolean("selected"));
		paymentMethod.setImage(json.optString("img"));
		
		// payload stays null unless "payload" holds a JSON object; any other value, such as a
		// string, is ignored.
		if (json.optJSONObject("payload") != null) {
			paymentMethod.setPayload(CreditCard.fromJson(json.optJSONObject("payload")));
		}
		
		paymentMethod.setBrand(json.optString("payment_module_brand"));
		// The three module flags are read independently, so nothing here stops more than one of
		// them from being true.
		paymentMethod.setMainPaymentModule(json.optBoolean("main_payment_module"));
		paymentMethod.setParentPaymentModule(json.optBoolean("parent_payment_module"));
		paymentMethod.setChildPaymentModule(json.optBoolean("child_payment_module"));
		
		return paymentMethod;

	}

	public String getModuleId() {
		return moduleId;
	}

	void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getName() {
		return name;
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

	public CreditCard getPayload() {
		return payload;
	}

	public void setPayload(CreditCard payload) {
		this.payload = payload;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public boolean isMainPaymentModule() {
		return mainPaymentModule;
	}

	public void setMainPaymentModule(boolean mainPaymentModule) {
		this.mainPaymentModule = mainPaymentModule;
	}

	public boolean isParentPaymentModule() {
		return parentPaymentModule;
	}

	public void setParentPaymentModule(boolean parentPaymentModule) {
		this.parentPaymentModule = parentPaymentModule;
	}

	public void setChildPaymentModule(boolean childPaymentModule) {
		this.childPaymentModule = childPaymentModule;
	}
	
	
	
	
	

}
