/*
 * Holds the content of the home screen: slider entries, up to six campaign products, up to six new
 * products and profile strings for several social networks. The constructor is private and the
 * setters are package-private, so fromJson is the way callers obtain a filled instance. fromJson
 * parses each section on its own, so a missing section leaves the others intact. Missing sections
 * give null fields, except for sliders.
 */
package com.symerix;

import java.io.Serializable;
import java.util.ArrayList;

import com.symerix.catalog.products.Product;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contiene la información que se muestra en la pantalla inicial
 */
public class HomeData implements Serializable {
    /**
     * fromJson always sets this to a list, possibly empty, never to null.
     */
    ArrayList<SliderItem> sliders;
    /**
     * Stays null when the JSON has no list_campaign_products array; an empty array gives an empty
     * list.
     */
    private ArrayList<Product> campaignProducts;
    private ArrayList<Product> newProducts;
    private String facebookProfile;
    private String facebookId;
    private String twitterProfile;
    private String gplusProfile;
    private String instagramProfile;
    private String pinterestProfile;
    private String linkedinProfile;

    private HomeData() {

    }

    public ArrayList<SliderItem> getSliders() {
        return sliders;
    }

    void setSliders(ArrayList<SliderItem> sliders) {
        this.sliders = sliders;
    }

    public ArrayList<Product> getCampaignProducts() {
        return campaignProducts;
    }

    void setCampaignProducts(ArrayList<Product> campaignProducts) {
        this.campaignProducts = campaignProducts;
    }

    public ArrayList<Product> getNewProducts() {
        return newProducts;
    }

    void setNewProducts(ArrayList<Product> newProducts) {
        this.newProducts = newProducts;
    }

    public String getFacebookProfile() {
        return facebookProfile;
    }

    void setFacebookProfile(String facebookProfile) {
        this.facebookProfile = facebookProfile;
    }

    public String getFacebookId() {
        return facebookId;
    }

    void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getTwitterProfile() {
        return twitterProfile;
    }

    void setTwitterProfile(String twitterProfile) {
        this.twitterProfile = twitterProfile;
    }

    public String getGplusProfile() {
        return gplusProfile;
    }

    void setGplusProfile(String gplusProfile) {
        this.gplusProfile = gplusProfile;
    }

    public String getInstagramProfile() {
        return instagramProfile;
    }

    void setInstagramProfile(String instagramProfile) {
        this.instagramProfile = instagramProfile;
    }

    public String getPinterestProfile() {
        return pinterestProfile;
    }

    void setPinterestProfile(String pinterestProfile) {
        this.pinterestProfile = pinterestProfile;
    }

    public String getLinkedinProfile() {
        return linkedinProfile;
    }

    void setLinkedinProfile(String linkedinProfile) {
        this.linkedinProfile = linkedinProfile;
    }

    /**
     * Array entries that are not JSON objects are skipped silently, so positions in the resulting
     * lists need not match the indexes in the JSON.
     */
    public static HomeData fromJson(JSONObject json) {
        HomeData item = new HomeData();
        ArrayList<SliderItem> sliderList = new ArrayList<>();
        SliderItem sliderItem;
        JSONArray array;
        int i;
        array = json.optJSONArray("sliders");
        if (array != null) {
            for (i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    sliderItem = SliderItem.fromJson(array.optJSONObject(i));
                    sliderList.add(sliderItem);
                }
            }
        }
        // Set even when the sliders key is missing, so getSliders() returns an empty list in that
        // case.
        item.setSliders(sliderList);

        ArrayList<Product> campaignProductList = new ArrayList<>();
        Product campaignProduct;
        array = json.optJSONArray("list_campaign_products");
        if (array != null) {
            for (i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    campaignProduct = Product.fromJson(array.optJSONObject(i));
                    campaignProductList.add(campaignProduct);
                }
                // The cap is checked after every index, including skipped ones, so parsing stops
                // as soon as the sixth product is added. For example, ten entries whose indexes 2
                // and 5 are not objects yield the products at indexes 0, 1, 3, 4, 6 and 7.
                if (campaignProductList.size() == 6) {
                    break;
                }
            }
            item.setCampaignProducts(campaignProductList);
        }
        ArrayList<Product> newProductList = new ArrayList<>();
        Product newProduct;
        array = json.optJSONArray("list_new_products");
        if (array != null) {
            for (i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    newProduct = Product.fromJson(array.optJSONObject(i));
                    newProductList.add(newProduct);
                }
                if (newProductList.size() == 6) {
                    break;
                }
            }
            // Like campaignProducts, this list is left null when list_new_products is absent.
            item.setNewProducts(newProductList);
        }
        JSONObject socialNetworks = json.optJSONObject("social_networks"), current;
        // Without a social_networks object, every profile field keeps its null default; the slider
        // and product lists have already been set above.
        if (socialNetworks == null) {
            return item;
        }
        current = socialNetworks.optJSONObject("facebook");
        if (current != null) {
            // optString gives an empty string when the key is missing. So a present network object
            // always yields a non-null profile, while an absent one leaves the field null.
            item.setFacebookProfile(current.optString("profile"));
            item.setFacebookId(current.optString("id"));
        }
        current = socialNetworks.optJSONObject("twitter");
        if (current != null) {
            item.setTwitterProfile(current.optString("profile"));
        }
        current = socialNetworks.optJSONObject("gplus");
        if (current != null) {
            item.setGplusProfile(current.optString("profile"));
        }
        current = socialNetworks.optJSONObject("instagram");
        if (current != null) {
            item.setInstagramProfile(current.optString("profile"));
        }
        current = socialNetworks.optJSONObject("pinterest");
        if (current != null) {
            item.setPinterestProfile(current.optString("profile"));
        }
        current = socialNetworks.optJSONObject("linkedin");
        if (current != null) {
            item.setLinkedinProfile(current.optString("profile"));
        }
        return item;
    }
}
