/*
 * Keeps the checkout's parsed cart items and gifts in one process-wide instance, created lazily by
 * getInstance. parseCartItems and parseGifts each rebuild their list from a JSON array. The
 * getters return those lists, which stay null until the matching parse has run.
 */
package com.symerix.cart.checkout;

import java.util.ArrayList;

import org.json.JSONArray;

import com.symerix.cart.CartItem;
import com.symerix.cart.Totalization;

public class CheckoutManager {
	
	private static CheckoutManager instance = null;
	
	private ArrayList<CartItem> cartItems;
	private ArrayList<Totalization> gifts;
	private int totalQuantity;
	
	private CheckoutManager(){
		
	}
	
	public static CheckoutManager getInstance(){
		if(instance == null){
			instance = new CheckoutManager();
		}
		return instance;
	}
	
	public void parseCartItems(JSONArray array, String currencyPrefix){
		// Each call starts over, so earlier items and counts are discarded. Every top-level item
		// is followed in the list by its ChildrenGifts, and both add their units to totalQuantity:
		// an item with units "2" and one gift with units "1" gives 3.
		totalQuantity = 0;
		cartItems = new ArrayList<CartItem>();
		for(int i = 0; i < array.length(); i++){
			CartItem cartItem = CartItem.fromJson(array.optJSONObject(i), false);
			cartItem.setPriceSuffix(currencyPrefix);
			cartItems.add(cartItem);
			// parseInt throws NumberFormatException if units is not an integer string, which
			// leaves the list partly filled.
			totalQuantity += Integer.parseInt(cartItem.getUnits());
			//Get Gifts Cart Item
			JSONArray giftsArray = array.optJSONObject(i).optJSONArray("ChildrenGifts");
			if(giftsArray != null && giftsArray.length() > 0){
				for(int j = 0; j <  giftsArray.length(); j++){
					CartItem cartItemGift = CartItem.fromJson(giftsArray.optJSONObject(j), true);
					cartItemGift.setPriceSuffix(currencyPrefix);
					cartItems.add(cartItemGift);
					totalQuantity += Integer.parseInt(cartItemGift.getUnits());
				}
			}
		}
	}
	
	public void parseGifts(JSONArray array){
		gifts = new ArrayList<Totalization>();
		for(int i = 0; i < array.length(); i++){
			Totalization totalization = Totalization.fromJson(array.optJSONObject(i));
			gifts.add(totalization);
		}
	}

	public ArrayList<CartItem> getCartItems() {
		return cartItems;
	}

	public ArrayList<Totalization> getGifts() {
		return gifts;
	}
	
}
