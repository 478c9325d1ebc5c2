/*
 * Loads a product's availability from the API, splits its options into pager pages according to a
 * selection type, and posts the user's choice to the cart. onCreate reads the intent extras and
 * calls requestAvailability, which shows a progress dialog and sends a GET request.
 * availabilityListener passes the response to handleAvailability, which sets selectionType, fills
 * productList and attributeOptions through one of the add*Options methods, and then builds the
 * pager in setupViewPager. Pressing the add button runs addToCart, which builds a payload for the
 * current type and POSTs it; cartResponseListener then either updates the stored cart count or, in
 * the gifts flow, returns the quantity to the caller. attributeOptions is indexed by page, and for
 * the pack and gifts types productList is indexed the same way.
 */
package com.symerix.catalog.products.product.attributes;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.catalog.products.Product;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.tabs.CustomViewPager;
import com.symerix.utils.tabs.SlidingTabLayout;
import com.symerix.utils.tabs.TabColorizer;
import com.symerix.utils.text.TextCase;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeSelectionActivity extends BaseSymerixActivity implements
		AttributeFragmentListener {
	
	/**
	 * handleAvailability chooses the type from the response flags, checking pack first, then
	 * gifts, then outlets. The campaign type comes from the extras in onCreate and stays only when
	 * none of those flags is set.
	 */
	final static int SELECTION_TYPE_SINGLE_ITEM = 0;
	final static int SELECTION_TYPE_SINGLE_ITEM_OUTLETS = 1;
	final static int SELECTION_TYPE_SINGLE_ITEM_CAMPAIGN = 2;
	final static int SELECTION_TYPE_SINGLE_ITEM_GIFTS = 3;
	final static int SELECTION_TYPE_PACK = 4;
	
	/**
	 * Rebuilt on every availability response. It receives the page list, the product list and the
	 * type.
	 */
	private AttributePagerAdapter optionsPagerAdapter;
	CustomViewPager optionsViewPager;
	
	/**
	 * The product from the extras. Its id is the top-level product_id for every type except gifts,
	 * which reads productList.get(0); that holds the same product.
	 */
	Product product;
	/**
	 * For a pack, holds the pack items from "pack_items" in their order. For gifts, holds the main
	 * product at 0 followed by one product per gift page. For the other types it holds only the
	 * extras product.
	 */
	private ArrayList<Product> productList;
	/**
	 * One option group per pager page; list index i is page i. The payload builders read each
	 * group's selection from here.
	 */
	ArrayList<AttributeSet> attributeOptions;
	
	/**
	 * Outlet price from the extras. It is shown only when an outlet option is preselected or the
	 * outlet tab is selected, and only if this value is not null.
	 */
	String outletPrice;
	/**
	 * Shown in the price view instead of a price when usePoints is set.
	 */
	private String giftPoints;	
	private String campaignName;
	/**
	 * Passed unchanged to both analytics calls after a successful add.
	 */
	String campaignCode;
	
	/**
	 * Sent as "is_gift" in every payload type.
	 */
	private boolean usePoints;
	/**
	 * Set only when the gift extras are complete. It adds "?g=true" to the availability request,
	 * hides the cart and chat menu items, and makes the screen return a result instead of updating
	 * the cart badge.
	 */
	boolean isFromGifts;
	/**
	 * Keys are the aids of main-product options whose entry carries a "gifts" array; only the keys
	 * are checked, the values are always true. It is created only when the first availability
	 * entry has an "attribute_list".
	 */
	private HashMap<String, Boolean> giftAttributeIds;
	/**
	 * Written by the payload builders before the request is sent. It is read back by the analytics
	 * calls once the cart response arrives.
	 */
	int selectedUnits;
	
	/**
	 * Kept from onCreateOptionsMenu so the cart badge can be updated after a successful add.
	 */
	Menu optionsMenu;
	AppPreferences cartCounter;
	
	int selectionType = 0;
	
	ProgressDialog progressDialog;	
	
	private LinearLayout productLayout;
	private NetworkImageView productImage;
	private TextView productNameView;
	TextView priceView;
	TextView addToCartButton;		
	ProgressBar addToCartProgress;	
	
	private SlidingTabLayout optionsTabLayout;
	private ActionBar actionBar;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_attribute_selection);
		
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);		
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.product_attribute_subtitle));
		
		// Stores the cart item count that cartResponseListener writes after a successful add.
		cartCounter = new AppPreferences(this);
		
		productLayout = (LinearLayout) findViewById(R.id.layout_att_selection_product);
		
		productImage = (NetworkImageView) findViewById(R.id.img_att_selection_simple_product_image);
		
		productNameView = (TextView) findViewById(R.id.tv_att_selection_simple_product_name);
		productNameView.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf",this),Typeface.NORMAL);		
		
		priceView = (TextView) findViewById(R.id.tv_att_selection_simple_product_price);
		priceView.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf",
				this),Typeface.NORMAL);
	
		addToCartButton = (TextView) findViewById(R.id.tv_att_selection_add_to_cart);
		addToCartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {	
												
				addToCart();
			}		
		});
		
		addToCartProgress = (ProgressBar) findViewById(R.id.pb_att_selection_adding_to_cart);
		
		// Extras are read on every creation, since the option lists are rebuilt from a new
		// availability request. isFromGifts, usePoints and giftPoints are set
		// only when all three gift keys are present.
		
		Bundle extras = getIntent().getExtras();
		Boolean isAttCampaign = false;	
		// Without a "product" extra the screen closes. product then stays null, so the check below
		// also takes its closing branch.
		if(extras != null && extras.containsKey("product")) {				
			
			product = (Product) extras.getSerializable("product");				
			if(extras.containsKey("isAttCampaign")) {					
				// The campaign type is set only when the flag is present and true; a false value
				// leaves the type at SELECTION_TYPE_SINGLE_ITEM.
				isAttCampaign = extras.getBoolean("isAttCampaign");							
				if(isAttCampaign) {
				
					selectionType = SELECTION_TYPE_SINGLE_ITEM_CAMPAIGN;
					if(extras.containsKey("AttCampaignName")) 
						campaignName = extras.getString("AttCampaignName");
				}						
			} 	
			if(extras.containsKey("CampaignCode")) {
				campaignCode = extras.getString("CampaignCode");
			}
			
	    	if(extras.containsKey("price_outlet"))
	    		outletPrice = extras.getString("price_outlet");
		    	
	    	if(extras.containsKey("is_from_gifts")) {
	    		// If "is_from_gifts" arrives without both "use_points" and "points", all three
	    		// gift values keep their defaults and the screen behaves as a normal product
	    		// screen.
	    		if(extras.containsKey("use_points") && extras.containsKey("points")) {
	    			isFromGifts = extras.getBoolean("is_from_gifts");
	    			usePoints = extras.getBoolean("use_points");
	    			giftPoints = extras.getString("points");
	    		} 		    		
	    	} 
		    	
		} else {
			finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);		
		}
		
		// The pager is not built here. It is built only in setupViewPager, once the availability
		// response arrives.
		if(product != null) 
			requestAvailability();
		else {
			finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);				
		}			
	}	


	@Override
	protected void onResume() {
		super.onResume();		
	}	
		
	@Override
	public void onBackPressed() {				
		// In the gifts flow the caller gets RESULT_CANCELED with an empty intent. In other flows
		// no result is set.
		if(isFromGifts) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
		}
		finish();
		overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// In the gifts flow the cart and chat actions are hidden, so the user cannot leave the
		// selection through them.
		if(isFromGifts) {
			MenuItem item = menu.findItem(R.id.action_cart);
			item.setVisible(false);          
	        item = menu.findItem(R.id.action_chat);
	        item.setVisible(false);
		}		
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		super.onCreateOptionsMenu(menu);		
		optionsMenu = menu;			
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		boolean status;
		switch (item.getItemId()) {
			// Up behaves exactly like onBackPressed, including the cancelled result in the gifts
			// flow.
			case android.R.id.home:
				if(isFromGifts) {
					Intent intent = new Intent();
					setResult(RESULT_CANCELED, intent);
				}
				finish();
				overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
				status = true;
		        break;		 
			default:
		        status = super.onOptionsItemSelected(item);
		}
		return status;		
	}
	
	/**
	 * selectedTabPosition is the page to open first, as returned by the add*Options method. For
	 * the regular types, the price text was already set by that method before this runs.
	 */
	private void setupViewPager(int selectedTabPosition) {		
		
		switch(selectionType) {		
			// Pack and gifts pages each show their own product, so the shared product header is
			// hidden. The other types show the image, the capitalised name plus presentation, and
			// the points when usePoints is set.
			case SELECTION_TYPE_PACK:
			case SELECTION_TYPE_SINGLE_ITEM_GIFTS:
				productLayout.setVisibility(View.GONE);				
			break;
			default:
		 	productLayout.setVisibility(View.VISIBLE);
		
			productImage.setImageUrl(product.getImage(), VolleySingleton.getInstance(this)
						.getImageLoader());
						productImage.setDefaultImageResId(R.drawable.loading_img);
						productImage.setErrorImageResId(R.drawable.loading_img_error);
						productNameView.setText(TextCase.capitalizeWords(product.getName()) + " "
								+ product.getPresentation());
						if(usePoints) {		
							priceView.setText(giftPoints);
						}
						
			}		
		
		// On a recreated screen the pager gets back the pages the FragmentManager restored. Each
		// keeps its own copy of its option group, with the user's choices, so that copy is read.
		if(getSupportFragmentManager().getFragments() != null) {
			// Pages are matched by the "tag" argument parsed as a page index. The restored group
			// replaces the freshly parsed one at that index, so the list must already have that
			// many entries.
			for(Fragment page : getSupportFragmentManager().getFragments()) {
				if(page instanceof AttributeFragment)
					attributeOptions.set(Integer.parseInt(page.getArguments().getString("tag")),
							(AttributeSet) page.getArguments().getSerializable("attribute"));
			}
		}
		
		optionsPagerAdapter = new AttributePagerAdapter(getSupportFragmentManager(), this);
		optionsPagerAdapter.setAttributeSets(attributeOptions);
		optionsPagerAdapter.setProducts(productList);
		optionsPagerAdapter.setTabType(selectionType);
		// Only the campaign type passes campaignName to the adapter.
		if(selectionType == SELECTION_TYPE_SINGLE_ITEM_CAMPAIGN)
			optionsPagerAdapter.setCampaignTag(campaignName);

		optionsViewPager = (CustomViewPager) findViewById(R.id.att_selection_viewpager);
		optionsViewPager.setAdapter(optionsPagerAdapter);
		
		optionsTabLayout = (SlidingTabLayout) findViewById(R.id.att_selection_sliding_tabs);
		// The plain single type has one page, so the tab strip and its separator are hidden.
		if(selectionType == 0) {
			optionsTabLayout.setVisibility(View.GONE);
			findViewById(R.id.att_selection_tab_separator).setVisibility(View.GONE);	
		}
		// Pack and gifts keep their tabs but lose the separator, because their product header is
		// also hidden.
		if(selectionType == SELECTION_TYPE_PACK ||
				selectionType == SELECTION_TYPE_SINGLE_ITEM_GIFTS)
			findViewById(R.id.att_selection_tab_separator).setVisibility(View.GONE);
		optionsTabLayout.setDistributeEvenly(true);
		optionsTabLayout.setSelectedTextColor(getResources().getColor(R.color.Pink1));
		// Customize tab color
		optionsTabLayout.setCustomTabColorizer(new TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.Pink6);
			}					
		});
		optionsTabLayout.setViewPager(optionsViewPager);		
		// Runs after the tab layout is attached, so the tab strip reflects the page given by the
		// add*Options method.
		optionsViewPager.setCurrentItem(selectedTabPosition);
		// Outlet type: page 0 shows the regular price and page 1 shows outletPrice. If outletPrice
		// is null, the price text is left unchanged on page 1.
		if(selectionType == SELECTION_TYPE_SINGLE_ITEM_OUTLETS) {
			optionsTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	
				@Override
				public void onPageScrollStateChanged(int arg0) {}
	
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}
	
				@Override
				public void onPageSelected(int position) {
					if (position == 0) {
						priceView.setText(product.getPrice());
					} else if(outletPrice != null) {
						priceView.setText(outletPrice);
					}
				}	
			});		
		}
		// Campaign type: page 0 holds the non-campaign options and shows the old price when it is
		// non-empty. Page 1 shows the current product price.
		if(selectionType == SELECTION_TYPE_SINGLE_ITEM_CAMPAIGN) {
			optionsTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	
		        @Override
		        public void onPageScrollStateChanged(int arg0) {}
	
		        @Override
		        public void onPageScrolled(int arg0, float arg1, int arg2) {}
	
		        @Override
		        public void onPageSelected(int page) {
	
		            if(page == 0) {
		            	if(product.getOldPrice() != null &&
		            			!product.getOldPrice().matches(""))
		            		priceView.setText(product.getOldPrice());
		            }
		            else
		                priceView.setText(product.getPrice());
		       }
		    });
		}
		// If page 0's group has a default option whose aid is not in giftAttributeIds, swiping is
		// turned off so the gift pages cannot be reached. For example, default aid "A" with
		// giftAttributeIds {"B"} disables paging. onAttributeSelected turns it back on when a
		// gift-bearing option is chosen.
		if(selectionType == SELECTION_TYPE_SINGLE_ITEM_GIFTS) {
			for(int i = 0; i < attributeOptions.get(0).getAttributes().size(); ++i) {
				if(!giftAttributeIds.containsKey(((Attribute) attributeOptions.get(0).getAttributes().get(i)).getAid()) &&
						((Attribute) attributeOptions.get(0).getAttributes().get(i)).isDefault()) {
					optionsTabLayout.setViewPagerWithoutPaging(optionsViewPager);
				}
			}			
        	
		}
	}
	
	/** 
	 * Handles the API response with available attributes 
	 * 
	 * @param response The availability response
	 * @throws JSONException 
	 */
	private void handleAvailability(JSONObject response) throws JSONException {
		
		// Each branch overwrites the type set in onCreate. When none of the three flags applies,
		// the value from onCreate (plain single or campaign) is kept.
		if(response.optBoolean("is_pack")) {
			selectionType = 4;
		} else if(response.optBoolean("has_gifts")) {
			selectionType = 3;			
		} else if(response.optJSONArray("outlet") != null && 
				response.optJSONArray("outlet").length() > 0) {
			selectionType = 1;
		}		
			
		// Both lists are replaced on every response, so no options from an earlier response
		// survive.
		productList = new ArrayList<Product>();
		attributeOptions = new ArrayList<AttributeSet>();
		
		// getJSONArray throws when "availability" is missing. availabilityListener catches that
		// and closes the screen.
		JSONArray array = response.getJSONArray("availability"); 
		
		// Option name, with a fallback when the API sends none
		String attributeName = response.optString("att_opt_name");
		// optString turns a JSON null into the text "null", which this check catches. A missing
		// key gives an empty string, which is kept as the name.
		if(attributeName == null || attributeName.matches("null"))
			attributeName = getString(R.string.product_attribute_null_option_name);
		
		int selectedTabPosition = 0;
		switch(selectionType) {
			case SELECTION_TYPE_SINGLE_ITEM:
				selectedTabPosition = addSingleOption(array, attributeName);			
			   	break;			
			case SELECTION_TYPE_SINGLE_ITEM_OUTLETS:
				selectedTabPosition = addOutletOptions(array, attributeName);
				break;			
			case SELECTION_TYPE_SINGLE_ITEM_CAMPAIGN:				
				selectedTabPosition = addCampaignOptions(array, attributeName);
				break;
			case SELECTION_TYPE_SINGLE_ITEM_GIFTS:
				selectedTabPosition = addGiftOptions(array, attributeName);
				break;
			case SELECTION_TYPE_PACK:
				// Only the pack type needs "pack_items"; it is read with getJSONArray, so a
				// missing key throws.
				JSONArray items = response.getJSONArray("pack_items"); 
				selectedTabPosition = addPackOptions(array, items, attributeName);
			break;
		}		
		setupViewPager(selectedTabPosition);
	}
	
	/**
	 * Uses only the first availability entry and opens on page 0.
	 */
	private int addSingleOption(JSONArray array, String attributeName) throws JSONException {
		
		AttributeSet group = AttributeSet.fromJson(array.getJSONObject(0),
				attributeName);
		attributeOptions.add(group);
		productList.add(product);
		priceView.setText(product.getPrice());
		return 0;
	}

	/**
	 * Tab 0 keeps every option, outlet ones included. Tab 1 holds separate options built from the
	 * outlet ones, with batch and expiry replaced by their outlet values. Returns 1 when an outlet
	 * option came preselected, so the outlet tab opens first.
	 */
	private int addOutletOptions(JSONArray array, String attributeName) 
			throws JSONException {
		AttributeSet group = AttributeSet.fromJson(array.getJSONObject(0),
				attributeName);
		boolean outletWasSelected = false;
		
		AttributeSet defaultGroup = new AttributeSet(group.getProductId(),
				group.getTag());
		AttributeSet outletsGroup = new AttributeSet(group.getProductId(),
				group.getTag());
		
		// Every option goes to the default group; outlet options
		// are also copied to the outlets group
		Attribute outletOption;
		for (int i = 0; i < group.getAttributes().size(); ++i) {

			if (((Attribute) group.getAttributes().get(i)).isOutlet()) {
				
				// The new Attribute is the one that gets the outlet batch and expiry. The default
				// group below keeps the object taken from group.
				outletOption = new Attribute(
						(Attribute) group.getAttributes().get(i));
				outletOption.setOutlet(true);				
				outletOption.setBatch(outletOption.getBatchOutlet());
				outletOption.setExpiry(outletOption.getExpiryOutlet());

				outletsGroup.getAttributes().add(outletOption);
				if (outletOption.isDefault())
					outletWasSelected = true;
			}
			defaultGroup.getAttributes().add(group.getAttributes().get(i));
		}
		attributeOptions.add(defaultGroup);
		attributeOptions.add(outletsGroup);
		productList.add(product);

		// For example, with an outlet option preselected and outletPrice set, the outlet price is
		// shown and page 1 opens. Without outletPrice, the regular price is shown but page 1 still
		// opens.
		if (outletWasSelected && outletPrice != null) 
			priceView.setText(outletPrice);				
		else 
			priceView.setText(product.getPrice());		

		if(outletWasSelected)
			return 1;
		else
			return 0;
	}
	
	/**
	 * Unlike the outlet case, each option goes to exactly one page: campaign options to page 1 and
	 * the rest to page 0. Returns 1 when a campaign option came preselected, so the campaign tab
	 * opens first.
	 */
	private int addCampaignOptions(JSONArray array, String attributeName) 
			throws JSONException {
		
		AttributeSet group = AttributeSet.fromJson(array.getJSONObject(0),
				attributeName);

		AttributeSet defaultGroup = new AttributeSet(group.getProductId(),
				group.getTag());
		AttributeSet campaignGroup = new AttributeSet(group.getProductId(),
				group.getTag());
		
		boolean campaignOptWasSelected = false;
		Attribute campaignOption;
		
		for (int i = 0; i < group.getAttributes().size(); ++i)
			if (((Attribute) group.getAttributes().get(i)).isCampaign()) {				
				campaignOption = new Attribute((Attribute) group.getAttributes().get(i));				
				campaignGroup.getAttributes().add(campaignOption);
				if (campaignOption.isDefault())
					campaignOptWasSelected = true;					
			} else {				
				defaultGroup.getAttributes().add(group.getAttributes().get(i));
			}
		attributeOptions.add(defaultGroup);
		attributeOptions.add(campaignGroup);
		productList.add(product);

		// Matches the page listener in setupViewPager: the campaign page shows the current price,
		// and the other page shows the old price when it is non-empty.
		if(campaignOptWasSelected) {
			priceView.setText(product.getPrice());
		} else {								
			if (product.getOldPrice() != null &&
					!product.getOldPrice().matches(""))
				priceView.setText(product.getOldPrice());
		}
		
		if(campaignOptWasSelected)
			return 1;
		else
			return 0;
	}

	/**
	 * Page 0 is the main product. Gift pages are added only from the first "attribute_list" entry
	 * whose gifts array adds at least one product; after that productList.size() is above 1. For
	 * example, entries A with gifts [g1, g2] and B with [g3] give pages 0, 1, 2, while B's aid is
	 * only recorded in giftAttributeIds.
	 */
	private int addGiftOptions(JSONArray array, String attributeName) {
		productList.add(product);
		AttributeSet group = AttributeSet.fromJson(array.optJSONObject(0),
				attributeName);
		attributeOptions.add(group);

		JSONObject giftObject = array.optJSONObject(0);
		if(giftObject != null) {
			JSONArray giftAttributes = giftObject.optJSONArray("attribute_list");

			if(giftAttributes != null) {
				giftAttributeIds = new HashMap<String, Boolean>();
				for(int j = 0; j < giftAttributes.length(); ++j) {							
					JSONObject attributes = giftAttributes.optJSONObject(j);
					if(attributes != null) {
						JSONArray gifts = attributes.optJSONArray("gifts");
						if(gifts != null) {
							// The key is the option aid from the same entry. It is later compared
							// with Attribute.getAid() on page 0.
							giftAttributeIds.put(giftAttributes.optJSONObject(
									j).optString("aid"), true);
							if(productList.size() == 1) 
								addGiftProducts(gifts, attributeName);
						}
					}
				}
			}
		} 
		
		return 0;
	}	
	
	/**
	 * Each gift product adds one entry to productList and one to attributeOptions, so page i and
	 * product i stay paired. Each page's options come from the first entry of that gift's own
	 * "availability" array.
	 */
	private void addGiftProducts(JSONArray gifts, String attributeName) {
		JSONObject productData;
		for(int i = 0; i < gifts.length(); ++i) {
			productData = gifts.optJSONObject(i);
			Product product = Product.fromJson(productData);							
			productList.add(product);			
			
			AttributeSet giftGroup = AttributeSet.fromJson(productData.optJSONArray(
					"availability").optJSONObject(0), attributeName);
			attributeOptions.add(giftGroup);
		}
	}

	private int addPackOptions(JSONArray availability, 
			JSONArray packItems, String attributeName) throws JSONException {		
		
		// Sanitation: check if there is an attribute group per internal
		// product
		if(packItems.length() != availability.length()) {
			// Some thoughts have to be given on how to address this
			// mismatch error if it happens.
		}
		// We asume items in the package are ordered the same in both
		// arrays
		for(int i = 0; i < packItems.length(); ++i) {
			// Page i is paired with product i by position alone. This relies on the order
			// assumption noted above.
			productList.add(Product.fromJson(packItems.optJSONObject(i)));			
		}
		for(int i = 0; i < availability.length(); ++i) {
			AttributeSet group = AttributeSet.fromJson(availability
					.getJSONObject(i), attributeName);
			attributeOptions.add(group);
		}
		return 0;
		
	}

	/**
	 * tag is the page position. This only reacts to a selection on page 0, the main product of
	 * the gifts type. An option that has gifts turns swiping back on. Any other option turns it off.
	 */
	@Override
	public void onAttributeSelected(Attribute option, String tag) {
		
		// Integer.parseInt throws on a tag that is not a number.
		int page = Integer.parseInt(tag);
		if(selectionType == SELECTION_TYPE_SINGLE_ITEM_GIFTS) {
			if(page == 0) {
				if(giftAttributeIds.containsKey(option.getAid())) {
					// The pager is reattached only when the paging state has to change, so
					// repeated selections of the same kind do nothing.
					if(!optionsViewPager.isPagingEnabled()) {
						optionsTabLayout.setViewPager(optionsViewPager);
					}									
				} else {
					if(optionsViewPager.isPagingEnabled())
						optionsTabLayout.setViewPagerWithoutPaging(optionsViewPager);
				}							
			}
		}
	}	
	
	/**
	 * Returns null when a required selection is missing; addToCart then restores the button
	 * without sending anything. The pack builder never returns null.
	 */
	private JSONObject buildCartPayload() {		

		JSONObject response;
		switch(selectionType) {
			case SELECTION_TYPE_PACK:
				response = buildPackPayload();	
				break;			
			case SELECTION_TYPE_SINGLE_ITEM_GIFTS:
				response = buildGiftPayload();
				break;		
			default:
				response = buildSingleItemPayload();				
		}
		
		return response;
	}	
	
	private JSONObject buildSingleItemPayload() {
		JSONObject jsonData = new JSONObject();
	
		// The group is taken from the current page. For the outlet and campaign types, the page
		// being viewed decides which copy of the option is sent.
		int selectedTabPosition = optionsViewPager.getCurrentItem();
		Attribute option = attributeOptions.get(
				selectedTabPosition).getSelected();
		if(option != null) {			
			selectedUnits = option.getQuantity();
			try {
				jsonData.put("product_id", product.getId());
				jsonData.put("attribute_id", option.getAid());
				jsonData.put("attribute_desc", option.getAttribute());
				jsonData.put("units", selectedUnits); 
				// For the outlet type the option counts as outlet only on page 1. For example, an
				// outlet option chosen on page 0 is sent with is_outlet false. For other types the
				// option's own flag is sent.
				jsonData.put("is_outlet", option.isOutlet() &&
						(selectionType != SELECTION_TYPE_SINGLE_ITEM_OUTLETS || selectedTabPosition == 1));
				jsonData.put("is_gift", usePoints);
				
			} catch (JSONException e1) {
				// A JSONException is only logged, so the returned payload may be missing the
				// fields after the failing put.
				e1.printStackTrace();
			}
		} else {
			jsonData = null;
			Toast.makeText(this, 
					getString(R.string.product_attribute_must_select), 
					Toast.LENGTH_SHORT).show();
		}
		
		return jsonData;
	}
	
	/**
	 * Always sends one unit of the pack. Each page adds one item, using the selected option or
	 * else getSelectedAttribute; pages with neither are skipped, so "pack" can have fewer items
	 * than there are pages.
	 */
	private JSONObject buildPackPayload() {
		JSONObject jsonData = new JSONObject();

		try {
			selectedUnits = 1;
			jsonData.put("product_id", product.getId());
			jsonData.put("units", 1); 			
			jsonData.put("is_outlet", false);
			jsonData.put("is_gift", usePoints);
			jsonData.put("is_pack", true);
			JSONArray packInformation = new JSONArray();
			for(int i = 0; i < attributeOptions.size(); ++i) {
				Attribute option = attributeOptions.get(i).getSelected();
				if(option != null) {
					JSONObject productItem = new JSONObject();
					productItem.put("product_id", productList.get(i).getId());
					productItem.put("attribute_id", option.getAid());
					productItem.put("attribute_desc", option.getAttribute());
					packInformation.put(productItem);
				} else {
					option = attributeOptions.get(i).getSelectedAttribute();
					if(option != null) {
						JSONObject productItem = new JSONObject();
						productItem.put("product_id", productList.get(i).getId());
						productItem.put("attribute_id", option.getAid());
						productItem.put("attribute_desc", option.getAttribute());
						packInformation.put(productItem);
					}
				}
			}
			jsonData.put("pack", packInformation);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		return jsonData;
	}
	
	
	/**
	 * The gifts array is added only when the chosen main option's aid is in giftAttributeIds.
	 * Every gift carries the main product's unit count; for example, 2 units of the main product
	 * sends 2 units of each gift.
	 */
	private JSONObject buildGiftPayload() {
		JSONObject jsonData = new JSONObject();
	
		try {
			Attribute option = attributeOptions.get(0).getSelected();
			if(option == null) {
				jsonData = null;
				Toast.makeText(this, 
						getString(R.string.product_buy_selection_miss), 
						Toast.LENGTH_SHORT).show();				
			} else {				
				selectedUnits = option.getQuantity();
				int j;
				Attribute giftOption;
				jsonData.put("product_id", productList.get(0).getId());
				jsonData.put("attribute_id", option.getAid());
				jsonData.put("attribute_desc", option.getAttribute());
				jsonData.put("units", selectedUnits); 
				jsonData.put("is_outlet", false);
				jsonData.put("is_gift", usePoints);
				
				if(giftAttributeIds.containsKey(option.getAid())) {
					JSONArray gifts = new JSONArray();
					// Each gift page uses the first available option from this order: the selected
					// option, then getSelectedAttribute, then the first available option in the
					// list. A page with no available option is left out of the array.
					for(int i = 1; i < attributeOptions.size(); ++i) {
						giftOption = attributeOptions.get(i).getSelected();
						if(giftOption != null && giftOption.isAvailable()) {							
							JSONObject giftProduct = new JSONObject();
							giftProduct.put("product_id", productList.get(i).getId());
							giftProduct.put("attribute_id", giftOption.getAid());
							giftProduct.put("units", selectedUnits);
							gifts.put(giftProduct);						
						} else {
							giftOption = attributeOptions.get(i).getSelectedAttribute();
							if(giftOption != null && giftOption.isAvailable()) {
								JSONObject giftProduct = new JSONObject();
								giftProduct.put("product_id", productList.get(i).getId());
								giftProduct.put("attribute_id", giftOption.getAid());
								giftProduct.put("units", selectedUnits);
								gifts.put(giftProduct);	
							} else {
								for(j = 0; j < attributeOptions.get(i).getAttributes().size(); ++j) {
									giftOption = (Attribute) attributeOptions.get(i).getAttributes().get(j);
									if(giftOption.isAvailable()) {
										JSONObject giftProduct = new JSONObject();
										giftProduct.put("product_id", productList.get(i).getId());
										giftProduct.put("attribute_id", giftOption.getAid());
										giftProduct.put("units", selectedUnits);
										gifts.put(giftProduct);
										break;
									}
								}									
							}
						}
					}
					jsonData.put("gifts", gifts);
				}
			}
		} catch (JSONException e) {			
			e.printStackTrace();
		}
		return jsonData;
	}
	
	/** Listener for product availability response */
	private final Response.Listener<JSONObject> availabilityListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			
			// The loading dialog is dismissed before the response is parsed, whatever its outcome.
			if(progressDialog != null)
				if(progressDialog.isShowing())
					progressDialog.dismiss();
					
			try {
				// A missing "result" object makes the call on null throw. That exception, like any
				// parse failure in handleAvailability, lands in the catch below and closes the
				// screen.
				if(!response.optJSONObject("result").optBoolean("error")) {
					JSONObject availabilityResponse = 
							response.optJSONObject("response");
					
					handleAvailability(availabilityResponse);
				} else {
					finish();
					overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
				}
			} catch (Exception e) {
				finish();
				overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			}
		}
	};
	
	/** Listener for product availability error */
	private final Response.ErrorListener availabilityErrorListener = new Response.ErrorListener() {
	
		@Override
		public void onErrorResponse(VolleyError error) {			
			// Any network or server error closes the screen, because nothing can be shown without
			// availability data.
			if(progressDialog != null)
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			
		}
	};
	
	/**
	 * Cancelling the dialog closes the whole screen.
	 */
	void showProgress(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
								
	            overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);		
				
			}}
		);
		progressDialog.show();
	}
	
	/** Check product availability */
	private void requestAvailability() {
			
		showProgress(getString(R.string.loading));
		String url = "https://api.storefront.example/v1/wsproduct/product-availability/" 
				+ product.getId();
		if(isFromGifts) 
			url += "?g=true";
		HashMap<String, String> params = new HashMap<String, String>();			
		
		HeaderJsonRequest request =
	            new HeaderJsonRequest(this, Request.Method.GET, url, params, 
	                    null, availabilityListener, availabilityErrorListener);
	            
		VolleySingleton.getInstance(this).getRequestQueue().add(request);		
	}
	
	final void addToCart() {
		
		// The spinner replaces the button before the payload is built. The null branch below
		// restores the button; otherwise the cart listeners restore it.
		addToCartProgress.setVisibility(View.VISIBLE);
		addToCartButton.setVisibility(View.GONE);
		
		JSONObject payload = buildCartPayload();
		
		if(payload == null) {
			addToCartProgress.setVisibility(View.GONE);
			addToCartButton.setVisibility(View.VISIBLE);
		} else {
			String url = "https://api.storefront.example/v1/wscart/cart";
			HeaderJsonRequest request =
		            new HeaderJsonRequest(this, Request.Method.POST, url, null, 
		                    payload, cartResponseListener, cartErrorListener);
		            
			VolleySingleton.getInstance(this).getRequestQueue().add(request);
		}		
	}
	
	private final Response.Listener<JSONObject> cartResponseListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject jsonData) {
			
			// The button is restored first, so it comes back whatever the response contains.
			addToCartProgress.setVisibility(View.GONE);
			addToCartButton.setVisibility(View.VISIBLE);
			
			try {
				// A server-side error shows the server's own description in a long toast.
				if(jsonData.optJSONObject("result").optBoolean("error"))
					showToast(jsonData.optJSONObject("result").optString("description"));
				else {
					
					// Ecommerce tracking					
					try {						
			        	// getSelected() can be null here, because a pack or gift payload may
			        	// have used a default option. The empty catch keeps a tracking failure
			        	// from skipping the cart update below.
			        	switch(selectionType) {				
							case SELECTION_TYPE_PACK:
								AnalyticsTracker.getInstance(AttributeSelectionActivity.this)
								.logAddToCartDetailed(product, attributeOptions
										.get(0).getSelected().getAid(),
										selectedUnits, campaignCode, false, true,
										isFromGifts);
								com.symerix.analytics.AnalyticsTracker.trackAddToCartVariant(AttributeSelectionActivity.this, 
										product, attributeOptions.get(0).getSelected().getAid(),
										selectedUnits, campaignCode, false, true,
										isFromGifts);
							break;			
							case SELECTION_TYPE_SINGLE_ITEM_GIFTS:
								AnalyticsTracker.getInstance(AttributeSelectionActivity.this)
								.logAddToCartDetailed(product, attributeOptions
										.get(0).getSelected().getAid(),
										selectedUnits, campaignCode,
										true, false, isFromGifts);
								com.symerix.analytics.AnalyticsTracker.trackAddToCartVariant(AttributeSelectionActivity.this, 
										product, attributeOptions.get(0).getSelected().getAid(),
										selectedUnits, campaignCode,
										true, false, isFromGifts);
								break;	
							default:
								AnalyticsTracker.getInstance(AttributeSelectionActivity.this)
								.logAddToCartDetailed(product, 
										attributeOptions.get(
												optionsViewPager.getCurrentItem()).getSelected().getAid(),
										selectedUnits, campaignCode,
										false, false, isFromGifts);
								com.symerix.analytics.AnalyticsTracker.trackAddToCartVariant(AttributeSelectionActivity.this, 
										product, attributeOptions.get(
												optionsViewPager.getCurrentItem()).getSelected().getAid(),
										selectedUnits, campaignCode,
										false, false, isFromGifts);
						}						
			        } catch (Exception e) {}
								
					if(isFromGifts) {													
						Intent returnIntent = new Intent();
						// On success "response" holds the cart quantity. The gifts flow returns it
						// to the caller as "quantity" and closes.
						returnIntent.putExtra("quantity", jsonData.optInt("response"));
						setResult(RESULT_OK, returnIntent);
						finish();
						overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
					} else {
						int quantity = jsonData.optInt("response");					
						// Outside the gifts flow the new count is stored, the menu badge is
						// refreshed, and the screen stays open for further adds.
						cartCounter.setCartNumItems(quantity);				
						updateCartBadge(optionsMenu, true);				
						Toast.makeText(AttributeSelectionActivity.this, getString(R.string.product_added), Toast.LENGTH_SHORT).show();
					}
					
				}
			} catch(Exception e) {
				showToast(getString(R.string.comm_generic_error));
			} 
		}
	};
	
	private final Response.ErrorListener cartErrorListener = new Response.ErrorListener() {
	
		@Override
		public void onErrorResponse(VolleyError error) {						
			// Restores the button hidden by addToCart before showing the generic error.
			addToCartProgress.setVisibility(View.GONE);
			addToCartButton.setVisibility(View.VISIBLE);				
			showToast(getString(R.string.comm_generic_error));
		}
	};
	
	/**
	 * Uses the long duration. It is used for server messages and generic errors, while selection
	 * prompts use short toasts.
	 */
	final void showToast(String message) {
		Toast.makeText(this, message, 
				Toast.LENGTH_LONG).show();		
	}
	
}
