/*
 * Serializable bundle of what a user can review for one product: attribute options, criteria to
 * score and the order date. fromJson is the only way to build one. It reads attributes from an
 * "attrs_to_review" array or, when that array is missing, from three top-level fields. It reads
 * criteria from "criteria_template".
 */
package com.symerix.utils.reviews;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.symerix.catalog.products.Product;

public class ProductReviews implements Serializable{
	private Product product;
	private ArrayList<ReviewAttribute> attributes;
	private ArrayList<ReviewCriteria> criteria;
	private String date;
	
	private ProductReviews(Product product){
		this.product = product;
	}
	
	public static ProductReviews fromJson(Product product, JSONObject jsonobject){ 
		ProductReviews review = new ProductReviews(product);
		JSONArray attrArray = jsonobject.optJSONArray("attrs_to_review");
		if (attrArray != null){ 
			ArrayList<ReviewAttribute> attributes = new ArrayList<ReviewAttribute>();
			for(int j=0;j<attrArray.length();j++){
				try{ 
					// optJSONObject returns null for non-object entries; the resulting exception
					// is caught, so that entry is skipped and the loop continues.
					attributes.add(new ReviewAttribute(
							attrArray.optJSONObject(j).optString("option_name"),
							attrArray.optJSONObject(j).optString("option_value"),
							attrArray.optJSONObject(j).optString("attribute_id")));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			review.setAttributes(attributes);
		}
		else{ 
			ArrayList<ReviewAttribute> attributes = new ArrayList<ReviewAttribute>();
			try{
				// This fallback always adds one attribute; missing keys become empty strings
				// through optString.
				attributes.add(new ReviewAttribute(
						jsonobject.optString("attribute_option_name"),
						jsonobject.optString("attribute_option_value"),
						jsonobject.optString("attribute_id")));
			}catch(Exception e){
				e.printStackTrace();
			}
			review.setAttributes(attributes);
		}
		attrArray = jsonobject.optJSONArray("criteria_template");
		ArrayList<ReviewCriteria> criterias = new ArrayList<ReviewCriteria>();
		// A missing criteria array leaves an empty list instead of null.
		for(int j=0;attrArray!=null && j<attrArray.length();j++){
			try{
				criterias.add(new ReviewCriteria(
						attrArray.optJSONObject(j).optString("criteria_name"),
						attrArray.optJSONObject(j).optString("criteria_id")));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		review.setCriteria(criterias);
		// optString gives an empty string when "order_date" is absent.
		review.setDate(jsonobject.optString("order_date"));
		return review;
	}
	
	public Product getProduct() {
		return product;
	}
	public ArrayList<ReviewAttribute> getAttributes() {
		return attributes;
	}
	void setAttributes(ArrayList<ReviewAttribute> attributes) {
		this.attributes = attributes;
	}
	public ArrayList<ReviewCriteria> getCriteria() {
		return criteria;
	}
	void setCriteria(ArrayList<ReviewCriteria> criteria) {
		this.criteria = criteria;
	}
	public String getDate() {
		return date;
	}
	void setDate(String date) {
		this.date = date;
	}
}
