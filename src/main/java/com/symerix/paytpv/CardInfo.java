/*
 * Holds one stored card as read from a JSON object and tells whether its expiry moment has passed.
 * fromJson fills every field with optString, so a key absent from the object becomes an empty
 * string rather than null. isExpired is the only logic here: it parses the stored expiry text and
 * compares it with the current clock.
 */
package com.symerix.paytpv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CardInfo {

    private String idUser;
    private String tokenUser;
    private String cardPan;
    private String cardBrand;
    private String cardType;
    private String cardCountry;
    private String cardExpiryDate;

    /**
     * Reads the snake_case keys id_user, token_user, card_pan, card_brand, card_type, card_country
     * and card_expirydate, and ignores any other keys.
     */
    public static CardInfo fromJson(JSONObject responseObject) {
        CardInfo aux = new CardInfo();
        aux.setIdUser(responseObject.optString("id_user"));
        aux.setTokenUser(responseObject.optString("token_user"));
        aux.setCardPan(responseObject.optString("card_pan"));
        aux.setCardBrand(responseObject.optString("card_brand"));
        aux.setCardType(responseObject.optString("card_type"));
        aux.setCardCountry(responseObject.optString("card_country"));
        aux.setCardExpiryDate(responseObject.optString("card_expirydate"));
        return aux;
    }

    /**
     * Defaults to expired. Text that does not match the yyyy-MM-dd HH:mm:ss pattern, such as the
     * empty string left by a missing key, returns true after the stack trace is printed.
     */
    public boolean isExpired() {

        boolean isExpired = true;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date expDate;
        try {
            expDate = sdf.parse(cardExpiryDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return isExpired;
        }
        Date currentDate = new Date();

        // The test is strictly after, so at the exact expiry instant the card still counts as
        // valid. The pattern is parsed in the device's default time zone.
        isExpired = currentDate.after(expDate);

        return isExpired;
    }

    public String getIdUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public String getTokenUser() {
        return tokenUser;
    }

    public void setTokenUser(String tokenUser) {
        this.tokenUser = tokenUser;
    }

    public String getCardPan() {
        return cardPan;
    }

    public void setCardPan(String cardPan) {
        this.cardPan = cardPan;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardCountry(String cardCountry) {
        this.cardCountry = cardCountry;
    }

    public void setCardExpiryDate(String cardExpiryDate) {
        this.cardExpiryDate = cardExpiryDate;
    }
}
