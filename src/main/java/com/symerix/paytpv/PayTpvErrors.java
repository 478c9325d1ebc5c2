/*
 * Maps the payment gateway's DS_ERROR_ID values, held as strings, to English messages. The map is
 * filled once in a static block and then published only through a read-only wrapper, so callers
 * can look messages up but any put or remove on messages throws UnsupportedOperationException.
 */
package com.symerix.paytpv;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Messages for the gateway's DS_ERROR_ID values. Ids not listed here are shown by PayTpvManager
 * as the generic card error followed by the raw id.
 */
public class PayTpvErrors {

    /**
     * Keys are the id as text, so a lookup must use "105", not the number 105; an id with no entry
     * gives null from get.
     */
    public static final Map<String, String> messages;

    static {
        Map<String, String> map = new HashMap<String, String>();
        map.put("1", "Error");
        map.put("100", "The card has expired");
        map.put("101", "The card is blacklisted");
        map.put("102", "The operation is not allowed for this type of card");
        map.put("103", "Please contact the card's issuing bank");
        map.put("104", "Unexpected error");
        map.put("105", "Insufficient credit to make the charge");
        map.put("106", "The card is not registered or not set up for this operation");
        map.put("107", "Data error: validation code");
        map.put("108", "The card number is not valid");
        map.put("109", "The expiry date is not valid");
        map.put("110", "Data error");
        map.put("111", "The CVC2 code is not valid");
        map.put("112", "Please contact the card's issuing bank");
        map.put("113", "This card is not allowed");
        map.put("114", "Foreign cards are not allowed");
        map.put("115", "The card is not allowed for any operation");
        map.put("116", "The card is not registered");
        messages = Collections.unmodifiableMap(map);
    }
}
