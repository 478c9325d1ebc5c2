/*
 * Sends screen-view and ecommerce events: screen opens, product detail views, cart additions and
 * removals, checkout steps and purchases. Each method builds a payload of product fields such as
 * name, id, price and quantity under fixed keys, and passes it with an event name through
 * m.a(context).a().a(...). In the add, remove and detail events every "€" is stripped from the
 * price, while the checkout and purchase product lists send getPrice unchanged. Checkout and
 * purchase read the cart from the CheckoutManager singleton and send nothing when it is null or
 * empty.
 */
package com.symerix.analytics;

import android.content.Context;

import com.google.android.gms.tagmanager.h;
import com.google.android.gms.tagmanager.m;
import com.symerix.cart.CartItem;
import com.symerix.cart.Totalization;
import com.symerix.cart.checkout.CheckoutManager;
import com.symerix.catalog.products.Product;
import com.symerix.catalog.products.product.ProductDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsTracker {

	/**
	 * Screen name is the text after the last period with "Activity" replaced by " View". For
	 * example, "com.symerix.account.AccountSettingsActivity" becomes "AccountSettings View".
	 * Without a period the whole name is used. Any exception, including one from a null name, is
	 * swallowed so tracking never interrupts the screen.
	 */
	public static void trackScreenView(Context context, String name){
		try{
			int lastPeriod = name.lastIndexOf(".");
			String screenName = name.substring(lastPeriod + 1, name.length());
			screenName = screenName.replaceAll("Activity", " View");
			m tagManager = m.a(context);
			tagManager.a().a("openScreen",
					h.a(
					        "screenName", screenName
					)
			);
		}catch (Exception e){
			/* Guard unexpected analytics errors */
		}
	}

	public static void trackProductDetail( Context context, ProductDetails info, String listName, int position ){
		// A null info sends nothing, and a null listName becomes "", so the "list" entry always
		// holds a string.
		if( info != null ){
			if( listName == null ){
				listName = "";
			}
			m tagManager = m.a(context);
			tagManager.a().a("ecommerce",
					(Object) h.a("detail",
							h.a( "actionField", h.a( "list", listName ), "products",
									h.b( h.a(
									"name", info.getProductTitle(),
									"id", info.getReviewId(),
									"price", info.getReviewGifts().replaceAll("€", ""),
									"brand", info.getReviewIcon(),
									"category", info.getReviewMean(),
									"position", position)
									)
							)
					)
			);
		}
	}

	/**
	 * details must not be null, because its getters are called without a check.
	 */
	public static void trackAddToCartProduct(Context context, ProductDetails details, int quantity, boolean hasVariants ){
		m tagManager = m.a(context);
		tagManager.a().a("addToCart",
				h.a(
						"ecommerce",
						h.a("currencyCode", "EUR",
								"add", h.a(
										new Object[] {"products", h.b( h.a(
												"name", details.getProductTitle(),
												"id", details.getReviewId(), //reviewId
												"price", details.getReviewGifts().replaceAll("€", ""),
												"brand", details.getReviewIcon(),
												"category", details.getReviewMean(),
												"quantity", quantity)
										)}
								)
						)
				)
		);
	}

	/**
	 * Sends the same "addToCart" shape as trackAddToCartProduct, but built from a catalog Product
	 * and with an extra "variant" field.
	 */
	public static void trackAddToCartVariant(Context context, Product product, String variant, int quantity,
											 String listName, boolean hasVariants, boolean isRemoved, boolean isFromCart ){
		m tagManager = m.a(context);
		tagManager.a().a("addToCart",
				h.a(
						"ecommerce",
						h.a("currencyCode", "EUR",
								"add", h.a(
										new Object[] {"products", h.b(h.a(
                                                "name", product.getName(),
                                                "id", product.getId(),
                                                "price", product.getPrice().replaceAll("€", ""),
                                                "brand", product.getManufacturerName(),
                                                "category", product.getCategory(),
                                                "variant", variant,
                                                "quantity", quantity)
                                        )}
								)
						)
				)
		);
	}

	/**
	 * Sends the cart item's units as the quantity, with no brand or category fields.
	 */
	public static void trackAddToCartItem(Context context, CartItem item){
		m tagManager = m.a(context);
		tagManager.a().a("addToCart",
				h.a(
						"ecommerce",
						h.a("currencyCode", "EUR",
								"add", h.a(
										new Object[] {"products", h.b( h.a(
												"name", item.getName(),
												"id", item.getItemId(),
												"price", item.getPrice().replaceAll("€", ""),
												"quantity", item.getUnits())
										)}
								)
						)
				)
		);
	}

	/**
	 * Uses the "remove" key and, unlike the add events, sends no currencyCode.
	 */
	public static void trackRemoveFromCart(Context context, CartItem item){
		m tagManager = m.a(context);
		tagManager.a().a("removeFromCart",
				h.a(
						"ecommerce",
						h.a("remove",
								h.a("products",h.b(
										h.a(
												"name", item.getName(),
												"id", item.getItemId(),
												"price", item.getPrice().replaceAll("€", ""),
												"quantity", item.getUnits())
										)
								)
						)
				)
		);
	}

	public static void trackCheckoutStep( Context context, int step, String stepOption ){
		ArrayList<CartItem> cart = CheckoutManager.getInstance().getCartItems();
		// An empty or null cart sends no checkout event at all.
		if( cart != null && cart.size() != 0 ) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < cart.size(); i++) {
				Map<String, Object> eventParams = new HashMap<String, Object>();
				eventParams.put("name", cart.get(i).getName());
				eventParams.put("id", cart.get(i).getItemId());
				eventParams.put("price", cart.get(i).getPrice());
				eventParams.put("quantity", cart.get(i).getUnits());

				list.add(eventParams);
			}

			m tagManager = m.a(context);
			tagManager.a().a("checkout",
					h.a(
							"ecommerce",
							h.a("checkout",
									h.a(
												"actionField", h.a("step", step, "option", stepOption),
												"products", list
										)
							)
					)
			);
		}

	}

	public static void trackPurchase( Context context, String transactionId ){
		ArrayList<CartItem> cart = CheckoutManager.getInstance().getCartItems();
		if( cart != null && cart.size() != 0 ) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < cart.size(); i++) {
				Map<String, Object> eventParams = new HashMap<String, Object>();
				eventParams.put("name", cart.get(i).getName());
				eventParams.put("id", cart.get(i).getItemId());
				eventParams.put("price", cart.get(i).getPrice());
				eventParams.put("quantity", cart.get(i).getUnits());

				list.add(eventParams);
			}
			// A purchase is sent only if the totalization list is also non-empty; otherwise there
			// is no event even with a filled cart.
			ArrayList<Totalization> giftList = CheckoutManager.getInstance().getGifts();
			if ( giftList != null && giftList.size() != 0 ){
				Map<String, Object> detailMap = new HashMap<String, Object>();
				detailMap.put("id", transactionId);
				detailMap.put("affiliation", "SymeRix");

				// Revenue comes from the entry flagged as the total and shipping from the one
				// flagged as delivery, so a total of "45,90€" is sent as "45,90". If several
				// entries carry the same flag, the last one wins, and an absent flag leaves its
				// key out.
				for( int i = 0; i < giftList.size(); i++){
					if( giftList.get(i).isTotal() ){
						detailMap.put( "revenue", giftList.get(i).getValue().replaceAll("€", "") );
					}
					if( giftList.get(i).isDelivery()){
						detailMap.put( "shipping", giftList.get(i).getValue().replaceAll("€", "")  );
					}
				}

				m tagManager = m.a(context);
				tagManager.a().a("ecommerce",
						(Object) h.a("purchase",
								h.a(
										"actionField", detailMap,
										"products", list
								)
						)
				);
			}

		}

	}

}
