/*
 * Holds one comparator product built from a JSON object; only id, image and detail are filled from
 * JSON, while productName stays null unless set later.
 */
package com.symerix.catalog.products.comparator;

import org.json.JSONObject;

public class Product
{
	private String productId;
	private String image;
	private String detail;
	private String productName;
	
	/**
	 * Fields come from optString, so missing keys give empty strings; image takes product_name and
	 * detail takes product_image.
	 */
	public static Product fromJson(JSONObject json){
		Product product = new Product();
		product.setProductId(json.optString("product_id"));
		product.setImage(json.optString("product_name"));
		product.setDetail(json.optString("product_image"));
		return product;
	}
	

	public String getProductId() {
		return productId;
	}

	void setProductId(String productId) {
		this.productId = productId;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	void setDetail(String detail) {
		this.detail = detail;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}
	
}
