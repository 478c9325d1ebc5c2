/*
 * Serializable value holding one attribute option's name, displayed value and attribute id, as
 * read by ProductReviews.fromJson.
 */
package com.symerix.utils.reviews;

import java.io.Serializable;

public class ReviewAttribute implements Serializable {
	private String optionName;
	private String optionValue;
	private String attributeId;
	
	public ReviewAttribute(String optionName, String optionValue, String attributeId) {
		super();
		this.optionValue = optionValue;
		this.attributeId = attributeId;
		this.optionName = optionName;
	}
	public String getOptionValue() {
		return optionValue;
	}
	public String getAttributeId() {
		return attributeId;
	}
	@Override
	public String toString() {
		// Only the option value is returned, so any display built on toString shows just that
		// text.
		return optionValue;
	}
	public String getOptionName() {
		return optionName;
	}
	
}
