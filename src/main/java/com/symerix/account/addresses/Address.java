/*
 * Holds one saved customer address and converts it between the server's JSON and a request body.
 * fromJson reads a full address-book entry and fromJsonPartial reads only the inner address
 * object. After a parse failure, both return whatever was set before it. The ordered list of
 * AddressField entries drives getFieldValue, getFieldLabel, getFieldPath and isValid, and toJson
 * writes each field back under its own key. Instances move between screens as Serializable Bundle
 * and Intent extras.
 */
package com.symerix.account.addresses;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable so it can go into a Bundle or Intent extra; the AddressField list is serialized
 * with it, which is why AddressField is Serializable too.
 */
public class Address implements Serializable{
    private String addressBookId;
    private String firstName;
    private String lastName;
    private boolean isDefaultAddress;
    /**
     * Ordered as received, or reversed by fromJson; stays null when the JSON had no AddressData
     * object.
     */
    private ArrayList<AddressField> addressFields;
    private String postcode;
    private String street;
    private String country;
    private String region;
    private String city;
    private String companyName;
    private String vatNumber;
    private String countryId;

    /**
     * The opt getters turn missing top-level keys into empty strings and a missing
     * isDefaultAddressBook into false. A missing Address object leaves addressDetails null, so the
     * first read throws; the catch logs it and returns the address with only the top-level values
     * set. The same happens when AddressData lacks CountryData, which leaves the fields null.
     */
    public static Address fromJson(JSONObject json){
        JSONArray addressJson;
        ArrayList<AddressField> fields;
        Address address = new Address();
        address.setAddressBookId(json.optString("AddressBookId"));
        address.setDefault(json.optBoolean("isDefaultAddressBook"));
        address.setFirstName(json.optString("FirstName"));
        address.setLastName(json.optString("LastName"));
        address.setVatNumber(json.optString("VatNumber"));
        address.setCompanyName(json.optString("CompanyName"));
        try {
            JSONObject addressDetails = json.optJSONObject("Address");
            address.setPostcode(addressDetails.optString("AddressPostCode"));
            address.setStreet(addressDetails.optString("AddressStreet"));
            address.setCountry(addressDetails.optString("AddressCountry"));
            address.setRegion(addressDetails.optString("AddressRegion"));
            address.setCity(addressDetails.optString("AddressCity"));
            if (addressDetails.optJSONObject("AddressData") != null){
                address.setCountryId(addressDetails.optJSONObject("AddressData").optString("country_id"));
                addressJson = addressDetails.optJSONObject("AddressData").optJSONArray("CountryData");
                fields = new ArrayList<>();
                for (int i=0; i<addressJson.length(); i++){
                    fields.add(AddressField.fromJson(addressJson.optJSONObject(i)));
                }
                //Reverses the fields when the list starts with the town
                if (addressJson.length() > 0 && addressJson.optJSONObject(0).optString("rel").equalsIgnoreCase("town_id")){
                    // Only the first entry's rel is checked, ignoring case; entries A (rel
                    // town_id) then B become B then A.
                    Collections.reverse(fields);
                }
                address.setFields(fields);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return address;
    }

    /**
     * Parses an object that already is the inner address, with the same keys fromJson reads under
     * Address. Unlike fromJson, it sets no name, company, VAT number, default flag or country id,
     * and it keeps the field order as received.
     */
    public static Address fromJsonPartial(JSONObject json){
        Address address = new Address();
        try {
            JSONObject addressDetails = json;
            address.setPostcode(addressDetails.optString("AddressPostCode"));
            address.setStreet(addressDetails.optString("AddressStreet"));
            address.setCountry(addressDetails.optString("AddressCountry"));
            address.setRegion(addressDetails.optString("AddressRegion"));
            address.setCity(addressDetails.optString("AddressCity"));
            if (addressDetails.optJSONObject("AddressData") != null) {
                JSONArray addressJson = addressDetails.optJSONObject("AddressData").optJSONArray("CountryData");
                ArrayList<AddressField> fields = new ArrayList<>();
                for (int i = 0; i < addressJson.length(); i++) {
                    fields.add(AddressField.fromJson(addressJson.optJSONObject(i)));
                }
                address.setFields(fields);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return address;
    }

    /**
     * Returns the value of the first field whose key equals the given one exactly, or null when no
     * field matches or the list is null.
     */
    public String getFieldValue(String key){
        if (addressFields != null){
            for (int i = 0; i < addressFields.size(); i++){
                if (addressFields.get(i).getKey().equals(key)) return addressFields.get(i).getValue();
            }
        }
        return null;
    }

    /**
     * Same lookup as getFieldValue, returning the label instead.
     */
    public String getFieldLabel(String key){
        if (addressFields != null){
            for (int i = 0; i < addressFields.size(); i++){
                if (addressFields.get(i).getKey().equals(key)) return addressFields.get(i).getLabel();
            }
        }
        return null;
    }

    /**
     * Joins each field as key/value/ in list order; fields (state, 5) and (town, 12) give
     * state/5/town/12/. Any field with a null or empty value makes the whole result null, while a
     * null or empty list gives an empty string.
     */
    public String getFieldPath(){
        String path = "";
        if (addressFields != null){
            for (int i = 0; i < addressFields.size(); i++){
                if (getFields().get(i).getValue() != null && !getFields().get(i).getValue().matches("")){
                    path += getFields().get(i).getKey();
                    path += "/" + getFields().get(i).getValue() + "/";
                }else {
                    return null;
                }
            }
        }
        return path;
    }

    /**
     * With invoice set, company name and VAT number must both be non-empty; otherwise first and
     * last name must be. The address also needs a field list in which every entry has a value,
     * plus a non-empty postcode and street. A null field list always yields false, while an empty
     * list passes the field check.
     */
    public boolean isValid(boolean invoice){
        boolean output = false;
        if (invoice){
            if (companyName != null
                    && !companyName.matches("")
                    && vatNumber != null
                    && !vatNumber.matches("")){
                output = true;
            }
        }else{
            if (firstName != null
                    && !firstName.matches("")
                    && lastName != null
                    && !lastName.matches("")){
                output = true;
            }
        }
        if (addressFields != null
                && output){
            output = true;
            for (int i = 0; i < addressFields.size(); i++){
                if (!addressFields.get(i).hasValue()){
                    output = false;
                }
            }
            if (postcode == null
                    || postcode.matches("")
                    || street == null
                    || street.matches("")){
                output = false;
            }
        }else{
            output = false;
        }

        return output;
    }

    /**
     * Builds {default_address, address_data: {address_book_id, names, company, VAT, address}}.
     * Null text fields are sent as empty strings and a null id as 0. A null country id, postcode
     * or street is left out, because JSONObject.put removes the key for a null value. The field
     * list must already be set, since its size is read directly. A JSONException returns null
     * rather than a partial object.
     */
    public JSONObject toJson(Context context){
        JSONObject json = new JSONObject();
        JSONObject addressBook = new JSONObject();
        JSONObject address = new JSONObject();
        try{
            json.put("default_address", isDefaultAddress);

            if (addressBookId != null) {
                addressBook.put("address_book_id",
                        addressBookId);
            }else{
                addressBook.put("address_book_id", 0);
            }
            if (firstName != null){
                addressBook.put("firstname", firstName);
            }else{
                addressBook.put("firstname", "");
            }
            if (lastName != null){
                addressBook.put("lastname", lastName);
            }else{
                addressBook.put("lastname", "");
            }
            if (companyName != null){
                addressBook.put("company_name", companyName);
            }else{
                addressBook.put("company_name", "");
            }
            if (vatNumber != null) {
                addressBook.put("vat_number", vatNumber);
            }else{
                addressBook.put("vat_number", "");
            }
            address.put("country_id", countryId);
            // Fields are written after country_id, so a field keyed country_id replaces it;
            // postcode, street and the always-empty address_city come after and likewise replace
            // fields with those keys.
            for (int i = 0; i < addressFields.size(); i++) {
                address.put(addressFields.get(i).getKey(), addressFields.get(i).getValue());
            }
            address.put("postcode", postcode);
            address.put("address_street", street);
            address.put("address_city", "");
            addressBook.put("address", address);
            json.put("address_data", addressBook);

        }catch (JSONException e){
            json = null;
        }
        return json;
    }

    public String getAddressBookId() {
        return addressBookId;
    }

    /**
     * Package-private, like the country, region and city setters, so only classes in this package
     * can set them.
     */
    void setAddressBookId(String addressBookId) {
        this.addressBookId = addressBookId;
    }

    public boolean isDefault() {
        return isDefaultAddress;
    }

    public void setDefault(boolean isDefault){
        isDefaultAddress = isDefault;
    }

    public ArrayList<AddressField> getFields() {
        return addressFields;
    }

    public void setFields(ArrayList<AddressField> addressFields) {
        this.addressFields = addressFields;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCountry() {
        return country;
    }

    void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    void setCity(String city) {
        this.city = city;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }
}
