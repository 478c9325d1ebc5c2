/*
 * Immutable pair of a criterion name and score; LayoutReviews draws the score on a 0 to 10 bar.
 */
package com.symerix.utils.reviews;

public class ReviewScore {
	private String name; 
	private float score;
	
	
	public ReviewScore(String name, float score) {
		super();
		this.name = name;
		this.score = score;
	}
	public String getName() {
		return name;
	}
	public float getScore() {
		return score;
	}
}
