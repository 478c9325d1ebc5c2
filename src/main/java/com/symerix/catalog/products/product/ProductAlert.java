/*
 * Builds a ProductAlert from one JSON object: fromJson reads the type, text, icon, rebate and
 * discount fields and copies the gifts_imgs array into a string list. The setters are
 * package-private, so outside this package an alert is read-only through its getters.
 */
package com.symerix.catalog.products.product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductAlert {
	private int type;
	private String text, icon, rebate, discount;
	private ArrayList<String> gifts;

	public static ProductAlert fromJson(JSONObject json) {
		ProductAlert alert = new ProductAlert();
		// Missing keys fall back to 0 for type and to an empty string for the text fields.
		alert.setType(json.optInt("type"));
		alert.setText(json.optString("text"));
		alert.setIcon(json.optString("icon"));
		alert.setRebate(json.optString("rebate"));
		alert.setDiscount(json.optString("discount"));
		JSONArray array = json.optJSONArray("gifts_imgs");
		// Stays null when gifts_imgs is absent or not an array, so getGifts can return null rather
		// than an empty list.
		ArrayList<String> giftsTmp = null;
		if (array != null) {
			giftsTmp = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				try {
					giftsTmp.add(array.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		alert.setGifts(giftsTmp);
		return alert;
	}

	public int getType() {
		return type;
	}

	void setType(int type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	void setText(String text) {
		this.text = text;
	}

	public String getIcon() {
		return icon;
	}

	void setIcon(String icon) {
		this.icon = icon;
	}

	public String getRebate() {
		return rebate;
	}

	void setRebate(String rebate) {
		this.rebate = rebate;
	}

	public String getDiscount() {
		return discount;
	}

	void setDiscount(String discount) {
		this.discount = discount;
	}

	public ArrayList<String> getGifts() {
		return gifts;
	}

	void setGifts(ArrayList<String> gifts) {
		this.gifts = gifts;
	}
}
