/*
 * Holds one manufacturer read from a catalog JSON object. The private constructor leaves fromJson
 * as the only way to build one, and it copies four string fields with optString, which gives an
 * empty string instead of null for an absent key.
 */
package com.symerix.catalog;

import org.json.JSONObject;

public class Manufacturer {
	private String id;
	private String name;
	private String image;
	private String seotag;

	private Manufacturer() { }
	
	public static Manufacturer fromJson(JSONObject jsonObject) {
		Manufacturer man = new Manufacturer();
		man.setName(jsonObject.optString("manufacturer_name"));
		man.setId(jsonObject.optString("manufacturer_id"));
		man.setImage(jsonObject.optString("image"));
		man.setSeotag(jsonObject.optString("seotag"));
		return man;
	}
	
	public String getName() {
		return name;
	}
	void setName(String name) {
		this.name = name;
	}
	
	public String getId() {
		return id;
	}
	void setId(String id) {
		this.id = id;
	}
	
	public String getImage() {
		return image;
	}
	void setImage(String image) {
		this.image = image;
	}
	
	void setSeotag(String seotag) {
		this.seotag = seotag;
	}
}
