/*
 * Shows two products side by side: each of two slots holds an entry of the ComparatorManager item
 * list, and an expandable list of five categories under a scrolling header compares their
 * nutrition facts, ingredients, usage and warnings in two columns. onCreate wires the slot panels
 * and buttons and builds empty categories, then setupAdapter calls loadProduct for each slot.
 * loadProduct posts a request, and its response fills the header through bindProductInfo and the
 * rows through bindNutritionRows. Rows are shared by both columns: setCellValue finds a row by
 * title or creates one with two "--" cells. Choosing a spinner option, or a new product from
 * SearchActivity, reloads one column, and setPanelState switches each slot among its four panels.
 */
package com.symerix.catalog.products.comparator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.appevents.AppEventsLogger;
import com.symerix.R;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.catalog.search.SearchActivity;
import com.symerix.utils.text.TextCase;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComparatorActivity extends Activity {
	/**
	 * List of the five Categories for information display
	 */
	private ArrayList<Category> groups;
	/**
	 * Adapter for the difference list
	 */
	ComparatorAdapter adapter;
	/**
	 * List for showing the differences between the products
	 */
	private ExpandableListView comparatorList;
	/**
	 * Container for the comparison panels: First product, second product and headers.
	 */
	private View headerView;

	/**
	 * Set true after a slot's spinner reports its first selection. That first call comes from
	 * installing the adapter, so only later selections reload the column; onActivityResult clears
	 * the flag again.
	 */
	boolean product1Selected = false;
	boolean product2Selected = false;
	
	//State Panels

	private LinearLayout product1LoadLayout;

	/**
	 * A slot shows one of its four panels at a time, as chosen by setPanelState: load (empty, tap
	 * to search), loading, removing and loaded.
	 */
	private LinearLayout product1LoadingLayout;

	private LinearLayout product1RemovingLayout;

	private LinearLayout product1LoadedLayout;

	private LinearLayout product2LoadLayout;

	private LinearLayout product2LoadingLayout;

	private LinearLayout product2RemovingLayout;

	private LinearLayout product2LoadedLayout;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set view and format
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comparator);
		
		// Expandable list containing the differences list
		comparatorList=(ExpandableListView)findViewById(R.id.elv_comparator);
		// Removes the default expand arrow, since every group is expanded in setupAdapter.
		comparatorList.setGroupIndicator(null);

		// Header view and panels
		headerView = getLayoutInflater().inflate(R.layout.header_comparison, null);
		// The header holds both product columns and scrolls with the rows; bindProductInfo looks
		// up its price, name, image and rating views inside headerView.
		comparatorList.addHeaderView(headerView);

		// Back button
		((LinearLayout)findViewById(R.id.layout_back)).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		//States and state panels of product slots
		product1LoadLayout=(LinearLayout)findViewById(R.id.layout_product1_load);
		product1LoadingLayout=(LinearLayout)findViewById(R.id.layout_product1_loading);
		product1RemovingLayout=(LinearLayout)findViewById(R.id.layout_product1_removing);
		product1LoadedLayout=(LinearLayout)findViewById(R.id.layout_product1_loaded);
		product2LoadLayout=(LinearLayout)findViewById(R.id.layout_product2_load);
		product2LoadingLayout=(LinearLayout)findViewById(R.id.layout_product2_loading);
		product2RemovingLayout=(LinearLayout)findViewById(R.id.layout_product2_removing);
		product2LoadedLayout=(LinearLayout)findViewById(R.id.layout_product2_loaded);
		
		// Remove button for Product 1
		((LinearLayout)findViewById(R.id.layout_close_product1)).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The removing panel stays visible until the manager's callback chooses the next
				// state.
				setPanelState(0, 3);
			
				ComparatorManager.getInstance().removeProduct(ComparatorActivity.this,getProducts(ComparatorActivity.this).get(0).getProductId(), new ComparatorCallback() {

					@Override
					public void onResult(int status, String message) {
						// Status 0 means the product was removed, so the slot returns to its empty
						// panel; any other status shows the message and restores the loaded panel.
						if(status==0)
						{
							setPanelState(0, 0);
						}
						else
						{
							Toast.makeText(ComparatorActivity.this, message, Toast.LENGTH_SHORT).show();
							setPanelState(0, 2);
						}
							
					}
				});		
			}
		});
		
		// Remove button for Product 2
		((LinearLayout)findViewById(R.id.layout_close_product2)).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setPanelState(1, 3);
				ComparatorManager.getInstance().removeProduct(ComparatorActivity.this,getProducts(ComparatorActivity.this).get(1).getProductId(), new ComparatorCallback() {

					@Override
					public void onResult(int status, String message) {
						if(status==0)
						{
							setPanelState(1, 0);
						}
						else
						{
							Toast.makeText(ComparatorActivity.this, message, Toast.LENGTH_SHORT).show();
							setPanelState(1, 2);
						}
							
					}
				});		
				
			
			}
		});
		
		// Opens the search in compare mode with request code 0 for slot one; onActivityResult uses
		// the code to pick the slot to reload.
		product1LoadLayout .setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				
				
				Intent i = new Intent(ComparatorActivity.this,
						SearchActivity.class);
				i.putExtra("COMPARE_MODE", true);
				startActivityForResult(i, 0);

			}
		});
		
		product2LoadLayout .setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				
				
				Intent i = new Intent(ComparatorActivity.this,
						SearchActivity.class);
				i.putExtra("COMPARE_MODE", true);
				// Request code 1 marks slot two in onActivityResult.
				startActivityForResult(i, 1);

			}
		});

		// Update products on the comparator
		updatePanels();

		// Create the categories and its members
		buildCategories();

		// Must follow buildCategories, because the adapter and loadProduct's row filling both use
		// groups.
		setupAdapter();


	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		com.symerix.analytics.AnalyticsTracker.trackScreenView(this,this.getLocalClassName());
		AppEventsLogger.activateApp(this);

		// The comparison is logged only when both slots hold a product; any exception while
		// reading the items is swallowed so screen tracking still completes.
		if(ComparatorManager.getInstance().countItems() == 2){
			try{

				String product1Id = ComparatorManager.getInstance().getItems().get(0).getProductId();
				String product1ImgUrl = ComparatorManager.getInstance().getItems().get(0).getImage();
				String product2Id = ComparatorManager.getInstance().getItems().get(1).getProductId();
				String product2ImgUrl = ComparatorManager.getInstance().getItems().get(1).getImage();

				AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
				tracker.logCompareProducts(product1Id, product1ImgUrl, product2Id, product2ImgUrl);

			}catch(Exception e){}
		}
	}
	/**
	 * Sets every product slot to empty or loading, depending on whether it holds a product
	 */
	private void updatePanels()
	{
		// A null entry marks an empty slot. List index i is the slot number given to
		// setPanelState.
		ArrayList<Product> products=getProducts(ComparatorActivity.this);
		for(int i=0;i<products.size();i++)
		{
			if(products.get(i)==null)
			{
				setPanelState( i,0);
			}
			else
			{
				setPanelState(i,1);
			}
		}
	}
	/**
	 * Shows up the visible panel for the corresponding product slot.
	 * States: 0 empty, 1 loading, 2 loaded, 3 removing.
	 */
	private void setPanelState(int slot, int state)
	{
		// A slot value of 0 means slot one and any other value means slot two; a state outside 0
		// to 3 changes nothing.
		switch(state)
		{
			case 0:
				if(slot==0)
				{
					product1LoadLayout.setVisibility(View.VISIBLE);
					product1LoadingLayout.setVisibility(View.GONE);
					product1RemovingLayout.setVisibility(View.GONE);
					product1LoadedLayout.setVisibility(View.GONE);
				}
				else
				{
					product2LoadLayout.setVisibility(View.VISIBLE);
					product2LoadingLayout.setVisibility(View.GONE);
					product2RemovingLayout.setVisibility(View.GONE);
					product2LoadedLayout.setVisibility(View.GONE);
				}
				break;
		
			case 1:
				if(slot==0)
				{			
					product1LoadLayout.setVisibility(View.GONE);
					product1LoadingLayout.setVisibility(View.VISIBLE);
					product1RemovingLayout.setVisibility(View.GONE);
					product1LoadedLayout.setVisibility(View.GONE);
				}
				else
				{
					product2LoadLayout.setVisibility(View.GONE);
					product2LoadingLayout.setVisibility(View.VISIBLE);
					product2RemovingLayout.setVisibility(View.GONE);
					product2LoadedLayout.setVisibility(View.GONE);
				}
				break;
				
			case 2:
				if(slot==0)
				{
					product1LoadLayout.setVisibility(View.GONE);
					product1LoadingLayout.setVisibility(View.GONE);
					product1RemovingLayout.setVisibility(View.GONE);
					product1LoadedLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					product2LoadLayout.setVisibility(View.GONE);
					product2LoadingLayout.setVisibility(View.GONE);
					product2RemovingLayout.setVisibility(View.GONE);
					product2LoadedLayout.setVisibility(View.VISIBLE);
				}
				break;	
			
			case 3:
				if(slot==0)
				{
	
					product1LoadLayout.setVisibility(View.GONE);
					product1LoadingLayout.setVisibility(View.GONE);
					product1RemovingLayout.setVisibility(View.VISIBLE);
					product1LoadedLayout.setVisibility(View.GONE);
				}
				else
				{
					product2LoadLayout.setVisibility(View.GONE);
					product2LoadingLayout.setVisibility(View.GONE);
					product2RemovingLayout.setVisibility(View.VISIBLE);
					product2LoadedLayout.setVisibility(View.GONE);
				}
				break;
		}
	}
	

	/**
	 * Reads from ComparatorManager to Comparator standard data object 
	 */
	ArrayList<Product> getProducts(Context ctx){
		// The Context argument is not used; the items come straight from the manager singleton, so
		// changes made here, such as setProductName, are seen by every caller.
		return ComparatorManager.getInstance().getItems();
	}
	
	/**
	 * Build the array lists containing the data fields of the difference list.
	 */
	void buildCategories(){
		/**
		 * FIRST CATEGORY 
		 */
		groups=new ArrayList<Category>();

		// Each category starts with no rows; bindNutritionRows adds them through findOrAddRow when
		// a product response arrives.
		ArrayList<ComparatorRow> rows=new ArrayList<ComparatorRow>();

		groups.add(new Category(getString(R.string.comparator_cat_a), rows));

		/**
		 * SECOND CATEGORY 
		 */
		rows=new ArrayList<ComparatorRow>();
		groups.add(new Category(getString(R.string.comparator_cat_b), rows));
		/**
		 * THIRD CATEGORY 
		 */
		rows=new ArrayList<ComparatorRow>();
		groups.add(new Category(getString(R.string.comparator_cat_c), rows));
		/**
		 * FOURTH CATEGORY 
		 */
		rows=new ArrayList<ComparatorRow>();
		groups.add(new Category(getString(R.string.comparator_cat_d), rows));
		/**
		 * FIFTH CATEGORY 
		 */
		rows=new ArrayList<ComparatorRow>();
		// The order here fixes the category indexes 0 to 4 that bindNutritionRows passes to
		// setCellValue.
		groups.add(new Category(getString(R.string.comparator_cat_e), rows));


	}
	
	/**
	 * Returns an array list with empty values to fill the rows of the different categories 
	 */
	private ArrayList<String> createEmptyValues(){
		// One "--" placeholder per product column, so a row created for one product shows "--" in
		// the other until that product fills it.
		ArrayList<String> temp=new ArrayList<String>();
		for(int i=0;i<2;i++)
		{
			temp.add("--");
		}
		return temp;
	}
	
	// ================================================ Make Request ====================================================//
	
	/**
	 * Set the adapter, expand all groups and load every product
	 */
	void setupAdapter()
	{
		adapter=new ComparatorAdapter(this,comparatorList, groups);
	
		comparatorList.setAdapter(adapter);
		
		// All groups are expanded so every row is visible without tapping.
		for(int i=0;i<groups.size();i++)
		{
			comparatorList.expandGroup(i);
		}
		
		for(int i=0;i<getProducts(ComparatorActivity.this).size();i++)
		{
			// loadProduct numbers products from 1, so list index 0 becomes product 1 and column 0.
			loadProduct(i+1, true);
		}
			
	}
	/**
	 * Loads the product values into the corresponding columns
	 * @param productNum
	 * @param loadProduct
	 */
	void loadProduct(final int productNum, final boolean loadProduct)
	{
		// loadProduct is true for a new product, which refills the header and spinner too; false,
		// as after a spinner change, only refreshes the rows. Exceptions while binding are printed
		// and the panel is left as it was.
		Response.Listener<JSONObject> ok= new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				try
				{
					if(loadProduct)
					{
						bindProductInfo(productNum-1, result.optJSONObject("response"));
					}
					
					bindNutritionRows(productNum-1, result.optJSONObject("response"));
					adapter.notifyDataSetChanged();	
					setPanelState(productNum-1, 2);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}
		};
		Response.ErrorListener error= new Response.ErrorListener() 
		{
			@Override
			public void onErrorResponse(VolleyError error) {			
				// The slot leaves the loading panel so the user can retry or pick another product.
				Toast.makeText(ComparatorActivity.this, getString(R.string.comm_generic_error), Toast.LENGTH_SHORT).show();
				// A failed first load empties the slot; a failed reload after a spinner change
				// keeps the loaded panel with its previous header.
				setPanelState(productNum-1, loadProduct ? 0 : 2);
			}
		};
		
		ArrayList<Product> products=getProducts(ComparatorActivity.this);
		// An empty slot sends no request and leaves its panel unchanged.
		if(products.get(productNum-1)!=null)
		{

			JSONObject o_request =new JSONObject();
			try
			{
				// The request body carries the product id and, as aid, the value held in the
				// product's name field, which the spinner listener overwrites with the chosen
				// option id; a null value goes as an empty string.
				o_request.put("pid", products.get(productNum-1).getProductId());
				
				if(products.get(productNum-1).getProductName()!=null)
				{
					o_request.put("aid", products.get(productNum-1).getProductName());
				}
				else
				{
					o_request.put("aid", "");
				}


			}
			catch(JSONException e)
			{
				e.printStackTrace();
				// A body that cannot be built sends nothing.
				return;
			}
			HeaderJsonRequest internetRequest = new HeaderJsonRequest(ComparatorActivity.this, 2, "https://api.store.example/v1/wscomparator/comparator", null, o_request, ok, error);
			// Volley runs the request off the main thread and delivers ok or error on the main
			// thread, so the listeners can touch views directly.
			VolleySingleton.getInstance(ComparatorActivity.this).getRequestQueue().add(internetRequest);



		}




	}

	// ================================================ Fill columns ====================================================//
	/**
	 * Fill the header of a product column with the information of the corresponding product
	 * @param columnNumber Column to fill
	 * @param response JSON with the product data
	 */
	void bindProductInfo(final int columnNumber, JSONObject response)
	{
		//Columns and their info elements
		TextView priceColumn = null,oldPriceColumn = null,nameColumn = null,ratingColumn=null;
		NetworkImageView imageColumn = null;
		Spinner optionsColumn=null;
		// Name, image and rating come from the pnf object of the response, prices from prc and
		// options from att.
		JSONObject jsonHeader=response.optJSONObject("pnf");
		// Any column other than 0 or 1 leaves every view null, so the header fields are skipped.
		switch(columnNumber){
		case 0:
			priceColumn= (TextView)headerView.findViewById(R.id.tv_price_product_1);
			oldPriceColumn= (TextView)headerView.findViewById(R.id.tv_price_old_product_1);
			imageColumn = (NetworkImageView)headerView.findViewById(R.id.img_product1);
			nameColumn = (TextView)headerView.findViewById(R.id.tv_comparison_product_1);
			ratingColumn= (TextView)headerView.findViewById(R.id.tv_rate_product1);
			optionsColumn=(Spinner)findViewById(R.id.spinner_options_product_1);
			break;
		case 1:
			priceColumn= (TextView)headerView.findViewById(R.id.tv_price_product_2);
			oldPriceColumn= (TextView)headerView.findViewById(R.id.tv_price_old_product_2);
			imageColumn = (NetworkImageView)headerView.findViewById(R.id.img_product2);
			nameColumn = (TextView)headerView.findViewById(R.id.tv_comparison_product_2);
			ratingColumn= (TextView)headerView.findViewById(R.id.tv_rate_product2);
			optionsColumn=(Spinner)findViewById(R.id.spinner_options_product_2);
			break;		
		}
		if(priceColumn!=null)
		{
			JSONObject jsonPrice=response.optJSONObject("prc");
			priceColumn.setText(jsonPrice.optString("price")+jsonPrice.optString("currency"));
			
			// optString returns "" for a missing key, so the old price appears, struck through,
			// only when the response has a non-empty value.
			if((jsonPrice.optString("old_price") !=null) && !jsonPrice.optString("old_price").matches("")){
				oldPriceColumn.setVisibility(View.VISIBLE);
				oldPriceColumn.setPaintFlags(oldPriceColumn.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				oldPriceColumn.setText( jsonPrice.optString("old_price") + jsonPrice.optString("currency"));
			}
		
		}
		if(imageColumn!=null)
		{
			imageColumn.setImageUrl(jsonHeader.optString("image"), VolleySingleton.getInstance(this).getImageLoader());
		}
		if(nameColumn!=null)
		{
			String name=jsonHeader.optString("product_name");
			if(name != null) nameColumn.setText(TextCase.capitalizeWords(name));
			getProducts(ComparatorActivity.this).get(columnNumber).setImage(jsonHeader.optString("product_name"));
		}
		if(ratingColumn!=null)
		{
			String temprating=jsonHeader.optString("product_rating");
			// An empty rating hides the rating view.
			if(temprating!=null && !temprating.matches(""))
			{
				ratingColumn.setText(temprating);
			}
			else
			{
				ratingColumn.setVisibility(View.GONE);
			}
		}
		String default_option=response.optString("aid");
		int default_pos=0;
		ArrayList<HashMap<String, String>> rawData = new ArrayList<HashMap<String,String>>();		
		JSONArray dataOptions=response.optJSONArray("att");
		
		// Each option becomes a map with the display text and the option id. default_pos ends at
		// the last option whose id equals the response's aid, ignoring case; for ids a, b, c and
		// aid "B" it is 1, and with no match it stays 0.
		for(int i=0;i< dataOptions.length(); i++)
		{
			String aux_s=dataOptions.optJSONObject(i).optString("value");
			String aux2_s=dataOptions.optJSONObject(i).optString("id");
				
			// An option whose value is the text "null" is shown as "---".
			if(aux_s.matches("null")) aux_s="---";
			
			HashMap<String, String> aux=new HashMap<String, String>();
			aux.put("text", aux_s);
			aux.put("value",aux2_s);
			rawData.add(aux);
			if(aux2_s.equalsIgnoreCase(default_option)) default_pos=rawData.size()-1;
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, rawData,
				 R.layout.spinnerrow_small_pink,
				 new String[] {"text"},
				 new int[] {R.id.tv_spinner});
		simpleAdapter.setDropDownViewResource(R.layout.spinnerrow_drop_black);
		optionsColumn.setAdapter(simpleAdapter);
		optionsColumn.setSelection(default_pos);
		optionsColumn.setOnItemSelectedListener(new OnItemSelectedListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The chosen option id is written to the product's name field, which loadProduct
				// sends as aid.
				final HashMap<String,String> aux=(HashMap<String, String>) arg0.getItemAtPosition(arg2);
				getProducts(ComparatorActivity.this).get(columnNumber).setProductName(aux.get("value"));
				// Only selections after the first reload the column: cells are reset to "--", the
				// loading panel shows, and loadProduct runs with false so the header and spinner
				// are not rebuilt.
				if((columnNumber==0 && product1Selected) || (columnNumber==1 && product2Selected)){
					clearColumn(columnNumber);
					setPanelState(columnNumber, 1);
					loadProduct(columnNumber+ 1, false);
				}
				if (columnNumber==0) product1Selected=true;
				if (columnNumber==1) product2Selected=true;
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// Tapping the product name opens its product page, passing the slot as a position from 1,
		// and closes the comparator.
		nameColumn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent myIntent = new Intent()
				.setClass(ComparatorActivity.this, ProductActivity.class);
				myIntent.putExtra("id_product", getProducts(ComparatorActivity.this).get(columnNumber).getProductId());
				myIntent.putExtra("list_source", "Comparator List");
				myIntent.putExtra("list_position", columnNumber+1);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myIntent);
				finish();
			}
		});
		

	}

	/**
	 * Fill the rows of the comparator with the JSON data values
	 * @param columnNumber Column to fill
	 * @param response Response containing the values for the rows
	 */
	void bindNutritionRows(int columnNumber, JSONObject response)
	{
		// Each value falls back to "--" when missing, empty or the text "null", which is what
		// optString returns for a JSON null.
		JSONObject productInfo=response.optJSONObject("pnf");
		String aux="";
		/**
		 * Fill the FIRST Category Rows
		 */
		//First Category Row. Serving Size.
		aux=productInfo.optString("product_nutrition_fact_serving_size");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		// Category 0 rows use lastItem true, so new titles are appended in the order of these
		// calls.
		setCellValue(columnNumber, 0,getString( R.string.comparator_cat_a_item_1), aux,0, true);
		//Second Category Row. Serving Per Container
		aux=productInfo.optString("product_nutrition_fact_serving_per_container");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 0,getString(  R.string.comparator_cat_a_item_2), aux,0, true);
		//Third Category Row. Recommended Daily Allowance.
		aux=productInfo.optString("product_nutrition_fact_rda");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 0,getString( R.string.comparator_cat_a_item_3), aux,0, true);

		/**
		 * Fill the SECOND Category Rows
		 */
		//First Category Row. Calories.
		aux=productInfo.optString("product_nutrition_fact_calories");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		else
		{
			// " Kcal" is added only to a real value, never to the "--" placeholder.
			aux+=" Kcal";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_1), aux,1, true);

		//Second Category Row. Protein.
		aux=productInfo.optString("product_nutrition_fact_protein");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_2), aux,1, true);

		//Third Category Row. Total Carbohydrates.
		aux=productInfo.optString("product_nutrition_fact_total_carbohydrate");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_3), aux,1, true);


		//Fourth Category Row. Sugars.
		aux=productInfo.optString("product_nutrition_fact_sugars");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		// Sugars and dietary fiber are stored with level 2 after carbohydrates at level 1, and the
		// same pattern repeats for the fat rows below.
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_4), aux,2, true);

		//Fifth Category Row. Dietary Fiber.
		aux=productInfo.optString("product_nutrition_fact_dietary_fiber");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_5), aux,2, true);

		//Sixth Category Row. Only Fiber.
		aux=productInfo.optString("product_nutrition_fact_only_dietary_fiber");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_6), aux,1, true);

		//Seventh Category Row. Total fat.
		aux=productInfo.optString("product_nutrition_fact_total_fat");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_7), aux,1, true);

		//Eighth Category Row. Saturated fat.
		aux=productInfo.optString("product_nutrition_fact_saturated_fat");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_8), aux,2, true);

		//Ninth Category Row. Trans Fat.
		aux=productInfo.optString("product_nutrition_fact_trans_fat");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_9), aux,2, true);


		//Tenth Category Row. Monounsaturated fat.
		aux=productInfo.optString("product_nutrition_fact_monounsaturated_fat");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_10), aux,2, true);

		//Eleventh Category Row. Polyunsaturated fat.
		aux=productInfo.optString("product_nutrition_fact_polyunsaturated_fat");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_11), aux,2, true);

		//Twelfth Category Row. Sodium.
		aux=productInfo.optString("product_nutrition_fact_sodium");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_12), aux,1, true);

		//Thirteenth Category Row. Potassium.
		aux=productInfo.optString("product_nutrition_fact_potassium");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_13), aux,1, true);

		//Fourteenth Category Row. Cholesterol.
		aux=productInfo.optString("product_nutrition_fact_cholesterol");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_14), aux,1, true);

		//Fifteenth Category Row.  Polyols.
		aux=productInfo.optString("product_nutrition_fact_polyols");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 1, getString(R.string.comparator_cat_b_item_15), aux,1, true);


		/**
		 * Fill the THIRD Category Rows
		 */

		//First Category Row.  Other Ingredients.
		aux=productInfo.optString("other_ingredients");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		// Category 2 passes lastItem false, so each new row is inserted at the top. For the first
		// product, other, then secondary, then main ingredients A and B give the order B, A,
		// secondary, other.
		setCellValue(columnNumber, 2, getString(R.string.comparator_cat_c_item_1), aux,0, false);


		//Second Category Row.  Secondary Ingredients.
		aux=productInfo.optString("secondary_ingredients");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 2, getString(R.string.comparator_cat_c_item_2), aux,0, false);

		JSONArray tempArray=productInfo.optJSONArray("main_ingredients");
		if(tempArray!=null)
		{
			for(int i=0;i<tempArray.length();i++)
			{
				// Ingredient names may contain HTML; they are turned into plain text so they match
				// row titles, and names already present from the other product reuse that row.
				String tempName=tempArray.optJSONObject(i).optString("name");
				String tempValue=tempArray.optJSONObject(i).optString("value");
				Spannable s = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(tempName));
			    tempName= stripUnderlines(s).toString();
				
				if(tempValue==null || tempValue.equalsIgnoreCase("") || tempValue.equalsIgnoreCase("null"))
				{
					tempValue="--";
				}
				setCellValue(columnNumber,2, tempName, tempValue,0, false);

			}
			
			
		}
		

		/**
		 * Fill the FOURTH Category Rows
		 */
		//First Category Row.  How to use.
		aux=productInfo.optString("product_nutrition_fact_how_to_use");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 3, getString(R.string.comparator_cat_d_item_1), aux,0, true);


		//Second Category Row.  Storage.
		aux=productInfo.optString("product_storages");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 3, getString(R.string.comparator_cat_d_item_2), aux,0, true);

		//Third Category Row.  Allergies.
		aux=productInfo.optString("product_allergies");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 3, getString(R.string.comparator_cat_d_item_3), aux,0, true);

		//Fourth Category Row.  Traces.
		aux=productInfo.optString("product_traces");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 3, getString(R.string.comparator_cat_d_item_4), aux,0, true);

		/**
		 * Fill the FIFTH Category Rows
		 */
		//First Category Row.  Specific Warnings.
		aux=productInfo.optString("product_specific_warnings");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 4, getString(R.string.comparator_cat_e_item_1), aux,0, true);


		//Second Category Row.  Claims.
		aux=productInfo.optString("product_claims");
		if(aux==null || aux.equalsIgnoreCase("") || aux.equalsIgnoreCase("null"))
		{
			aux="--";
		}
		setCellValue(columnNumber, 4, getString(R.string.comparator_cat_e_item_2), aux,0, true);
	}
	/**
	 * Set a new value in the corresponding column for a specific row of the difference list. 
	 * @param columnNumber Table column to change the value
	 * @param itemCategory Current difference list category
	 * @param rowTitle Comparator row Title
	 * @param cellValue  Value for the cell
	 * @param level Level of the row
	 * @param lastItem Whether a new row is appended at the end or inserted at the start
	 */
	void setCellValue(int columnNumber,int itemCategory,String rowTitle, String cellValue, int level, boolean lastItem)
	{
		// The row is found by title, or created if absent, before its cell is set.
		int itemIndex=findOrAddRow( itemCategory, rowTitle, level, lastItem);
		Spannable s = Spannable.Factory.getInstance().newSpannable(Html.fromHtml(cellValue));
	    // The value is parsed as HTML and kept as plain text, so tags are dropped and entities
	    // decoded before it reaches the row.
	    cellValue= stripUnderlines(s).toString();
			

		
		// columnNumber indexes the two-entry value list made by createEmptyValues, so it must be 0
		// or 1.
		groups.get(itemCategory).getItems().get(itemIndex).getValues().set(columnNumber, cellValue);
	}

	
	/**
	 * Find the row with the given title in the corresponding Group, or add a new one
	 * @param groupPosition Group of the row
	 * @param title Row title
	 * @param level Level of a new row
	 * @param lastItem Whether a new row is appended at the end or inserted at the start
	 * @return Index of the row
	 */
	int findOrAddRow(int groupPosition,String title, int level, boolean lastItem)
	{
		int result=0;
		// Titles are compared ignoring case, so "Sodium" and "sodium" share a row.
		for(int i=0;i<groups.get(groupPosition).getItems().size();i++)
		{
			if(groups.get(groupPosition).getItems().get(i).getTitle().equalsIgnoreCase(title))
			{
				return i;
			}
		}
		if(lastItem)
		{
			groups.get(groupPosition).getItems().add(new ComparatorRow(level, title, createEmptyValues()));
			// An appended row's index is the new last position, for example 3 in a group that had
			// three rows.
			result=groups.get(groupPosition).getItems().size()-1;
		}
		else
		{	
			// An inserted row is at index 0, which result already holds.
			groups.get(groupPosition).getItems().add(0,new ComparatorRow(level, title, createEmptyValues()));
		}
		return result;
	}

	/**
	 * Clear the information of a column in the row
	 * @param columnNumber Column number to clear
	 */
	void clearColumn(int columnNumber)
	{
		// Resets one column in every row of every group; rows stay, even those whose title came
		// from this column's product.
		for(int i=0;i<groups.size();i++)
		{
			for(int j=0;j<groups.get(i).getItems().size();j++)
			{
				groups.get(i).getItems().get(j).getValues().set(columnNumber,"--");
			}
		}
	}
	
	
	// ================================================ Compare Activity ====================================================//
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled search leaves the slot unchanged.
		if (resultCode == RESULT_OK) {

			if (requestCode == 0) {
				
				// Clearing the flag makes the new spinner's initial selection skip a reload, since
				// loadProduct below already fetches the full product.
				product1Selected = false;
				setPanelState(0, 1);
				loadProduct(1, true);
				
			}
		
			if (requestCode == 1) {
				
				product2Selected = false;
				setPanelState(1, 1);
				loadProduct(2, true);
				
			}
		}
	}
	
	
	private static Spannable stripUnderlines(Spannable s) {
	
	    // The span array is fetched before any change, so removing spans while looping does not
	    // affect the iteration.
	    for (URLSpan u : s.getSpans(0, s.length(), URLSpan.class)) {
	    	
	    	int start = s.getSpanStart(u);
	        int end = s.getSpanEnd(u);
	        
	        s.removeSpan(u);
	        
	        // The replacement covers the same start and end as the removed span and keeps its URL.
	        s.setSpan(
	                new URLSpanNoUnderline(u.getURL())
	                , start
	                , end
	                , 0);
	    }
	    return s;
	}

	/**
	 * URL span drawn without underline
	 */
	public static class URLSpanNoUnderline extends URLSpan {
	    public URLSpanNoUnderline(String url) {
	        super(url);
	    }

	    /**
	     * The parent call applies the link styling first, then the underline is turned off on the
	     * same paint.
	     */
	    @Override public void updateDrawState(TextPaint ds) {
	        super.updateDrawState(ds);
	        ds.setUnderlineText(false);
	    }
	}

}
