/*
 * Holds one shop read from a JSON object. fromJson is the only way to build one: it fills all
 * eleven fields through the package-private setters, using optString so that absent keys become
 * empty strings rather than null. Instances are Serializable so that lists of them can travel in
 * Intent extras to the map and shop screens. The coordinates field holds one "latitude,longitude"
 * string, which getLatitude and getLongitude split on the first comma each time they are called.
 */
package com.symerix.company.shops;

import java.io.Serializable;

import com.symerix.account.addresses.Address;

import org.json.JSONObject;

public class ShopParser implements Serializable {
	private String id;
	private String name;
	private String imageUrl;
	private String telephone;
	private String timetableMondayToFriday;
	private String timetableSaturday;
	private Address address;
	private String url;
	private String coordinates;
	private String distance;
	private String distanceUnits;

	/**
	 * Private, so instances come only from fromJson.
	 */
	private ShopParser() {
	}

	public String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTelephone() {
		return telephone;
	}

	void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getTimetableMondayToFriday() {
		return timetableMondayToFriday;
	}

	void setTimetableMondayToFriday(String timetableMondayToFriday) {
		this.timetableMondayToFriday = timetableMondayToFriday;
	}

	public String getTimetableSaturday() {
		return timetableSaturday;
	}

	void setTimetableSaturday(String timetableSaturday) {
		this.timetableSaturday = timetableSaturday;
	}

	public Address getAddress() {
		return address;
	}

	void setAddress(Address address) {
		this.address = address;
	}

	void setUrl(String url) {
		this.url = url;
	}

	public String getCoordinates() {
		return coordinates;
	}

	void setCoordinates(String coordinates) {
		this.coordinates = coordinates;
	}

	@SuppressWarnings("unused")
	public String getDistance() {
		return distance;
	}

	void setDistance(String distance) {
		this.distance = distance;
	}

	@SuppressWarnings("unused")
	public String getDistanceUnits() {
		return distanceUnits;
	}

	void setDistanceUnits(String distanceUnits) {
		this.distanceUnits = distanceUnits;
	}

	/**
	 * Parses the text before the first comma, so "40.4,-3.7" gives 40.4. The literal string "null"
	 * short-circuits to 0.0. An empty string, or one with no comma, makes substring throw, which
	 * is caught and logged, also giving 0.0. ShopsMapActivity reads 0.0 for both axes as having no
	 * position.
	 */
	public double getLatitude() {
		double latitude = 0.0;
		if (coordinates != null && !coordinates.matches("null")) {
			try {
				latitude = Double.parseDouble(coordinates.substring(0, coordinates.indexOf(",")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return latitude;
	}

	/**
	 * Parses the text after the first comma, so "40.4,-3.7" gives -3.7. With no comma, indexOf
	 * gives -1, so substring(0) parses the whole string.
	 */
	public double getLongitude() {
		double longitude = 0.0;
		if (coordinates != null && !coordinates.matches("null")) {
			try {
				longitude = Double.parseDouble(coordinates.substring(coordinates.indexOf(",") + 1));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return longitude;
	}

	/**
	 * Keys are case-sensitive: "Address" and "Coordinates" are capitalised while the rest are
	 * snake_case. When "Address" is absent, optJSONObject yields null, which is passed to
	 * Address.fromJsonPartial unchanged.
	 */
	public static ShopParser fromJson(JSONObject jsonObject) {
		ShopParser shop = new ShopParser();

		shop.setId(jsonObject.optString("id"));
		shop.setName(jsonObject.optString("shop_name"));
		shop.setImageUrl(jsonObject.optString("image_url"));
		shop.setTelephone(jsonObject.optString("telephone"));
		shop.setTimetableMondayToFriday(jsonObject.optString("timetable_monday_to_friday"));
		shop.setTimetableSaturday(jsonObject.optString("timetable_saturday"));
		shop.setAddress(Address.fromJsonPartial(jsonObject.optJSONObject("Address")));
		shop.setUrl(jsonObject.optString("url"));
		shop.setCoordinates(jsonObject.optString("Coordinates"));
		shop.setDistance(jsonObject.optString("distance"));
		shop.setDistanceUnits(jsonObject.optString("distance_units"));
		return shop;
	}
}
