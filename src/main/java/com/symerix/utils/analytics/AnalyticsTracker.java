/*
 * Records named app events with AppEventsLogger from the Facebook SDK, through one shared instance
 * obtained from getInstance. Each log method builds a Bundle of string parameters from its
 * arguments or from model objects, then passes the event name, the bundle and sometimes a numeric
 * value to the logger. Most strings go through emptyIfNull so absent values are sent as "", and
 * booleans become "1" or "0" through toFlag. Cart and checkout methods also parse a price string
 * with the euro sign removed and send it as the event's value to sum.
 */
package com.symerix.utils.analytics;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.symerix.account.addresses.Address;
import com.symerix.account.addresses.AddressField;
import com.symerix.catalog.Category;
import com.symerix.catalog.Ingredient;
import com.symerix.catalog.Manufacturer;
import com.symerix.catalog.products.Product;
import com.symerix.catalog.products.product.ProductAlert;
import com.symerix.catalog.products.product.ProductDetails;
import com.symerix.company.shops.ShopParser;
import com.symerix.geozones.Geozone;
import com.symerix.sections.Section;

import java.util.ArrayList;

public class AnalyticsTracker {

    //Singleton - Inicialización
    private static AnalyticsTracker instance = null;

    //Analytics
    AppEventsLogger eventLogger = null;


    private AnalyticsTracker(Context context) {
        eventLogger = AppEventsLogger.newLogger(context);
    }

