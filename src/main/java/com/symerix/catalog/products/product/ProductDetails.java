/*
 * Decodes a product detail JSON response into one ProductDetails object. fromJson first builds the
 * underlying Product from the same object, then reads the flat flags and text, the first campaign,
 * the icons and display_info sub-objects, a countdown timestamp, the ProductAlert entries and the
 * review averages. Last, it hands customer_review_data together with that Product to
 * ProductReviews.fromJson. The constructor is private and nearly all setters are package-private,
 * so instances come from fromJson. The getters expose the decoded values, and one group of them
 * reads straight through to the Product.
 */
package com.symerix.catalog.products.product;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.symerix.catalog.products.Product;
import com.symerix.utils.reviews.ProductReviews;
import com.symerix.utils.reviews.ReviewScore;

public class ProductDetails {
	/**
	 * The Product decoded from the same JSON; the delegating getters near the end read through it,
	 * so it must be set before any of them is called.
	 */
	private Product review;
	private boolean nutritional, hasPnf, favourite, campaign, attCampaign, pack;
	private boolean hasAttributes, hasGifts, outlet;
	private boolean hasProductAlert;
	private boolean freeDelivery, available;
	private String productUrl, batch, expiry, eta, minPrice, shipping24Hours,
			freeShipping;

	// Reviews.
	private ProductReviews reviewSummary;
	/**
	 * Mean product rating from reviews_mean_values; stays 0 when that object is absent.
	 */
	private float rating;
	private ArrayList<ReviewScore> criteriaMeans;

	private String description, shortDescription, outletPrice, campaignName, campaignCode;
	private String campaignTitle, campaignImage, giftImage, title;
	private ArrayList<ProductAlert> alerts;
	/**
	 * Parsed countdown end time, or null when the field is missing, empty, the text null, or does
	 * not fit the expected pattern.
	 */
	private Date countdown;
	private int reviewsCount;

	private ProductDetails() {

	}

