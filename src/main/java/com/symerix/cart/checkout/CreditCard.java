/*
 * Serializable holder for a stored card's number, owner and two address lines, filled from a JSON
 * object by fromJson.
 */
package com.symerix.cart.checkout;

import java.io.Serializable;

import org.json.JSONObject;

public class CreditCard implements Serializable{
	
	private String cardNumber;
	private String owner;
	private String address1;
	private String address2;
	
	
	
	public static CreditCard fromJson(JSONObject json){
		
		// A null object yields null rather than an empty card; missing keys become empty strings
		// through optString.
		if (json == null) return null;
		
		CreditCard creditCard = new CreditCard();
		// The card number is read from the "ccc" key.
		creditCard.setCardNumber(json.optString("ccc"));
		creditCard.setOwner(json.optString("owner"));
		creditCard.setAddress1(json.optString("address1"));
		creditCard.setAddress2(json.optString("address2"));
		
		return creditCard;

	}



	public String getCardNumber() {
		return cardNumber;
	}



	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}



	public String getOwner() {
		return owner;
	}



	public void setOwner(String owner) {
		this.owner = owner;
	}



	public String getAddress1() {
		return address1;
	}



	public void setAddress1(String address1) {
		this.address1 = address1;
	}



	public String getAddress2() {
		return address2;
	}



	public void setAddress2(String address2) {
		this.address2 = address2;
	}
	
	

}
