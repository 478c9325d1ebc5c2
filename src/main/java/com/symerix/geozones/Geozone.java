/*
 * Turns one country entry of a geozone JSON response into a flat list of rows for the geozone
 * list. parseGeoZones builds each object through package-private setters, while the getters are
 * public, so only classes in this package can fill in the fields. When a country has more than one
 * geozone, a disabled header row for the country comes first, followed by one enabled row per
 * geozone. A country with a single geozone gets just that one row, marked as the country itself.
 */
package com.symerix.geozones;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modelo para la entidad geozone.
 */
public class Geozone {

	// instance variables
	private String geoZoneId;
	private String name;
	private String flag;
	private String countryId;
	private String countryName;
	private String flagSmall;
	private boolean isDefault;
	private boolean isEnabled;
	private boolean isCountry;

	/**
	 * Private constructor.
	 */
	private Geozone() {
	}

	/**
	 * Parses a geozone array to a list of geozone objects.
	 */
	public static ArrayList<Geozone> parseGeoZones(JSONObject countryGeozones) {
		// On a JSONException the list built so far is returned, never null. For example, a missing
		// or non-array "geo_zones" yields an empty list.
		ArrayList<Geozone> list = new ArrayList<Geozone>();
		try {
			// extract geozones
			JSONArray geoZones = countryGeozones.getJSONArray("geo_zones");
			// optString does not throw on an absent key, so only the "geo_zones" lookup can abort
			// parsing.
			String countryId = countryGeozones.optString("country_id");
			String countryName = countryGeozones.optString("country_name");

			// with more than one geozone, the country itself is listed first as a header
			boolean singleGeoZone = true;
			// Example: two geozones produce three rows (header, zone, zone), while one geozone
			// produces a single row.
			if (geoZones.length() > 1) {
				// parse country, because it's going to be showed in the list
				Geozone countryZone = new Geozone();
				countryZone.setDefault(false);
				// The header has no geozone id of its own, so it reuses the country id.
				countryZone.setGeoZoneId(countryId);
				countryZone.setCountryId(countryId);
				countryZone.setFlag(countryGeozones.optString("country_flag"));
				countryZone.setFlagSmall(countryGeozones.optString("country_flag_small"));
				countryZone.setName(countryName);
				countryZone.setCountryName(countryName);
				// The header is disabled so that GeozoneAdapter.isEnabled makes it unclickable.
				countryZone.setEnabled(false);
				countryZone.setCountry(true);
				list.add(countryZone);
				singleGeoZone = false;
			}

			// parses the geozone list
			for(int i = 0; i < geoZones.length(); i++) {
				Geozone zone = new Geozone();
				// extract geozone object from JSON Object.
				JSONObject cGeozone = geoZones.optJSONObject(i);
				// A non-object element still adds a Geozone, with null strings and false flags, so
				// its row is disabled and is not treated as a country.
				if(cGeozone != null) {
					// extract info
					zone.setDefault(cGeozone.optBoolean("is_default"));
					zone.setGeoZoneId(cGeozone.optString("geo_zone_id"));
					zone.setFlag(cGeozone.optString("geo_zone_flag"));
					zone.setFlagSmall(cGeozone.optString("geo_zone_flag_small"));
					zone.setName(cGeozone.optString("geo_zone_name"));
					zone.setEnabled(true);
					// This is true only for a country's single geozone, so the adapter shows it
					// uppercase like a header, yet it stays selectable.
					zone.setCountry(singleGeoZone);
					zone.setCountryId(countryId);
					zone.setCountryName(countryName);
				}
				// add to the list
				list.add(zone);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	// getters and setters
	public String getGeoZoneId() {
		return geoZoneId;
	}

	void setGeoZoneId(String geoZoneId) {
		this.geoZoneId = geoZoneId;
	}

	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	public String getFlag() {
		return flag;
	}

	void setFlag(String flag) {
		this.flag = flag;
	}

	public String getCountryId() {
		return countryId;
	}

	void setCountryId(String countryId) {
		this.countryId = countryId;
	}

	public String getCountryName() {
		return countryName;
	}

	void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public boolean isDefault() {
		return isDefault;
	}

	void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public boolean isCountry() {
		return isCountry;
	}

	void setCountry(boolean isCountry) {
		this.isCountry = isCountry;
	}

	public String getFlagSmall() {
		return flagSmall;
	}

	void setFlagSmall(String flagSmall) {
		this.flagSmall = flagSmall;
	}
}