    public static AnalyticsTracker getInstance(Context context) {
        if(instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }


    // User - Auth Events
    // ---------------------------------------------------------------

    public void logLogin(String loginMethod) {
        Bundle parameters = new Bundle();
        // loginMethod is stored as given, without emptyIfNull, so a null method reaches the bundle
        // as null.
        parameters.putString("Login Method", loginMethod);

        eventLogger.logEvent("Complete Login", parameters);
    }
    public void logRegistrationInit(String registrationMethod) {
        Bundle parameters = new Bundle();
        parameters.putString("Registration Method", emptyIfNull(registrationMethod));

        eventLogger.logEvent("Form Registration Init", parameters);
    }
    public void logRegistration(String registerMethod, String refererToken) {
        Bundle parameters = new Bundle();
        parameters.putString("Registration Method", emptyIfNull(registerMethod));
        parameters.putString("referer_token", emptyIfNull(refererToken));

        eventLogger.logEvent("Complete Registration", parameters);
    }


    // Section and Geozone
    // ---------------------------------------------------------------
    public void logSectionNavigation(Section section) {
        Bundle parameters = new Bundle();
        // The section, geozone, shop, category, ingredient, manufacturer, product and address
        // arguments in this class are dereferenced without checks, so each must be non-null; only
        // their fields may be null.
        parameters.putString("Section Id", emptyIfNull(section.getId()));
        parameters.putString("Section Name", emptyIfNull(section.getName()));

        eventLogger.logEvent("Section Navigation", parameters);
    }
    public void logGeozoneNavigation(Geozone geozone) {
        Bundle parameters = new Bundle();
        parameters.putString("Geozone Id", emptyIfNull(geozone.getGeoZoneId()));
        parameters.putString("Geozone Name", emptyIfNull(geozone.getName()));
        parameters.putString("Country Id", emptyIfNull(geozone.getCountryId()));
        parameters.putString("Country Name", emptyIfNull(geozone.getCountryName()));

        eventLogger.logEvent("Geozone Navigation", parameters);
    }


    // Live Chat and Contact
    // ---------------------------------------------------------------
    public void logContact(String contactType) {
        Bundle parameters = new Bundle();
        parameters.putString("Type", emptyIfNull(contactType));

        eventLogger.logEvent("Contact", parameters);
    }
    public void logChat(boolean success, String reason, String guid) {
        Bundle parameters = new Bundle();
        // The chat failure reason is sent under "error" and the guid under "description".
        parameters.putString("Success", toFlag(success));
        parameters.putString("error", emptyIfNull(reason));
        parameters.putString("description", emptyIfNull(guid));

        eventLogger.logEvent("Chat", parameters);
    }
    public void logClickToCall(boolean success) {
        Bundle parameters = new Bundle();
        parameters.putString("Success", toFlag(success));

        eventLogger.logEvent("Click To Call", parameters);
    }
    public void logCreateTicket(boolean success, String topicId) {
        Bundle parameters = new Bundle();
        parameters.putString("Success", toFlag(success));
        parameters.putString("Topic Id", emptyIfNull(topicId));

        eventLogger.logEvent("Create Ticket", parameters);
    }
    public void logShopView(ShopParser shop, String productId) {
        Bundle parameters = new Bundle();
        parameters.putString("Shop Id", emptyIfNull(shop.getId()));
        parameters.putString("Shop Name", emptyIfNull(shop.getName()));
        // The productId argument, when given, is reported as the origin of the shop view.
        parameters.putString("Origin", emptyIfNull(productId));

        eventLogger.logEvent("Shop View", parameters);
    }


    // Search
    // ---------------------------------------------------------------
    public void logSearch(String query, boolean success, String productId, boolean isForComparator, boolean isForShops) {
        Bundle parameters = new Bundle();
        // Search uses fb_-prefixed parameter names, while the other events in this class use plain
        // names.
        parameters.putString("fb_search_string", emptyIfNull(query));
        parameters.putString("fb_success", toFlag(success));
        parameters.putString("product_searched", emptyIfNull(productId));
        // origin is "shop", "comparator" or "catalog"; getOrigin decides which flag takes
        // precedence.
        parameters.putString("origin", getOrigin(isForComparator, isForShops));

        eventLogger.logEvent("Search", parameters);
    }
    public void logProductVisited(String productId, boolean fromComparator, boolean fromShops) {
        Bundle parameters = new Bundle();
        parameters.putString("product_id", emptyIfNull(productId));
        parameters.putString("origin", getOrigin(fromComparator, fromShops));

        eventLogger.logEvent("Visited", parameters);
    }


    // Catalog Navigation
    // ---------------------------------------------------------------
    public void logCategoryNavigation(Category category, boolean isNavigatable) {
        Bundle parameters = new Bundle();
        parameters.putString("Category Id", emptyIfNull(category.getId()));
        parameters.putString("Category Name", emptyIfNull(category.getName()));
        // The isNavigatable flag is reported under "Is Subcategory".
        parameters.putString("Is Subcategory", toFlag(isNavigatable));

        eventLogger.logEvent("Category Navigation", parameters);
    }
    public void logIngredientNavigation(Ingredient ingredient) {
        Bundle parameters = new Bundle();
        parameters.putString("Ingredient Id", emptyIfNull(ingredient.getId()));
        parameters.putString("Ingredient Name", emptyIfNull(ingredient.getName()));

        eventLogger.logEvent("Ingredient Navigation", parameters);
    }
    public void logManufacturerNavigation(Manufacturer manufacturer) {
        Bundle parameters = new Bundle();
        parameters.putString("Manufacturer Id", emptyIfNull(manufacturer.getId()));
        parameters.putString("Manufacturer Name", emptyIfNull(manufacturer.getName()));

        eventLogger.logEvent("Manufacturer Navigation", parameters);
    }
    public void logHighlightNavigation(int highlighType) {
        Bundle parameters = new Bundle();
        String highligShortName = "";
        // Maps 0 to 3 to a short name; any other value leaves the name empty, and the event is
        // still logged with Type "".
        switch (highlighType){
            case 0:
                highligShortName = "Recommended";
                break;
            case 1:
                highligShortName = "Latest";
                break;
            case 2:
                highligShortName = "BestSellers";
                break;
            case 3:
                highligShortName = "Campaign";
                break;
        }



        parameters.putString("Type", highligShortName);

        eventLogger.logEvent("Highlight Navigation", parameters);
    }
    public void logBestSellersNavigation(String categoryId, String categoryName) {
        Bundle parameters = new Bundle();
        parameters.putString("Category Id", emptyIfNull(categoryId));
        parameters.putString("Category Name", emptyIfNull(categoryName));

        eventLogger.logEvent("BestSellers Navigation", parameters);
    }


    // Product and Reviews
    // ---------------------------------------------------------------
    public void logProductViewed(ProductDetails product) {
        Bundle parameters = new Bundle();
        parameters.putString("Product Id", emptyIfNull(product.getReviewId()));
        parameters.putString("Product Name", emptyIfNull(product.getProductTitle()));
        parameters.putString("Product Manufacturer", emptyIfNull(product.getReviewIcon()));
        parameters.putString("Product Category", emptyIfNull(product.getReviewMean()));
        parameters.putString("Product Price", emptyIfNull(product.getReviewGifts()));
        parameters.putString("Product Old Price", emptyIfNull(product.getCriteriaName()));
        // The campaign flag is "1" when either isCampaign or isAttCampaign is true.
        parameters.putString("Is in Campaign", toFlag(product.isCampaign() || product.isAttCampaign()));
        parameters.putString("Campaign code", emptyIfNull(product.getCampaignCode()));
        parameters.putString("Is Outlet", toFlag(product.isOutlet()));
        parameters.putString("Is Pack", toFlag(product.isPack()));
        parameters.putString("Has Gifts", toFlag(product.isHasGifts()));
        parameters.putString("Needs Select Attribute", toFlag(product.isHasAttributes()));
        // Each flag turns on if at least one alert carries a non-null discount or rebate. A null
        // or empty alert list leaves both at "0". Alerts [one with only a discount, one with only
        // a rebate] set both flags to "1".
        boolean hasDiscount = false, hasRebate = false;
        ArrayList<ProductAlert> productAlerts = product.getAlerts();
        if(productAlerts != null) {
            for(int i = 0; i < productAlerts.size(); i++) {
                if(productAlerts.get(i).getDiscount() != null)
                    hasDiscount = true;
                if(productAlerts.get(i).getRebate() != null)
                    hasRebate = true;
            }
        }
        parameters.putString("Has Discount", toFlag(hasDiscount));
        parameters.putString("Has Rebate", toFlag(hasRebate));

        eventLogger.logEvent("Product", parameters);
    }
    public void logAddFavourite(ProductDetails product) {
        Bundle parameters = new Bundle();
        // Adding and removing a favourite send only the product id, under the same parameter name.
        parameters.putString("Product Id", emptyIfNull(product.getReviewId()));

        eventLogger.logEvent("Add Favourite", parameters);
    }
    public void logRemoveFavourite(ProductDetails product) {
        Bundle parameters = new Bundle();
        parameters.putString("Product Id", emptyIfNull(product.getReviewId()));

        eventLogger.logEvent("Remove Favourite", parameters);
    }
    public void logShareProduct(ProductDetails product) {
        Bundle parameters = new Bundle();
        parameters.putString("Product Id", emptyIfNull(product.getReviewId()));
        parameters.putString("Product Name", emptyIfNull(product.getProductTitle()));

        eventLogger.logEvent("Share Product", parameters);
    }
    public void logAddToComparator(String productId, String productTitle) {
        Bundle parameters = new Bundle();
        parameters.putString("product_id", emptyIfNull(productId));
        parameters.putString("product_name", emptyIfNull(productTitle));

        eventLogger.logEvent("AddToComparator", parameters);
    }
    public void logCompareProducts(String productId1, String productTitle1, String productId2, String productTitle2) {
        Bundle parameters = new Bundle();
        // The two products are numbered 1 and 2 in the parameter names, in the order they are
        // passed.
        parameters.putString("product_id_1", emptyIfNull(productId1));
        parameters.putString("product_name_1", emptyIfNull(productTitle1));
        parameters.putString("product_id_2", emptyIfNull(productId2));
        parameters.putString("product_name_2", emptyIfNull(productTitle2));

        eventLogger.logEvent("CompareProducts", parameters);
    }
    public void logReviewAvailable(String productId) {
        Bundle parameters = new Bundle();
        parameters.putString("Product Id", emptyIfNull(productId));

        eventLogger.logEvent("Review Available", parameters);
    }
    public void logReviewNavigation(String productId) {
        Bundle parameters = new Bundle();
        parameters.putString("Product Id", emptyIfNull(productId));

        eventLogger.logEvent("Review Navigation", parameters);
    }
    public void logSendReview(String productId, float reviewMean, boolean success) {
        Bundle parameters = new Bundle();
        parameters.putString("Product Id", emptyIfNull(productId));
        // reviewMean is sent as text through floatToString rather than as a numeric value.
        parameters.putString("Review Mean", floatToString(reviewMean));
        parameters.putString("Success", toFlag(success));

        eventLogger.logEvent("Send Review", parameters);
    }


    // Tesoreria - Carrito y Pedido
    // ---------------------------------------------------------------
    public void logAddToCart(ProductDetails product, int quantity, boolean isGift) {
        Bundle parameters = new Bundle();
        // attribute_id is always empty here, so AddToCart events from this method carry the same
        // parameter names as those from logAddToCartDetailed.
        parameters.putString("attribute_id", "");
        // Id, name, unit price and manufacturer come from product.getReview(), which must be
        // non-null.
        parameters.putString("product_id", emptyIfNull(product.getReview().getId()));
        parameters.putString("product_name", emptyIfNull(product.getReview().getName()));
        parameters.putString("unit_price", emptyIfNull(product.getReview().getPrice()));
        parameters.putString("campaign_code", emptyIfNull(product.getCampaignCode()));
        parameters.putString("has_gifts", toFlag(product.isHasGifts()));
        parameters.putString("is_gift", toFlag(isGift));
        parameters.putString("is_pack", toFlag(product.isPack()));
        parameters.putString("quantity", intToString(quantity));
        parameters.putString("product_manufacturer",  emptyIfNull(product.getReview().getManufacturerName()));


        // The value to sum is unit price times quantity: "12.50 €" becomes "12.50", then 12.5, and
        // with quantity 3 the event value is 37.5. Float.parseFloat throws NumberFormatException
        // for text it cannot read, such as "12,50", and a null price throws NullPointerException
        // at replace; in both cases no event is logged and the exception reaches the caller.
        String unit_price_float = product.getReview().getPrice().replace("€", "").trim();
        float totalPrice = Float.parseFloat(unit_price_float) * quantity;

        // This overload sends the total as the event's value to sum alongside the parameters.
        eventLogger.logEvent("AddToCart", totalPrice, parameters);
    }
    public void logAddToCartDetailed(Product product, String attributeId, int quantity, String campaignCode, boolean hasGifts, boolean isPack, boolean isGift) {
        Bundle parameters = new Bundle();
        // attributeId is stored as given, unlike the other strings, so a null value stays null.
        parameters.putString("attribute_id", attributeId);
        parameters.putString("product_id", emptyIfNull(product.getId()));
        parameters.putString("product_name", emptyIfNull(product.getName()));
        parameters.putString("unit_price", emptyIfNull(product.getPrice()));
        parameters.putString("campaign_code", emptyIfNull(campaignCode));
        parameters.putString("has_gifts", toFlag(hasGifts));
        parameters.putString("is_gift", toFlag(isGift));
        parameters.putString("is_pack", toFlag(isPack));
        parameters.putString("quantity", intToString(quantity));
        parameters.putString("product_manufacturer",  emptyIfNull(product.getManufacturerName()));


        // The same price-times-quantity value as in logAddToCart, read here from
        // product.getPrice().
        String unit_price_float = product.getPrice().replace("€", "").trim();
        float totalPrice = Float.parseFloat(unit_price_float) * quantity;

        eventLogger.logEvent("AddToCart", totalPrice, parameters);
    }
    public void logInitiateCheckout(String totalPrice) {
        // The euro sign is stripped and surrounding spaces trimmed before parsing; only the value
        // is sent, with no parameters.
        totalPrice = totalPrice.replace("€", "").trim();
        float price = Float.parseFloat(totalPrice);

        eventLogger.logEvent("Initiate Checkout", price);
    }
    public void logGiftsOnCheckout(String consumedPoints, String totalPrice) {
        Bundle parameters = new Bundle();
        parameters.putString("Consumed Gift Points", emptyIfNull(consumedPoints));

        // Consumed points stay text; only totalPrice becomes the numeric event value, parsed as in
        // logInitiateCheckout.
        totalPrice = totalPrice.replace("€", "").trim();
        float price = Float.parseFloat(totalPrice);

        eventLogger.logEvent("Gifts On Checkout", price, parameters);
    }
    public void logInitiatedPayment(String paymentMethod, String totalPrice) {
        Bundle parameters = new Bundle();
        // The payment method goes in as text and the parsed total as the value to sum; the same
        // parsing rules and exceptions apply as in logInitiateCheckout.
        parameters.putString("Payment Method", emptyIfNull(paymentMethod));

        totalPrice = totalPrice.replace("€", "").trim();
        float price = Float.parseFloat(totalPrice);

        eventLogger.logEvent("Initiated Payment On Checkout", price, parameters);
    }
    public void logCheckoutCompleted(boolean success) {
        Bundle parameters = new Bundle();
        parameters.putString("Success", toFlag(success));

        eventLogger.logEvent("Checkout Completed", parameters);
    }
    public void logPurchase() {
        // Purchase carries neither parameters nor a value.
        eventLogger.logEvent("Purchase");
    }


    // User - Address and Customer Info
    // ---------------------------------------------------------------
    public void logAddress(Address address, boolean isInvoiceAddress) {
        Bundle parameters = new Bundle();
        parameters.putString("address_street", emptyIfNull(address.getStreet()));
        parameters.putString("country_id", emptyIfNull(address.getCountryId()));
        parameters.putString("postcode", emptyIfNull(address.getPostcode()));
        parameters.putString("is_default_address", toFlag(address.isDefault()));
        parameters.putString("is_invoice_addresss", toFlag(isInvoiceAddress));

        // Each custom field of the address is added with its own key and raw value. Fields are
        // added after the fixed parameters, so a field whose key matches one of them, such as
        // "postcode", replaces it. A null field value is stored as null.
        for(int i = 0; i < address.getFields().size(); i++)
            parameters.putString(((AddressField) address.getFields().get(i)).getKey(),
                    ((AddressField) address.getFields().get(i)).getValue());

        eventLogger.logEvent("Address", parameters);
    }
    public void logCustomerInfoNavigation() {
        eventLogger.logEvent("CustomerInfo Navigation");
    }
    public void logCustomerInfoEdit(boolean success) {
        Bundle parameters = new Bundle();
        parameters.putString("Success", toFlag(success));

        eventLogger.logEvent("CustomerInfo Edit", parameters);
    }




    // Utility
    // ---------------------------------------------------------------
    private String emptyIfNull(String value) {
        if(value == null)
            return "";
        return value;
    }
    private String toFlag(boolean value){
        return value ? "1" : "0";
    }
    private String intToString(int value) {
        String str = String.valueOf(value);
        if(str == null)
            str = "";

        return str;
    }
    private String floatToString(float value) {
        // Gives Java's float text: 4.5f becomes "4.5" and 4f becomes "4.0".
        String str = String.valueOf(value);
        if(str == null)
            str = "";

        return str;
    }

    private String getOrigin(boolean isFromComparator, boolean isFromShop){
        // The shop flag takes precedence over the comparator flag. With comparator and shop both
        // true the result is "shop"; with comparator true and shop false it is "comparator"; with
        // both false it is "catalog".
        return isFromShop ? "shop" : isFromComparator ? "comparator" : "catalog";
    }
}
