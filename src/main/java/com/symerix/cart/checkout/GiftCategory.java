/*
 * Serializable named group of gift items, built from JSON by fromJson; the private constructor
 * leaves that factory as the only way to create one.
 */
package com.symerix.cart.checkout;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GiftCategory implements Serializable{
	
	private String name;
	private ArrayList<GiftItem> items;
	
	private GiftCategory(){
		
	}
	
	public static GiftCategory fromJson(JSONObject json){
		
		// json must not be null; the name comes from the "category" key.
		GiftCategory category = new GiftCategory();
		category.setName(json.optString("category"));
		final JSONArray jsonItems = json.optJSONArray("items");
		// Without an "items" array the list stays null, so getItems can return null.
		if (jsonItems != null) {
			ArrayList<GiftItem> items = new ArrayList<GiftItem>();
			for (int index = 0; index < jsonItems.length(); index++) {
				items.add(GiftItem.fromJson(jsonItems.optJSONObject(index)));
			}
			category.setItems(items);
		}
		
		return category;

	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public ArrayList<GiftItem> getItems() {
		return items;
	}

	void setItems(ArrayList<GiftItem> items) {
		this.items = items;
	}
	
	

}
