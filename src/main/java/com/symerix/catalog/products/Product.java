/*
 * Holds one catalog product as display-ready strings built from a JSON object by fromJson, the
 * only way to create one because the constructor is private. fromJson reads each key with
 * optString and capitalizes the name. It replaces spaces with %20 in every image and link value,
 * and falls back to a second key for the review mean and the manufacturer name. Setters are
 * package-private, so code outside this package can only read a product through its getters.
 */
package com.symerix.catalog.products;

import java.io.Serializable;

import org.json.JSONObject;

import com.symerix.utils.text.TextCase;

/**
 * Serializable is needed because ProductListFragment puts a whole Product into a result Intent
 * with putExtra in shop mode.
 */
public class Product implements Serializable {

	private String id;
	private String name;
	private String image;
	private String presentation;
	private String manufacturerName;
	private String category;
	/**
	 * Prices are kept as the text received, and ProductAdapter compares price and oldPrice as
	 * strings to decide whether to show a struck-through old price.
	 */
	private String price;
	private String oldPrice;
	private String campaignList;
	private String campaignGridImage;
	/**
	 * Holds review_mean or, when that is empty, product_mean_reviews, with a value of 10.0
	 * shortened to 10.
	 */
	private String reviewMean;

	//////////////////////////////////////////////////

	private String url;
	/**
	 * Written only by fromJson, with spaces escaped like the other image fields.
	 */
	private String manufacturerImage;

	//////////////////////////////////////////////////

	private Product() {

	}

	//////////////////////////////////////////////////
	
	public static Product fromJson(JSONObject json) {
		Product newProduct = new Product();

		// optString returns an empty string for a missing key, so absent fields end up as ""
		// rather than null.
		newProduct.setId(json.optString("product_id"));
		
		newProduct.setName(TextCase.capitalizeWords(json.optString("product_name")));
		String image = json.optString("product_image");
		// Only spaces are escaped, so the value can serve as an image URL; for example "img/a
		// b.png" becomes "img/a%20b.png".
		if (image != null) newProduct.setImage(image.replaceAll(" ", "%20"));
		
		newProduct.setPresentation(json.optString("product_presentation"));

		String manufacturerImage = json.optString("manufacturer_image");
		if (manufacturerImage != null) newProduct.setManufacturerImage(manufacturerImage.replaceAll(" ", "%20"));

		String campaignList = json.optString("cmp_img_list");
		// A value equal to zzz leaves campaignList null, which ProductAdapter treats like an empty
		// value and so hides the campaign image.
		if (campaignList != null && !campaignList.matches("zzz")) newProduct.setCampaignList(campaignList.replaceAll(" ", "%20"));

		String campaignGrid = json.optString("cmp_img_grid");
		if (campaignGrid != null) newProduct.setCampaignGridImage(campaignGrid.replaceAll(" ", "%20"));

        String url = json.optString("product_url");
        if (url != null) newProduct.setUrl(url.replaceAll(" ", "%20"));

		// Read "review_mean" first, fall back to "product_mean_reviews" when it is empty
		newProduct.setReviewMean(json.optString("review_mean"));
		// When review_mean is missing or empty, product_mean_reviews is read instead; if both are
		// missing the mean stays "".
		if (newProduct.getReviewMean() == null || newProduct.getReviewMean().matches("")) newProduct.setReviewMean(json.optString("product_mean_reviews"));
		// Runs after the fallback, so it covers both keys: "10.0" is stored as "10", while a value
		// such as "9.5" is kept as is.
		if (newProduct.getReviewMean().matches("10.0")) newProduct.setReviewMean("10");

		newProduct.setManufacturerName(json.optString("manufacturer_name"));
		// Same fallback pattern: manufacturer_name first, then product_manufacturer when the first
		// is empty.
		if (newProduct.getManufacturerName() == null || newProduct.getManufacturerName().matches("")) newProduct.setManufacturerName(json.optString("product_manufacturer"));

		newProduct.setCategory(json.optString("product_category"));

		newProduct.setPrice(json.optString("product_price"));
		newProduct.setOldPrice(json.optString("product_old_price"));

		return newProduct;
	}

	//////////////////////////////////////////////////
	
	public String getId() {
		return id;
	}

    void setId(String id) {
		this.id = id;
	}

	//////////////////////////////////////////////////

	public String getName() {
		return name;
	}

    void setName(String name) {
		this.name = name;
	}

	//////////////////////////////////////////////////

	public String getImage() {
		return image;
	}

    void setImage(String image) {
		this.image = image;
	}

	//////////////////////////////////////////////////

	public String getPresentation() {
		return presentation;
	}

    void setPresentation(String presentation) {
		this.presentation = presentation;
	}

	//////////////////////////////////////////////////

	void setManufacturerImage(String manufacturerImage) {
		this.manufacturerImage = manufacturerImage;
	}

	//////////////////////////////////////////////////

	public String getManufacturerName() {
		return manufacturerName;
	}

	void setManufacturerName(String manufacturerName) {
		this.manufacturerName = manufacturerName;
	}

	//////////////////////////////////////////////////

	public String getCategory() {
		return category;
	}

    void setCategory(String category) {
		this.category = category;
	}

	//////////////////////////////////////////////////

	public String getPrice() {
		return price;
	}

    void setPrice(String price) {
		this.price = price;
	}

	//////////////////////////////////////////////////

	public String getOldPrice() {
		return oldPrice;
	}

	void setOldPrice(String oldPrice) {
		this.oldPrice = oldPrice;
	}

	//////////////////////////////////////////////////

	public String getCampaignList() {
		return campaignList;
	}

    void setCampaignList(String campaignList) {
		this.campaignList = campaignList;
	}

	//////////////////////////////////////////////////

	public String getCampaignGridImage() {
		return campaignGridImage;
	}

    void setCampaignGridImage(String campaignGridImage) {
		this.campaignGridImage = campaignGridImage;
	}

	//////////////////////////////////////////////////

	public String getReviewMean() {
		return reviewMean;
	}

    void setReviewMean(String reviewMean) {
		this.reviewMean = reviewMean;
	}

	//////////////////////////////////////////////////

    void setUrl(String url) {
        this.url = url;
    }

    //////////////////////////////////////////////////

	public String getUrl() {
		return this.url;
	}
}
