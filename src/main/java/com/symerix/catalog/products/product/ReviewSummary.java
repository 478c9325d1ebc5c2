/*
 * Holds one customer review parsed from a JSON object: text fields, a mean score formatted to one
 * decimal and a list of per-criterion scores. fromJson fills every field except recommended
 * through package-private setters, and public getters expose the values.
 */
package com.symerix.catalog.products.product;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.symerix.utils.reviews.ReviewScore;

public class ReviewSummary {

    /**
     * fromJson does not read this, so it stays false unless setRecommended is called.
     */
    private boolean recommended;
    private String customerName;
    private String reviewDate;
    private String comment;
    private String meanValue;
    private String attributeName;
    private String optionName;
    private String optionValue;
    private ArrayList<ReviewScore> criteria;

    public static ReviewSummary fromJson(JSONObject json) {

        ReviewSummary data = new ReviewSummary();

        data.setCustomerName(json.optString("customer_name"));
        data.setReviewDate(json.optString("review_date"));
        data.setComment(json.optString("comment"));
        data.setAttributeName(json.optString("attribute_name"));
        data.setOptionName(json.optString("option_name"));
        data.setOptionValue(json.optString("option_value"));
        // optString returns "" for a missing key, and parseFloat then throws NumberFormatException
        // out of fromJson.
        String mean = json.optString("mean_review_value");
        float meanFloat = Float.valueOf(Float.parseFloat(mean));
        // Rounds to one decimal: "4.26" becomes 42.6, rounds to 43, divides to 4.3 and formats as
        // "4.3".
        meanFloat = (float) Math.round(meanFloat * 10);
        meanFloat = meanFloat / 10;
        // String.format uses the default locale, which may write a decimal comma; the replace
        // turns "4,3" back into "4.3".
        mean = String.format("%.1f", meanFloat);
        mean = mean.replace(",", ".");
        data.setMeanValue(mean);

        ArrayList<ReviewScore> criteria = new ArrayList<>();
        JSONArray criteriaJson = json.optJSONArray("criteria_review_values");
        if (criteriaJson != null) {
            for (int i = 0; i < criteriaJson.length(); i++) {
                JSONObject criteriaI = criteriaJson.optJSONObject(i);
                // Each entry needs a numeric criteria_value, or Float.valueOf throws; a slot that
                // is not an object makes criteriaI null.
                criteria.add(new ReviewScore(criteriaI.optString("criteria_name"), Float.valueOf(criteriaI.optString("criteria_value"))));
            }
        }
        // criteria is never null after fromJson: an absent array gives an empty list.
        data.setCriteria(criteria);

        return data;
    }

    public boolean isRecommended() {
        return recommended;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public String getCustomerName() {
        return customerName;
    }

    void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getReviewDate() {
        return reviewDate;
    }

    void setReviewDate(String reviewDate) {
        this.reviewDate = reviewDate;
    }

    public String getComment() {
        return comment;
    }

    void setComment(String comment) {
        this.comment = comment;
    }

    public ArrayList<ReviewScore> getCriteria() {
        return criteria;
    }

    void setCriteria(ArrayList<ReviewScore> criteria) {
        this.criteria = criteria;
    }

    public String getMeanValue() {
        return meanValue;
    }

    void setMeanValue(String meanValue) {
        this.meanValue = meanValue;
    }

    public String getAttributeName() {
        return attributeName;
    }

    void setAttributeName(String attributeName) {
        this.attributeName = attributeName;
    }

    public String getOptionName() {
        return optionName;
    }

    void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public String getOptionValue() {
        return optionValue;
    }

    void setOptionValue(String optionValue) {
        this.optionValue = optionValue;
    }
}
