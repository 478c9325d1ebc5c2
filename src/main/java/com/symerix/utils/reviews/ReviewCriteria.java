/*
 * Serializable pair of a criterion's display name and id; LayoutEditableReviews shows the name and
 * sends the id as "criteria_id".
 */
package com.symerix.utils.reviews;

import java.io.Serializable;

public class ReviewCriteria implements Serializable {
	private String name;
	private String id;
	
	public ReviewCriteria(String name, String id) {
		super();
		this.name = name;
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public String getId() {
		return id;
	}
}
