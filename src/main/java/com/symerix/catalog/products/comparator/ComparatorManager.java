/*
 * Keeps the user's comparator as a two-slot product list, where null marks an empty slot, in one
 * shared lazily created instance, and syncs it with a remote comparator service. addProduct,
 * changeProduct, removeProduct and loadComparator each queue a Volley request. Each response
 * handler merges the server's item array into the slots before reporting a status to the caller's
 * ComparatorCallback. Merging keeps still-present products in their slot and fills free slots with
 * new ones. When adding reports a full comparator, a dialog lets the user pick a slot to replace,
 * which then runs changeProduct.
 */
package com.symerix.catalog.products.comparator;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComparatorManager
{
	private static ComparatorManager instance;
	ArrayList<Product> items;
	ProgressDialog progressDialog;
	
	/**
	 * Starts with two empty slots; showReplaceDialog reads slots 0 and 1 directly.
	 */
	private ComparatorManager() {
		super();
		items = new ArrayList<>();
		items.add(null);
		items.add(null);
	}
	
	/**
	 * Creates the shared instance on first call and returns that same one afterwards.
	 */
	public static ComparatorManager getInstance(){
		if(instance == null){
			instance = new ComparatorManager();
		}
		return instance;
	}

	public ArrayList<Product> getItems() {
		return items;
	}

	void setItems(ArrayList<Product> items) {
		this.items = items;
	}
	
	/**
	 * Counts filled slots only, giving 0 to 2 for the two-slot list.
	 */
	public int countItems(){
		int c=0;
		for(int i=0, size=items.size(); i<size; i++){
			if(items.get(i) != null) c++;
		}
		return c;
	}
	
	/**
	 * Rebuilds the slots from the server's array: an empty array clears them; otherwise existing
	 * products keep their slot if their id is still in the array, and the remaining array products
	 * take the first free slots. Example: slots [A, B] and array [B, C] give [null, B] after step
	 * 1 and [C, B] after step 2. Array products beyond the free slots are dropped, and a null
	 * array throws from length().
	 */
	private void mergeItems(JSONArray array){
		
		if(array.length() == 0){
			resetItems();
			return;
		}
		
		ArrayList<Product> finalList = new ArrayList<>();
		finalList.add(null);
		finalList.add(null);
		
		//1.- Unior los cambios cargados con la instancia existente y dejar #espacios
		for(int i=0; i<items.size(); i++){
			if(items.get(i) != null){
				if(indexOfInJson(items.get(i).getProductId(), array) >= 0){
					finalList.set(i, items.get(i));
				}
			}
		}
		
		
		//2.- Agregar los items faltantes
		Product p;
		// Products already placed are found by id and skipped, so a product repeated in the array
		// fills only one slot.
		for(int i=0; i<array.length(); i++){
			p = Product.fromJson(array.optJSONObject(i));
			if(indexOfInList(p.getProductId(), finalList) < 0){
				for(int x=0; x<finalList.size(); x++){
					if(finalList.get(x) == null){
						finalList.set(x, p);
						break;
					}
				}
			}
		}

		setItems(finalList);
	}
	
	/**
	 * Same empty two-slot state as the constructor, used when the server returns no items.
	 */
	private void resetItems(){
		items = new ArrayList<>();
		items.add(null);
		items.add(null);
	}
	
	/**
	 * Returns the first slot holding the id, skipping empty slots, or -1.
	 */
	private int indexOfInList(String pid, ArrayList<Product> list){
		for(int i=0; i<list.size(); i++){
			if(list.get(i) != null){
				// equals compares the whole id literally.
				if(list.get(i).getProductId().equals(pid)){
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Parses each element into a Product to compare ids, so each lookup re-parses the array up to
	 * the match; returns -1 when absent.
	 */
	private int indexOfInJson(String pid, JSONArray jsonArray){
		for(int i=0; i<jsonArray.length(); i++){
			Product temp = Product.fromJson(jsonArray.optJSONObject(i));
			if(temp.getProductId().equals(pid)){
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * Stores the new dialog in the shared field, replacing any earlier reference; being
	 * non-cancelable, it closes only when a response handler dismisses it.
	 */
	private void showProgress(Context context, String message){
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	
	/**
	 * Shown when the server reports a full comparator, and expects both slots filled, since each
	 * button label reads its slot's product. The label appends getImage, which holds the
	 * product_name value per Product.fromJson. The chosen slot's id is read when the button is
	 * clicked and passed to changeProduct as the product to replace; cancelling reports -2 with an
	 * empty message.
	 */
	final void showReplaceDialog(final Context context, final String productId, final ComparatorCallback callback){
		final Dialog dialog = new Dialog(context,R.style.NoTitleDialogTheme);
		dialog.setContentView(R.layout.dialog_comparison_full);
		
		
		TextView title = (TextView) dialog.findViewById(R.id.tv_dialog_title);
		title.setText(context.getString(R.string.comparator_title));
		
		TextView text = (TextView) dialog.findViewById(R.id.tv_dialog_text);
		text.setText(context.getString(R.string.comparator_full_replace));
		
		TextView confirmButton1 = (TextView) dialog.findViewById(R.id.btn_dialog_change_1);
		confirmButton1.setText(context.getString(R.string.comparator_replace_text) + " " + items.get(0).getImage());
		confirmButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeProduct(context, items.get(0).getProductId(), productId, callback);
				dialog.dismiss();
			}
		});

		TextView confirmButton2 = (TextView) dialog.findViewById(R.id.btn_dialog_change_2);
		confirmButton2.setText(context.getString(R.string.comparator_replace_text) + " " + items.get(1).getImage());
		confirmButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeProduct(context, items.get(1).getProductId(), productId, callback);
				dialog.dismiss();
			}
		});

		TextView cancelButton = (TextView) dialog.findViewById(R.id.btn_dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onResult(-2, "");
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	public void addProduct(final Context context, final String productId, final ComparatorCallback callback){

		showProgress(context, context.getString(R.string.comparator_adding));
		
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				// Dismissed first so the dialog closes whatever the response holds.
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				
				try{
					
					// The merge runs before the error check, so a full-comparator response still
					// refreshes the slots that the replace dialog then labels. A missing items
					// array or result object throws here and falls to the catch, which reports the
					// generic error.
					if(response.optJSONObject("response") != null){
						mergeItems(response.optJSONObject("response").optJSONArray("items"));
					}
					
					if(response.optJSONObject("result").optBoolean("error")){
						// error_code -1: the comparator is full, offer to replace a product
						if(response.optJSONObject("result").optInt("error_code") == -1){
							showReplaceDialog(context, productId, callback);
						}else{
							callback.onResult(-1, response.optJSONObject("result").optString("description"));
						}
					}else{
						// Analytics failures are swallowed so they never block the success
						// callback.
						try{AnalyticsTracker.getInstance(context).logAddToComparator(productId, null);}catch (Exception e) {}
						if(callback != null){
							callback.onResult(0, "");
						}
					}
						
				}catch(Exception ex){
					if(callback != null){
						callback.onResult(-1, context.getString(R.string.comparator_error_generic));
					}
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(callback != null){
					callback.onResult(-1, context.getString(R.string.comparator_error_generic));
				}
			}
		};
		
		// The product id is appended to the path as is, without encoding.
		String url = "https://api.shop.example/v1/wscomparator/comparator/" + productId;
		
		HeaderJsonRequest jsRequest = new HeaderJsonRequest(context, Method.POST, url, null, null, listener, errorListener);
		VolleySingleton.getInstance(context).getRequestQueue().add(jsRequest);
	}
	
	/**
	 * Replaces oldProductId with productId through one POST to a path holding both ids. Handling
	 * matches addProduct, except that any server error reports -1 with its description, and
	 * success is logged as an add to the comparator.
	 */
	void changeProduct(final Context context, final String oldProductId, final String productId, final ComparatorCallback callback){

		showProgress(context, context.getString(R.string.comparator_changing));
		
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				
				try{
					
					if(response.optJSONObject("response") != null){
						mergeItems(response.optJSONObject("response").optJSONArray("items"));
					}
					
					if(response.optJSONObject("result").optBoolean("error")){
						callback.onResult(-1, response.optJSONObject("result").optString("description"));
					}else{
						try{AnalyticsTracker.getInstance(context).logAddToComparator(productId, null);}catch (Exception e) {}
						if(callback != null){
							callback.onResult(0, "");
						}
					}
						
				}catch(Exception ex){
					if(callback != null){
						callback.onResult(-1, context.getString(R.string.comparator_error_generic));
					}
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(callback != null){
					callback.onResult(-1, context.getString(R.string.comparator_error_generic));
				}
			}
		};
		
		String url = "https://api.shop.example/v1/wscomparator/comparator/" + oldProductId + "/" + productId;
		
		HeaderJsonRequest jsRequest = new HeaderJsonRequest(context, Method.POST, url, null, null, listener, errorListener);
		VolleySingleton.getInstance(context).getRequestQueue().add(jsRequest);
	}
	
	/**
	 * Sends a DELETE for the product; unlike the other requests it shows no progress dialog, so
	 * its handlers leave the shared dialog alone.
	 */
	public void removeProduct(final Context context, final String productId, final ComparatorCallback callback){
		
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				try{
					
					if(response.optJSONObject("response") != null){
						mergeItems(response.optJSONObject("response").optJSONArray("items"));
					}
					
					if(response.optJSONObject("result").optBoolean("error")){
						callback.onResult(-1, response.optJSONObject("result").optString("description"));
					}else{
						if(callback != null){
							callback.onResult(0, "");
						}
					}
						
				}catch(Exception ex){
					if(callback != null){
						callback.onResult(-1, context.getString(R.string.comparator_error_generic));
					}
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(callback != null){
					callback.onResult(-1, context.getString(R.string.comparator_error_generic));
				}
			}
		};
		
		String url = "https://api.shop.example/v1/wscomparator/comparator/" + productId;
		
		HeaderJsonRequest jsRequest = new HeaderJsonRequest(context, Method.DELETE, url, null, null, listener, errorListener);
		VolleySingleton.getInstance(context).getRequestQueue().add(jsRequest);
	}

	
	/**
	 * Fetches the whole comparator with a GET and merges it into the slots; every failure,
	 * including a server error, reports the fixed comparator_error_generic_get text instead of the
	 * server's description.
	 */
	public void loadComparator(final Context context, final ComparatorCallback callback){
		
		showProgress(context, context.getString(R.string.comparator_get));
		
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {

				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				
				try{
					
					if(response.optJSONObject("response") != null){
						mergeItems(response.optJSONObject("response").optJSONArray("items"));
					}
					
					if(response.optJSONObject("result").optBoolean("error")){
						callback.onResult(-1, context.getString(R.string.comparator_error_generic_get));
					}else{
						if(callback != null){
							callback.onResult(0, "");
						}
					}
						
				}catch(Exception ex){
					if(callback != null){
						callback.onResult(-1, context.getString(R.string.comparator_error_generic_get));
					}
				}
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(callback != null){
					callback.onResult(-1, context.getString(R.string.comparator_error_generic_get));
				}
			}
		};
		
		String url = "https://api.shop.example/v1/wscomparator/comparator";
		
		HeaderJsonRequest jsRequest = new HeaderJsonRequest(context, Method.GET, url, null, null, listener, errorListener);
		VolleySingleton.getInstance(context).getRequestQueue().add(jsRequest);
		
	}
	
	
}
