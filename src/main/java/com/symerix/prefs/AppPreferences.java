/*
 * Wraps a private SharedPreferences file named after this class and offers one getter and setter
 * per stored key. Each setter writes through a single editor created in the constructor and
 * commits synchronously, so the value is on disk when the setter returns. Getters supply a default
 * when a key is absent, several of them not empty, such as "-" for the section name or "1" for the
 * section id. clear() resets favourites, login, user, store, cart and chat entries, but leaves the
 * tokens, the PIN, the first-use flag and the other keys as they are.
 */
package com.symerix.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * Opens the preferences file once; the editor made here is reused by every setter of this
     * instance.
     */
    public AppPreferences(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    /*
        Clear
     */
    public void clear() {
        // Nine setters, each committing on its own. The profile image is set to null, which
        // matches the null default of getUserProfileImage.
        setNumFavourites(0);
        setLogged(false);
        setUserName("");
        setUserDisplayName("");
        setStoreData("");
        setStoreKml("");
        setCartNumItems(0);
        setChatOn(false);
        setUserProfileImage(null);
    }

    /*
        Settings
     */
    private static final String prefsName = AppPreferences.class.getSimpleName();

    Context context;

    /**
     * A single editor serves all setters; because each setter commits right after its put, no put
     * waits for a later call to be saved.
     */
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    /**
     * Defaults to true, so a fresh install reports first use until setFirstUse(false) is called.
     */
    public boolean isFirstUse() {
        return prefs.getBoolean("is_first_use", true);

    }

    public void setFirstUse(boolean firstUse) {
        editor.putBoolean("is_first_use", firstUse);
        editor.commit();
    }

    public String getSectionName() {
        return prefs.getString("section_name", "-");
    }

    public void setSectionName(String sectionName) {
        editor.putString("section_name", sectionName);
        editor.commit();
    }

    public String getSectionId() {
        // Returns "1" when no section has been stored, unlike most string getters here, which
        // default to "" or null.
        return prefs.getString("section_id", "1");
    }

    public void setSectionId(String sectionId) {
        editor.putString("section_id", sectionId);
        editor.commit();
    }

    public String getGeozoneName() {
        return prefs.getString("geozone_name", "");
    }

    public void setGeozoneName(String geozoneName) {
        editor.putString("geozone_name", geozoneName);
        editor.commit();
    }

    public String getGeozoneId() {
        // Returns "-1" when no geozone id has been stored.
        return prefs.getString("geozone_id", "-1");
    }

    public void setGeozoneId(String geozoneId) {
        editor.putString("geozone_id", geozoneId);
        editor.commit();
    }

    public void setCountryName(String countryName) {
        editor.putString("country_name", countryName);
        editor.commit();
    }

    public void setCountryId(String countryId) {
        editor.putString("country_id", countryId);
        editor.commit();
    }


    public String getGeozoneImage() {
        return prefs.getString("geozone_image", "");
    }

    public void setGeozoneImage(String geozoneImage) {
        editor.putString("geozone_image", geozoneImage);
        editor.commit();
    }

    public boolean isLogged() {
        return prefs.getBoolean("is_logged", false);
    }

    public void setLogged(boolean isLogged) {
        editor.putBoolean("is_logged", isLogged);
        editor.commit();
    }

    public String getUserName() {
        return prefs.getString("user_name", "");
    }

    public void setUserName(String val) {
        editor.putString("user_name", val);
        editor.commit();
    }

    public String getUserDisplayName() {
        return prefs.getString("user_display_name", "");
    }

    public void setUserDisplayName(String val) {
        editor.putString("user_display_name", val);
        editor.commit();
    }

    public String getUserProfileImage() {
        // The null default tells "no image" apart from an empty string; clear also stores null
        // here.
        return prefs.getString("user_profile_image", null);
    }

    public void setUserProfileImage(String val) {
        editor.putString("user_profile_image", val);
        editor.commit();
    }

    public String getStoreData() {
        // Kept under the key "SymeRix", with its KML companion under "SymeRixKML"; clear sets both
        // back to "".
        return prefs.getString("SymeRix", "");
    }

    public void setStoreData(String storeData) {
        editor.putString("SymeRix", storeData);
        editor.commit();
    }

    public String getStoreKml() {
        return prefs.getString("SymeRixKML", "");
    }

    public void setStoreKml(String storeKml) {
        editor.putString("SymeRixKML", storeKml);
        editor.commit();
    }

    public String getTokenGoogle() {
        return prefs.getString("TokenGoogle", "");
    }

    public void setTokenGoogle(String tokenGoogle) {
        editor.putString("TokenGoogle", tokenGoogle);
        editor.commit();
    }

    /** Session token of the logged-in customer, from the login or registration reply. */
    public void setSessionToken(String sessionToken) {
        editor.putString("session_token", sessionToken);
        editor.commit();
    }

    /** Token that keeps the customer logged in, from the login or registration reply. */
    public void setKeepLoggedToken(String keepLoggedToken) {
        editor.putString("keep_logged_token", keepLoggedToken);
        editor.commit();
    }

    public String getTokenReferrer() {
        // Returns null, not "", when no referrer token has been stored.
        return prefs.getString("TokenReferrer", null);
    }

    public void setTokenReferrer(String tokenReferrer) {
        editor.putString("TokenReferrer", tokenReferrer);
        editor.commit();
    }

    public boolean isReferrerLearned() {
        return prefs.getBoolean("ReferrerLearned", false);
    }

    public void setReferrerLearned(boolean shown) {
        editor.putBoolean("ReferrerLearned", shown);
        editor.commit();
    }

    public long getLastTimestamp() {
        // Returns 0 when no timestamp has been stored.
        return prefs.getLong("last_timestamp", 0);
    }

    public void setLastTimestamp(long lastTimestamp) {
        editor.putLong("last_timestamp", lastTimestamp);
        editor.commit();
    }

    public int getNumFavourites() {
        return prefs.getInt("num_favourites", 0);
    }

    public void setNumFavourites(int num_favourites) {
        editor.putInt("num_favourites", num_favourites);
        editor.commit();
    }

    public float getLastAlertFavourites() {
        // Stored as a float; returns 0 when nothing has been stored.
        return prefs.getFloat("last_alert_favourites", 0);
    }

    public void setLastAlertFavourites(float distance) {
        editor.putFloat("last_alert_favourites", distance);
        editor.commit();
    }

    public int getCartNumItems() {
        return prefs.getInt("cart_num_items", 0);
    }

    public void setCartNumItems(int cartNumItems) {
        editor.putInt("cart_num_items", cartNumItems);
        editor.commit();
    }

    public boolean isCartLearned() {
        return prefs.getBoolean("cart_learned", false);
    }

    public void setCartLearned(boolean shown) {
        editor.putBoolean("cart_learned", shown);
        editor.commit();
    }

    public int getChatNumMessages() {
        return prefs.getInt("chat_num_messages", 0);
    }

    public void setChatNumMessages(int chatNumMessages) {
        editor.putInt("chat_num_messages", chatNumMessages);
        editor.commit();
    }

    public boolean isChatOn() {
        return prefs.getBoolean("is_chat_on", false);
    }

    public void setChatOn(boolean shown) {
        editor.putBoolean("is_chat_on", shown);
        editor.commit();
    }

    public String getPushToken() {
        return prefs.getString("push_token", "");
    }

    public void setPushToken(String token) {
        editor.putString("push_token", token);
        editor.commit();
    }

    public int getPushAppVersion() {
        // Returns 0 when no version has been stored with the push token.
        return prefs.getInt("push_app_version", 0);
    }

    public void setPushAppVersion(int version) {
        editor.putInt("push_app_version", version);
        editor.commit();
    }

    public boolean isViewProductsAsGrid() {
        return prefs.getBoolean("view_products_as_grid", false);
    }

    public void setViewProductsAsGrid(boolean viewProductsAsGrid) {
        editor.putBoolean("view_products_as_grid", viewProductsAsGrid);
        editor.commit();
    }

    public String getPinBuy() {
        // Returns null when no PIN is set. PinDialog mode 2 stores null here, and putString with
        // null removes the key, so this getter returns null afterwards.
        return prefs.getString("pin_buy", null);
    }

    public void setPinBuy(String pinBuy) {
        editor.putString("pin_buy", pinBuy);
        editor.commit();
    }

    public boolean isPinBuyLearned() {
        return prefs.getBoolean("pin_buy_learned", false);
    }

    /**
     * PinDialog sets this to true when a PIN is created and to false when it is removed; changing
     * the PIN leaves it as it is.
     */
    public void setPinBuyLearned(boolean shown) {
        editor.putBoolean("pin_buy_learned", shown);
        editor.commit();
    }
}