	/**
	 * JSON decoder.
	 */
	public static ProductDetails fromJson(JSONObject json) {
		ProductDetails details = new ProductDetails();

		// Decoded first because the review summary step at the end passes this Product to
		// ProductReviews.fromJson.
		details.setReview(Product.fromJson(json));
		details.setTitle(json.optString("product_title"));
		details.setProductUrl(json.optString("product_url"));
		details.setDescription(json.optString("product_description"));
		details.setShortDescription(json.optString("product_short_description"));
		details.setNutritional(json.optBoolean("is_nutritional"));
		details.setHasPnf(json.optBoolean("has_pnf"));
		details.setFreeDelivery(json.optBoolean("free_delivery"));

		// Outlet and pack.
		details.setOutlet(json.optBoolean("is_outlet"));
		// outletPrice is read only for outlet products; otherwise it stays null even if
		// outlet_price is present.
		if (details.outlet)
			details.setOutletPrice(json.optString("outlet_price"));
		details.setPack(json.optBoolean("is_pack"));

		// Campaign.
		JSONArray campaigns = json.optJSONArray("campaigns");
		JSONObject campaign;
		// Only the first entry of campaigns is used. A first element that is not an object still
		// marks the product as in a campaign, with the campaign strings left null.
		if (campaigns != null && campaigns.length() > 0) {
			campaign = campaigns.optJSONObject(0);
			details.setCampaign(true);
			if (campaign != null) {
				details.setCampaignTitle(campaign.optString("cmp_title"));
				details.setCampaignImage(campaign.optString("cmp_image"));
				details.setCampaignName(campaign.optString("cmp_name"));
				details.setCampaignCode(campaign.optString("cmp_code"));
			}
		} else {
			// att_campaigns is consulted only when campaigns is missing or empty; a hit there sets
			// both attCampaign and campaign, so attCampaign true implies campaign true.
			campaigns = json.optJSONArray("att_campaigns");
			if (campaigns != null && campaigns.length() > 0) {
				details.setAttCampaign(true);
				campaign = campaigns.optJSONObject(0);
				details.setCampaign(true);
				if (campaign != null) {
					details.setCampaignTitle(campaign.optString("cmp_title"));
					details.setCampaignImage(campaign.optString("cmp_image"));
					details.setCampaignName(campaign.optString("cmp_name"));
					details.setCampaignCode(campaign.optString("cmp_code"));
				}
			}
		}

		// Icons.
		JSONObject icons = json.optJSONObject("icons");
		// Without an icons object, minPrice, shipping24Hours and freeShipping stay null.
		if (icons != null) {
			details.setMinPrice(icons.optString("min_price"));
			details.setShipping24Hours(icons.optString("shipping_24_hours"));
			details.setFreeShipping(icons.optString("free_shipping"));
		}

		// Display info. JSON Object.
		JSONObject displayInfo = json.optJSONObject("display_info");
		if (displayInfo != null) {
			details.setAvailable(displayInfo.optBoolean("available"));
			details.setBatch(displayInfo.optString("batch"));
			details.setExpiry(displayInfo.optString("expiry"));
			details.setEta(displayInfo.optString("eta"));
			// An eta of exactly three dashes is treated as no estimate and stored as null; a
			// missing eta arrives here as an empty string, not null.
			if (details.getEta() != null && details.getEta().matches("---"))
				details.setEta(null);
			details.setHasAttributes(displayInfo.optBoolean("has_attributes"));
			details.setHasGifts(displayInfo.optBoolean("has_gifts"));
			details.setGiftImage(displayInfo.optString("gift_image"));
		}

		// Countdown.
		String countdown = json.optString("countdown");
		// optString yields an empty string for a missing key, and the literal text null is skipped
		// as well, so only real values reach the parser.
		if (countdown != null && !countdown.matches("") && !countdown.matches("null")) {
			// Date parser.
			SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			try {
				details.setCountdown(inFormat.parse(countdown));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Product alerts.
		JSONArray array = json.optJSONArray("product_alert");
		// hasProductAlert turns true whenever the array exists, even when it is empty, so check
		// the size of getAlerts when the count matters; alerts stays null when the key is missing.
		if (array != null) {
			details.setHasProductAlert(true);
			ArrayList<ProductAlert> alerts = new ArrayList<ProductAlert>();
			for (int i = 0; i < array.length(); i++) {
				alerts.add(ProductAlert.fromJson(array.optJSONObject(i)));
			}
			details.setAlerts(alerts);
		} else {
			details.setHasProductAlert(false);
		}

		// Product reviews.
		if (json.has("reviews_mean_values") && json.optJSONObject("reviews_mean_values") != null) {
			JSONObject reviewData = json.optJSONObject("reviews_mean_values");
			if (reviewData != null) {
				// product_mean is read as text and then parsed, e.g. "8.5" becomes 8.5f; a missing
				// value gives an empty string, for which Float.parseFloat throws
				// NumberFormatException out of fromJson.
				details.setRating(Float.parseFloat(reviewData.optString("product_mean")));
				details.setReviewsCount(reviewData.optInt("reviews_count"));
				ArrayList<ReviewScore> criterias = new ArrayList<ReviewScore>();
				JSONArray criteriaData = reviewData.optJSONArray("criteria_means");
				// Each criteria entry becomes a ReviewScore holding its name and parsed value, in
				// array order; criteria_value is parsed the same way as product_mean.
				for (int i = 0; i < criteriaData.length(); i++) {
					JSONObject data = criteriaData.optJSONObject(i);
					criterias.add(new ReviewScore(data.optString("criteria_name"),
							Float.parseFloat(data.optString("criteria_value"))));
				}
				details.setCriteriaMeans(criterias);
			}
		}
		// Review data.
		if (json.has("customer_review_data") && json.optJSONObject("customer_review_data") != null) {
			// Receives the Product decoded at the start, which is why setReview runs before every
			// other step.
			details.setReviewSummary(ProductReviews.fromJson(details.getReview(),
					json.optJSONObject("customer_review_data")));
		}
		// favourite keeps its default false when is_favourite is absent.
		if (json.has("is_favourite"))
			details.setFavourite(json.optBoolean("is_favourite"));
		return details;
	}

	/*
	 * Getters & Setters.
	 */

	public Product getReview() {
		return review;
	}

	void setReview(Product review) {
		this.review = review;
	}

	void setTitle(String title) {
		this.title = title;
	}

	public ProductReviews getReviewSummary() {
		return reviewSummary;
	}

	void setReviewSummary(ProductReviews reviewSummary) {
		this.reviewSummary = reviewSummary;
	}

	public float getRating() {
		return rating;
	}

	void setRating(float rating) {
		this.rating = rating;
	}

	public ArrayList<ReviewScore> getCriteriaMeans() {
		return criteriaMeans;
	}

	void setCriteriaMeans(ArrayList<ReviewScore> criteriaMeans) {
		this.criteriaMeans = criteriaMeans;
	}

	public String getDescription() {
		return description;
	}

	void setDescription(String description) {
		this.description = description;
	}

	public boolean isHasAttributes() {
		return hasAttributes;
	}

	void setHasAttributes(boolean hasAttributes) {
		this.hasAttributes = hasAttributes;
	}

	public boolean isHasGifts() {
		return hasGifts;
	}

	void setHasGifts(boolean hasGifts) {
		this.hasGifts = hasGifts;
	}

	public boolean isOutlet() {
		return outlet;
	}

	void setOutlet(boolean outlet) {
		this.outlet = outlet;
	}

	public boolean isPack() {
		return pack;
	}

	void setPack(boolean pack) {
		this.pack = pack;
	}

	public boolean isAvailable() {
		return available;
	}

	void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isNutritional() {
		return nutritional;
	}

	void setNutritional(boolean nutritional) {
		this.nutritional = nutritional;
	}

	public boolean isFreeDelivery() {
		return freeDelivery;
	}

	void setFreeDelivery(boolean freeDelivery) {
		this.freeDelivery = freeDelivery;
	}

	public String getMinPrice() {
		return minPrice;
	}

	void setMinPrice(String minPrice) {
		this.minPrice = minPrice;
	}

	public String getShipping24Hours() {
		return shipping24Hours;
	}

	void setShipping24Hours(String shipping24Hours) {
		this.shipping24Hours = shipping24Hours;
	}

	public String getFreeShipping() {
		return freeShipping;
	}

	void setFreeShipping(String freeShipping) {
		this.freeShipping = freeShipping;
	}

	public String getBatch() {
		return batch;
	}

	void setBatch(String batch) {
		this.batch = batch;
	}

	public String getExpiry() {
		return expiry;
	}

	void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public Date getCountdown() {
		return countdown;
	}

	void setCountdown(Date countdown) {
		this.countdown = countdown;
	}

	public String getOutletPrice() {
		return outletPrice;
	}

	void setOutletPrice(String outletPrice) {
		this.outletPrice = outletPrice;
	}

	public boolean isCampaign() {
		return campaign;
	}

	void setCampaign(boolean campaign) {
		this.campaign = campaign;
	}

	public boolean isAttCampaign() {
		return attCampaign;
	}

	void setAttCampaign(boolean attCampaign) {
		this.attCampaign = attCampaign;
	}

	void setCampaignTitle(String campaignTitle) {
		this.campaignTitle = campaignTitle;
	}

	void setGiftImage(String giftImage) {
		this.giftImage = giftImage;
	}

	void setCampaignImage(String campaignImage) {
		this.campaignImage = campaignImage;
	}

	// Getters delegating to the product.
	public String getProductTitle() {
		// These getters read straight from the Product held in review and keep no copy, so they
		// reflect that object's current state.
		return getReview().getName();
	}

	public String getReviewId() {
		return getReview().getId();
	}

	public String getReviewDate() {
		return getReview().getImage();
	}

	public String getReviewMean() {
		return getReview().getCategory();
	}

	public String getReviewText() {
		return getReview().getPresentation();
	}

	public String getReviewGifts() {
		return getReview().getPrice();
	}

	public String getCriteriaName() {
		return getReview().getOldPrice();
	}

	public String getReviewIcon() {
		return getReview().getManufacturerName();
	}

	public String getProductUrl() {
		return productUrl;
	}

	void setProductUrl(String productUrl) {
		this.productUrl = productUrl;
	}

	public String getEta() {
		return eta;
	}

	void setEta(String eta) {
		this.eta = eta;
	}

	public boolean isHasPnf() {
		return hasPnf;
	}

	void setHasPnf(boolean hasPnf) {
		this.hasPnf = hasPnf;
	}

	public boolean isHasProductAlert() {
		return hasProductAlert;
	}

	void setHasProductAlert(boolean hasProductAlert) {
		this.hasProductAlert = hasProductAlert;
	}

	public String getCampaignName() {
		return campaignName;
	}

	void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public ArrayList<ProductAlert> getAlerts() {
		return alerts;
	}

	void setAlerts(ArrayList<ProductAlert> alerts) {
		this.alerts = alerts;
	}

	public int getReviewsCount() {
		return reviewsCount;
	}

	void setReviewsCount(int reviewsCount) {
		this.reviewsCount = reviewsCount;
	}

	public boolean isFavourite() {
		return favourite;
	}

	/**
	 * Public, as is setCampaignCode, unlike the other setters, so code outside the package can
	 * change the favourite state after decoding.
	 */
	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	public String getCampaignCode() {
		return campaignCode;
	}

	public void setCampaignCode(String campaignCode) {
		this.campaignCode = campaignCode;
	}
}
