/*
 * Shows the detail screen for one product. onCreate binds the views and reads the "id_product"
 * extra. loadProduct then fetches the product JSON with Volley, and productListener parses it into
 * the product field and calls populateProduct. That method fills the header, price, icons and
 * alerts, and sets up the description, nutrition and reviews tabs. The buy, favourite and
 * comparator actions each send their own request, and each success and error listener puts the
 * control back to its idle state. The selectedTab field is shared between the tab methods and the
 * WebViewClient, and the session object decides which icons and menus appear and stores the
 * section, cart and favourite counts returned by the server.
 */
package com.symerix.catalog.products.product;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.catalog.products.comparator.ComparatorActivity;
import com.symerix.catalog.products.comparator.ComparatorCallback;
import com.symerix.catalog.products.comparator.ComparatorManager;
import com.symerix.catalog.products.product.attributes.AttributeSelectionActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.alerts.ProductAlertsLayout;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.reviews.LayoutReviews;
import com.symerix.utils.text.TextCase;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends BaseSymerixActivity implements LetMeKnowListener {

	// Vistas
    private TextView titleText;
    private TextView manufacturerText;
    private TextView priceText;
    private TextView batchExpiryText;
    private NetworkImageView productImage;
    /**
     * Anchor view for the comparator popup menu built in onCreate.
     */
    ImageView comparatorIcon;
    ImageView favouriteIcon;
    /**
     * Shown in place of favouriteIcon while a favourite request is in flight; both favourite
     * listeners swap them back.
     */
    ProgressBar favouriteProgress;
    private NetworkImageView minPriceIcon;
    private NetworkImageView deliveryHoursIcon;
    private NetworkImageView freeShippingIcon;
    /**
     * Made unclickable while an add-to-cart request runs; cartListener and cartErrorListener make
     * it clickable again.
     */
    FrameLayout buyLayout;
    TextView buyText;
    ProgressBar addProgress;
    private ActionBar actionBar;
    private LinearLayout alertsContainer;

    // Resume layout
    private LayoutReviews reviewsLayout;
    private TextView reviewsTab;

    // Descripción y tab nutricional
    private TextView descriptionTab;
    private TextView nutritionalInfoTab;
    /**
     * One WebView shared by the description and nutrition tabs; each tab method reloads it and
     * sets selectedTab.
     */
    WebView descriptionWebView;
    ProgressBar webViewProgress;

    /**
     * Set in onCreateOptionsMenu and passed to updateCartBadge after a successful add to cart, so
     * it stays null until the options menu has been created.
     */
    Menu menu;

    // Indica la tab seleccionada
	// 0 = Descripcion, 1 = Nutricional, -1 = Valoraciones
    int selectedTab =-1;

    // Loading
    ProgressBar loadingProgress;
    ScrollView scrollView;
    LinearLayout optionsLayout;

    // Modelo y utils
    ProductDetails product;

    // JSon original
    JSONObject productJson;

    // A recreated activity gets its review dialog back from the FragmentManager
    boolean askReview;

    /**
     * Per-user preferences: login state, current section, cart item count and favourites count are
     * read and written through it.
     */
    AppPreferences session;

	/**
	 * Views are looked up before loadProduct is called because its listeners and populateProduct
	 * write into them. Volley delivers the response later on the main thread, so the click
	 * listeners registered further down are already in place when it arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		// ActionBar [start]
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setTitle(getString(R.string.product_title));
		// ActionBar [end]
		session = new AppPreferences(this);

		// Loading
		loadingProgress = (ProgressBar) findViewById(R.id.pb_product_loading);
		scrollView = (ScrollView) findViewById(R.id.scrollView_product);
		scrollView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		optionsLayout = (LinearLayout) findViewById(R.id.layout_product_options);
		// Content and options stay hidden until the product request finishes. Both productListener
		// and productErrorListener make them visible again.
		scrollView.setVisibility(View.GONE);
		optionsLayout.setVisibility(View.GONE);

		titleText = (TextView) findViewById(R.id.tv_product_title);
		manufacturerText = (TextView) findViewById(R.id.tv_product_manufacturer);
		priceText = (TextView) findViewById(R.id.tv_product_price);
		batchExpiryText = (TextView) findViewById(R.id.tv_product_batch_expiry);
		productImage = (NetworkImageView) findViewById(R.id.img_product);
		comparatorIcon = (ImageView) findViewById(R.id.img_product_comparator);
		ImageView minPriceView = (ImageView) findViewById(R.id.img_product_min_price);
		favouriteIcon = (ImageView) findViewById(R.id.img_product_favourite);

		// Mostramos solo el icono de mejor precio o de favoritos
		if ( session.isLogged() ) {
			minPriceView.setVisibility(View.GONE);
			favouriteIcon.setVisibility(View.VISIBLE);
		} else {
			minPriceView.setVisibility(View.VISIBLE);
			favouriteIcon.setVisibility(View.GONE);
		}

		favouriteProgress = (ProgressBar) findViewById(R.id.pb_toggle_fav);

		alertsContainer = (LinearLayout) findViewById(R.id.layout_product_alerts_container);

		// Valoraciones
        reviewsTab = (TextView) findViewById(R.id.tv_tab_product_review);
		reviewsLayout = (LayoutReviews) findViewById(R.id.layout_product_mean_reviews);
		
		// Descripcion y Nutricional
        descriptionTab = (TextView) findViewById(R.id.tv_tab_product_description);
        nutritionalInfoTab = (TextView) findViewById(R.id.tv_tab_product_nutritional_info);
        webViewProgress = (ProgressBar) findViewById(R.id.pb_product_loading_webview);
		// Hidden at start; the tab methods show it before each load, and onPageFinished or
		// onReceivedError hide it.
		webViewProgress.setVisibility(View.GONE);
        descriptionWebView = (WebView) findViewById(R.id.webView_product_description);
		
		// Info Icons
		minPriceIcon = (NetworkImageView) findViewById(R.id.img_icon_min_price);
		deliveryHoursIcon = (NetworkImageView) findViewById(R.id.img_icon_delivery_hours);
		freeShippingIcon = (NetworkImageView) findViewById(R.id.img_icon_free_shipping);
		
		// Comprar
		buyLayout = (FrameLayout) findViewById(R.id.layout_product_buy);
		buyText = (TextView) findViewById(R.id.tv_product_buy);
		addProgress = (ProgressBar) findViewById(R.id.pb_adding_product);
		
		// True only on a fresh launch. After a rotation, for example, savedInstanceState is
		// non-null, so askReview is false and populateProduct does not open a second review
		// dialog.
		askReview = savedInstanceState == null;
		Bundle extras = getIntent().getExtras();
		// Without the "id_product" extra no request is made; the user gets the generic error toast
		// and the activity finishes.
		if ( extras != null && extras.containsKey("id_product")) {
                String productId = extras.getString("id_product");
                loadProduct(productId);
		} else {
			// Sin id_product se cierra la actividad
                showError(getString(R.string.comm_generic_error));
			// finish only schedules the close, so onCreate keeps running and still registers the
			// listeners below.
			finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
		}
		
		// Listeners de todos los botones
		buyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three outcomes. An available product with no attributes that is not outlet goes
				// straight to addToCart. Any outlet product, or an available one with attributes,
				// opens AttributeSelectionActivity, so an outlet product without attributes still
				// goes through selection. Anything else opens the let-me-know dialog.
				if ( product.isAvailable() || product.isOutlet()) {
					if (!product.isHasAttributes() && !product.isOutlet()) {
						addToCart();
					} else {
						// Campaign name, campaign code and outlet price are added as extras only
						// when they are non-null, so the receiving activity sees an absent key
						// rather than a null value.
						Intent intent = new Intent().setClass(ProductActivity.this, AttributeSelectionActivity.class);
						intent.putExtra("product",product.getReview());
						intent.putExtra("isAttCampaign",product.isAttCampaign());
						if ( product.getCampaignName() != null ) intent.putExtra("AttCampaignName", product.getCampaignName());
						if ( product.getCampaignCode() != null ) intent.putExtra("CampaignCode",product.getCampaignCode());
						if ( product.getOutletPrice() != null ) intent.putExtra("price_outlet", product.getOutletPrice());
						startActivity(intent);
						overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
					}	
				} else {
					showLetMeKnowDialog();
				}
			}
		});

		// The popup offers two actions. "Add" calls addToComparator(true), which opens the
		// comparator once the add succeeds; "open" goes through onComparatorClick, which may load
		// the comparator first.
		comparatorIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Launch popup menu
				PopupMenu popup = new PopupMenu(ProductActivity.this, comparatorIcon);
				popup.getMenuInflater().inflate(R.menu.comparator_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.menu_comparator_add:
								addToComparator(true);
								break;
							case R.id.menu_comparator_open:
								onComparatorClick();
								break;
						}
						// Returns true for every item, including ids the switch does not handle,
						// so the click is always reported as consumed.
						return true;
					}
				});

				popup.show();
			}
		});
		
		// Opens BestPriceActivity with the same extras the action_best_price menu item sends.
		minPriceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			Intent intent = new Intent (ProductActivity.this, BestPriceActivity.class);
			intent.putExtra("product",product.getReview());
			intent.putExtra("icon",product.getMinPrice());
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
			}
		});

		favouriteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavourite();
			}
		});
	}
	
	
	/**
	 * Pauses the description WebView along with the activity so its page work does not run in the
	 * background; onResume resumes it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (descriptionWebView != null) {
			descriptionWebView.onPause();
		}
		com.facebook.a.a_2.b(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (descriptionWebView != null) {
			descriptionWebView.onResume();
		}
		com.facebook.a.a_2.a(this);
	}



	// Vuelta atras del dispositivo
	@Override
	public void onBackPressed() {
		// When this activity is the only one in its task, MainActivity is started first so that
		// finishing here leaves the user in the app instead of closing the task.
		if ( isTaskRoot() ) {
			Intent vuelta = new Intent().setClass(this, MainActivity.class);
			startActivity(vuelta);
		}

		finish();
		overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Logged-out users get the share menu, inflated before the superclass adds its items;
     * logged-in users get the product menu, inflated after. The menu is kept for the cart badge
     * update.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Seccion de compartir y carrito
		if ( !session.isLogged() ) getMenuInflater().inflate(R.menu.share_menu, menu);
		super.onCreateOptionsMenu(menu);
		// Anyadir los items proporcionados por la interfaz
		if ( session.isLogged() ) getMenuInflater().inflate(R.menu.product_menu, menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home behaves like onBackPressed: it starts MainActivity when this is the task root, then
		// finishes with the reverse transition.
		switch (item.getItemId()) {	
		
			case android.R.id.home :
				if ( isTaskRoot() ) {
					Intent vuelta = new Intent().setClass(this, MainActivity.class);
					startActivity(vuelta);
				}
				finish();
				overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
				break;
				
			// Does nothing while product is still null, before the response has been parsed. Any
			// analytics exception is swallowed so the share chooser still opens, sending the
			// product URL as text and the name as subject.
			case R.id.action_share:
				if ( product != null ) {
					try {
						AnalyticsTracker.getInstance(this).logShareProduct(product);					
					} catch (Exception e) {}	
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					String shareBody = product.getProductUrl();
					shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, product.getReview().getName());
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
					startActivity(Intent.createChooser(shareIntent, getString(R.string.product_share)));
				}
				break;
				
			// Same extras as the min-price icon click in onCreate, guarded against a product that
			// has not loaded yet.
			case R.id.action_best_price:
				if ( product != null ) {
					Intent intent = new Intent (this, BestPriceActivity.class);
					intent.putExtra("product",product.getReview());
					intent.putExtra("icon",product.getMinPrice());
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
				}
				break;
			
			default :
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * With an empty comparator, the comparator is loaded first and ComparatorActivity opens only
	 * when the callback reports 0; any other result shows its error text as a toast. With one or
	 * more items it opens directly.
	 */
	final void onComparatorClick() {

		if ( ComparatorManager.getInstance().countItems() == 0) {

			// Cargar comparador
			ComparatorManager.getInstance().loadComparator(this, new ComparatorCallback() {
				@Override
				public void onResult(int result, String error) {
					switch (result) {
						case 0:
							Intent intent = new Intent(ProductActivity.this, ComparatorActivity.class);
							startActivity(intent);
							break;
						default:
							Toast.makeText(ProductActivity.this, error, Toast.LENGTH_SHORT).show();
							break;
					}
				}
			});
		} else {
			startActivity(new Intent(this, ComparatorActivity.class));
		}
	}

	/**
	 * On result 0 it either opens ComparatorActivity or shows a confirmation toast, depending on
	 * openComparator; the only call in this class passes true. On any other result the error is
	 * shown only when it is non-null and non-empty, since matches("") is true just for the empty
	 * string.
	 */
	private void addToComparator(final boolean openComparator)  {

		ComparatorManager.getInstance().addProduct(this, product.getReview().getId(), new ComparatorCallback() {
			@Override
			public void onResult(int result, String error) {
				switch (result) {

					case 0:
						if ( openComparator) {
							Intent intent = new Intent(ProductActivity.this, ComparatorActivity.class);
							startActivity(intent);
						} else {
							Toast.makeText(ProductActivity.this, getString(R.string.comparator_add_ok), Toast.LENGTH_SHORT).show();
						}
						break;

					default:
						if (error != null && !error.matches("")) {
							Toast.makeText(ProductActivity.this, error, Toast.LENGTH_SHORT).show();
						}
						break;
				}
			}
		});
	}
      
	/**
	 * Needs a non-null product; productListener calls it only after ProductDetails.fromJson has
	 * returned one. It fills every product view and then sets up alerts, tabs, the WebView and the
	 * optional review dialog.
	 */
	final void populateProduct() {
		
		// Analytics Product View 
		com.symerix.analytics.AnalyticsTracker.trackProductDetail(ProductActivity.this, product, listSource, listPosition);

		// The action bar title is replaced with the value of getReviewMean once the product has
		// loaded, overwriting the placeholder title set in onCreate.
		actionBar.setTitle(product.getReviewMean());
		
        // Capitalize
        String capitalizeTitle = TextCase.capitalizeWords(product.getReview().getName());

		String headerTitle;

		// An empty or null review text gives just the capitalized name; otherwise the text is
		// appended after " - ", so review text "500 g" yields "<capitalized name> - 500 g".
		if ( product.getReviewText() == null || product.getReviewText().matches("") ) {
			headerTitle = capitalizeTitle;
		} else {
			headerTitle = capitalizeTitle + " - " + product.getReviewText();
		}

		titleText.setText(headerTitle);
		titleText.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", this),Typeface.NORMAL);

		// Set price
		priceText.setText(product.getReviewGifts());
		priceText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_bold.otf", this),Typeface.NORMAL);

		// Set image
		productImage.setImageUrl(product.getReviewDate(), VolleySingleton.getInstance(this).getImageLoader());
		manufacturerText.setText(product.getReviewIcon());
		manufacturerText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_bold.otf", this),Typeface.NORMAL);

		// Set batch and expiry
		String batchExpiry;

		// An available product shows batch and expiry, joined as "<batch label>: X - <expiry
		// label>: Y". An unavailable one with a non-empty ETA shows the restock text followed by
		// the ETA; otherwise it shows the not-available string.
		if (product.isAvailable()) {
			batchExpiry = getString(R.string.product_info_batch) + ": " + product.getBatch() + " - "
					+ getString(R.string.product_info_expiry_small) + ": " + product.getExpiry();
		} else if ( product.getEta() != null && !product.getEta().matches("") ) {
			batchExpiry = getString(R.string.product_reposition_text) + " " + product.getEta();
		} else {
			batchExpiry = getString(R.string.product_state_not_available);
		}

		batchExpiryText.setText(batchExpiry);
		batchExpiryText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this),Typeface.NORMAL);

		// Set info icons
		minPriceIcon.setImageUrl(product.getMinPrice(), VolleySingleton.getInstance(this).getImageLoader());
		
		deliveryHoursIcon.setImageUrl(product.getShipping24Hours(), VolleySingleton.getInstance(this).getImageLoader());
		
		// The free-shipping icon is hidden when free delivery does not apply, and nothing in this
		// class shows it again.
		if (product.isFreeDelivery()) {
			freeShippingIcon.setImageUrl(product.getFreeShipping(), VolleySingleton.getInstance(this).getImageLoader());
		} else {
			freeShippingIcon.setVisibility(View.GONE);
		}
		
		// Uses the same test as the buy click handler: a product that is neither available nor
		// outlet gets the not-available label, and tapping it opens the let-me-know dialog.
		if ( ! product.isAvailable()  && !product.isOutlet() ) {
			buyText.setText(getString(R.string.product_buy_not_available));
			buyText.setTypeface(TypefaceCache.getTypeface("helvetica_neue_bold.otf", this),Typeface.NORMAL);

		}

		// Alerts
		showAlerts();

        // Description & nutritional info
        setupTabs();
        setupWebView();

		// Review dialog
        if ( product.getReviewSummary() != null && askReview ) {
            // Analytics review view
            try {
                // Analytics failures are swallowed so the review dialog is still shown.
                AnalyticsTracker.getInstance(this).logReviewAvailable(product.getReviewId());
            } catch (Exception e) {}
            // Show modal
            showReviewDialog();
        }
        // Favourite
        if ( session.isLogged() ) {
        	// The favourite drawable is set only for logged-in users, since the icon is hidden
        	// otherwise.
        	if ( product.isFavourite() ) {
        		favouriteIcon.setImageResource(R.drawable.fav_on);
        	} else {
        		favouriteIcon.setImageResource(R.drawable.fav_off);
        	}
        }
	}

    // Alerts
    private void showAlerts() {

        // The container is cleared before the new alert layout is added, so a repeated call
        // replaces the alerts instead of stacking them. Without alerts the whole container is
        // hidden.
        if ( product.isHasProductAlert() ) {
            ProductAlertsLayout alertLayout = new ProductAlertsLayout(this);
            alertLayout.bindAlerts(product.getAlerts());
            alertLayout.setCondition(product.getCountdown());

            if ( product.getCriteriaName() != null && !product.getCriteriaName().matches("") ) {
                // The old-price line is set only when the criteria name is non-empty, pairing
                // getReviewGifts with that name.
                alertLayout.setPriceOld(product.getReviewGifts(), product.getCriteriaName());
            }

            alertsContainer.removeAllViews();
            alertsContainer.addView(alertLayout, 0);

        } else {
            alertsContainer.setVisibility(View.GONE);
        }

    }

    // Setup tabs
    private void setupTabs() {

        // Description tab
        descriptionTab.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", this),Typeface.NORMAL);
        // Every tab click handler just switches the visible content; only the nutrition and
        // description tabs reload the WebView.
        descriptionTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDescriptionTab();
            }
        });

        // Nutritional Info tab
        nutritionalInfoTab.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", this),Typeface.NORMAL);
        nutritionalInfoTab = (TextView) findViewById(R.id.tv_tab_product_nutritional_info);
        // The nutrition tab appears only when both isHasPnf and isNutritional are true; otherwise
        // it is hidden and has no click listener.
        if ( product.isHasPnf() && product.isNutritional() ) {
            nutritionalInfoTab.setVisibility(View.VISIBLE);
            nutritionalInfoTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNutritionalTab();
                }
            });
        } else {
            nutritionalInfoTab.setVisibility(View.GONE);
        }

        // Reviews tab
        if ( product.getCriteriaMeans() != null ) {
			reviewsLayout.setReviews(product.getCriteriaMeans(), 0);
			// The rating is turned into text with String.valueOf before being shown with the
			// review count.
			reviewsLayout.setMeanValue(String.valueOf(product.getRating()),	product.getReviewsCount());
			
			reviewsLayout.setShowReviewsListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent().setClass(ProductActivity.this, ProductReviewsActivity.class);
					intent.putExtra("product_id",product.getReviewId());
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
				}
			});

            reviewsTab.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", this),Typeface.NORMAL);
            reviewsTab .setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    showReviewsTab();
				}
			});
        } else {
            reviewsTab.setVisibility(View.GONE);
        }
        // Show description tab
        showDescriptionTab();
    }

    // WebView Setup
    @SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		// LOAD_CACHE_ELSE_NETWORK uses a cached copy whenever one exists, even an expired one, and
		// goes to the network only on a cache miss. JavaScript is enabled for the loaded pages.
		final WebSettings settings = descriptionWebView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		settings.setJavaScriptEnabled(true);
		
        descriptionWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				webViewProgress.setVisibility(View.VISIBLE);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
				// The background is made transparent each time a page finishes loading.
				descriptionWebView.setBackgroundColor(0x00000000);

				// The page is revealed only while a web tab (0 or 1) is selected. If the user
				// switches to reviews (-1) during a load, the finished page stays hidden.
				if ( selectedTab == 1 || selectedTab == 0 ) {
					descriptionWebView.setVisibility(View.VISIBLE);
				}

				webViewProgress.setVisibility(View.GONE);
			}

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Hides the spinner and shows the WebView's error description in a toast; the
				// WebView keeps whatever visibility the tab method gave it.
				webViewProgress.setVisibility(View.GONE);
				Toast.makeText(ProductActivity.this, "Error: " + description, Toast.LENGTH_SHORT).show();
			}
        });
	}
	
	// Trigger the reviews layout with the currently reviews data
	void showReviewsTab() {

		// Hide web view and show reviews
		webViewProgress.setVisibility(View.GONE);
		// Hidden with GONE here, whereas the web tabs use INVISIBLE and keep its space while
		// loading.
		descriptionWebView.setVisibility(View.GONE);
		reviewsLayout.setVisibility(View.VISIBLE);

		// Update selected tab
		selectedTab = -1;

		// Set tab styles
		reviewsTab.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", this),Typeface.NORMAL);
		descriptionTab.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", this),Typeface.NORMAL);
		nutritionalInfoTab.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", this), Typeface.NORMAL);

		// Show layer
		reviewsTab.setBackgroundResource(R.drawable.selectable_background_symerix_selected);
		nutritionalInfoTab.setBackgroundResource(R.drawable.selectable_background_symerix);
		descriptionTab.setBackgroundResource(R.drawable.selectable_background_symerix);
	}

	// Trigger the nutritional info tab with the proper data
	void showNutritionalTab() {

		// Only the selected tab gets the semibold typeface and the selected background; the other
		// two are reset.
		reviewsTab.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", this),Typeface.NORMAL);
		descriptionTab.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", this),Typeface.NORMAL);
		nutritionalInfoTab.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", this), Typeface.NORMAL);

		// Show layer
		reviewsTab.setBackgroundResource(R.drawable.selectable_background_symerix);
		nutritionalInfoTab.setBackgroundResource(R.drawable.selectable_background_symerix_selected);
		descriptionTab.setBackgroundResource(R.drawable.selectable_background_symerix);

		// The nutrition page is requested by the product's review id and is subject to the cache
		// mode set in setupWebView.
		String url = "https://api.store.example/v1/wsproduct/nutritionfacts?product_id=" + product.getReviewId();
		webViewProgress.setVisibility(View.VISIBLE);
		// Kept INVISIBLE until onPageFinished reveals it, which avoids showing a half-loaded page.
		descriptionWebView.setVisibility(View.INVISIBLE);
		descriptionWebView.loadUrl(url);
		// Set right after loadUrl; onPageFinished runs later on the main thread, so it already
		// sees 1.
		selectedTab = 1;
		descriptionWebView.getSettings().setDefaultFontSize(10);
		reviewsLayout.setVisibility(View.INVISIBLE);
	}
	
	// Trigger the description tab
	 void showDescriptionTab() {
		// Show texts
		reviewsTab.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", this),Typeface.NORMAL);
		descriptionTab.setTypeface(TypefaceCache.getTypeface("opensans_semibold.ttf", this),Typeface.NORMAL);
		nutritionalInfoTab.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", this), Typeface.NORMAL);

		// Show layer
		reviewsTab.setBackgroundResource(R.drawable.selectable_background_symerix);
		descriptionTab.setBackgroundResource(R.drawable.selectable_background_symerix_selected);
		nutritionalInfoTab.setBackgroundResource(R.drawable.selectable_background_symerix);
		
		
		webViewProgress.setVisibility(View.VISIBLE);
		descriptionWebView.setVisibility(View.INVISIBLE);
        // The description HTML is loaded inline with a fixed base URL so relative links and images
        // in it resolve against that site; "about:blank" is the history URL.
        descriptionWebView.loadDataWithBaseURL("https://www.store.example", product.getDescription(), "text/html",	"UTF-8", "about:blank");
		selectedTab = 0;
		descriptionWebView.getSettings().setDefaultFontSize(10);
		reviewsLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds the POST body for one unit with an empty attribute id, plus outlet and pack flags.
	 * Pack components are added only when the product is a pack and the raw productJson has a
	 * "pack_items" array. A JSONException is printed and the body built so far is returned.
	 */
	private JSONObject buildCartBody() {
		JSONObject post = new JSONObject();
		try {
			post.put("product_id", product.getReviewId());
			post.put("attribute_id", "");
			post.put("attribute_desc", product.getProductTitle());
			post.put("units", 1);
			post.put("is_outlet", product.isOutlet());
			post.put("is_gift", false);
			post.put("is_pack", product.isPack());
			if ( product.isPack() &&  productJson != null ) {
				JSONArray packItems = productJson.optJSONArray("pack_items");
				if ( packItems != null ) {
					JSONArray pack = buildPackItems(packItems);
					post.put("pack", pack);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return post;
	}

	/**
	 * Each element yields one entry holding only its product_id, with empty attribute fields, in
	 * the same order as the source array.
	 */
	private JSONArray buildPackItems(JSONArray packItemsArray) {
		JSONArray pack = new JSONArray();
		for (int a=0; a < packItemsArray.length(); a++) {
			JSONObject packItem = packItemsArray.optJSONObject(a);
			JSONObject json = new JSONObject();
			try {
				json.put("product_id", packItem.optString("product_id"));
				json.put("attribute_id", "");
				json.put("attribute_desc", "");
				pack.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return pack;
	}

    /**
     * Shown under the tag "fragment_LetMeKnow"; results come back through onLetMeKnowResult, which
     * this activity implements.
     */
    final void showLetMeKnowDialog() {
		FragmentManager fm = getSupportFragmentManager();
		LetMeKnowDialog letMeKnowDialog = LetMeKnowDialog.newInstance(product.getReviewId(), true);
		letMeKnowDialog.show(fm, "fragment_LetMeKnow");
	}

	@Override
	public void onLetMeKnowResult(boolean success, String message, String data) {
		// Only the message is shown; success and data are ignored.
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shown under the tag "fragment_ReviewProductDialog", which lets a recreated activity find it
	 * in the FragmentManager.
	 */
	private void showReviewDialog() {
		FragmentManager fm = getSupportFragmentManager();
		ReviewProductDialog reviewProductDialog = ReviewProductDialog.newInstance(product.getReviewSummary());
		reviewProductDialog.show(fm, "fragment_ReviewProductDialog");
	}
	

	// Product Server Response
	private void loadProduct(String productId) {
		// Shows the spinner; productListener and productErrorListener both hide it.
		loadingProgress.setVisibility(View.VISIBLE);

		String productUrl = "https://api.store.example/v1/wsproduct/product/" + productId;
		// The current section id is sent as "s"; the response may report a different section,
		// which productListener then stores.
		productUrl += "?s=" + session.getSectionId();

		HashMap<String,String> headerParams = new HashMap<>();
		// The GET is sent with an empty header map and no body.
		HeaderJsonRequest productRequest = new HeaderJsonRequest(this, Request.Method.GET, productUrl, headerParams, null, productListener, productErrorListener);
		VolleySingleton.getInstance(this).getRequestQueue().add(productRequest);

	}

	private final Response.Listener<JSONObject> productListener = new Response.Listener<JSONObject>() {
		
		@Override
		public void onResponse(JSONObject response) {
			// The spinner is hidden and the content shown before parsing, so the views become
			// visible even if the activity then finishes.
			loadingProgress.setVisibility(View.GONE);

			scrollView.setVisibility(View.VISIBLE);
			optionsLayout.setVisibility(View.VISIBLE);
			
			// Trying to populate the view
			try {
				// A server-side error flag shows its description in a toast and closes the screen.
				if (response.optJSONObject("result").optBoolean("error")) {
					Toast.makeText(ProductActivity.this, response.optJSONObject("result").optString("description"), Toast.LENGTH_LONG).show();
					finish();
					overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
					
				} else {
					// A section_id that differs from the stored one switches the session section,
					// but only when section_name is also present. A JSON null is read by optString
					// as the text "null", which the matches("null") checks filter out.
					productJson = response.optJSONObject("response");
					// Cambio de seccion
					if ( productJson.optString("section_id") != null && !productJson.optString("section_id").matches("null")
							&& !productJson.optString("section_id").equals(session.getSectionId() ) ){
						// Set seccion
						if ( productJson.optString("section_name") != null && !productJson.optString("section_name").matches("null")) {
							session.setSectionId(productJson.optString("section_id"));
							session.setSectionName(productJson.optString("section_name"));
							Toast.makeText(ProductActivity.this, getString(R.string.section_change) + " " + productJson.optString("section_name"), Toast.LENGTH_LONG).show();
						}
					}
					// Product details
					product = ProductDetails.fromJson(productJson);
					
					if (product != null) {
						// Populate the view
						populateProduct();
						// Registering the product view
						try {
							AnalyticsTracker.getInstance(ProductActivity.this).logProductViewed(product);
						} catch (Exception e) {}
					}
				} // product response
			} catch (Exception e) {
				finish();
				overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			}
		}
	};
	
	private final Response.ErrorListener productErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// On a network or HTTP error the generic error toast is shown and the activity
			// finishes.
			loadingProgress.setVisibility(View.GONE);

			scrollView.setVisibility(View.VISIBLE);
			optionsLayout.setVisibility(View.VISIBLE);
			showError(getString(R.string.comm_generic_error));
			finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
		}
	};

	/**
	 * Hides the label, shows the spinner and blocks further taps on the buy button until one of
	 * the cart listeners restores it, which prevents duplicate add requests.
	 */
	final void addToCart() {
		addProgress.setVisibility(View.VISIBLE);
		buyLayout.setClickable(false);
		buyLayout.setBackgroundResource(R.color.White);
		buyText.setVisibility(View.GONE);
		String url = "https://api.store.example/v1/wscart/cart";
		JSONObject postBody = buildCartBody();

		// The POST carries no extra headers and the body built by buildCartBody.
		HeaderJsonRequest addToCartRequest = new HeaderJsonRequest(this, Request.Method.POST, url, null, postBody, cartListener, cartErrorListener);
		VolleySingleton.getInstance(this).getRequestQueue().add(addToCartRequest);

	}
	
	private final Response.Listener<JSONObject> cartListener = new Response.Listener<JSONObject>() {
		
		@Override
		public void onResponse(JSONObject response) {
			addProgress.setVisibility(View.GONE);
			buyLayout.setClickable(true);
			buyLayout.setBackgroundResource(R.drawable.selectable_background_symerix_pink);
			buyText.setVisibility(View.VISIBLE);
			try {
				if (response.optJSONObject("result").optBoolean("error")) {
					showError(response.optJSONObject("result").optString("description"));
				} else {
					
					// The response value is read as the new cart item count; it is stored in the
					// session and then used to refresh the badge in the saved menu.
					int cartItems = response.optInt("response");
					session.setCartNumItems(cartItems);
					
					updateCartBadge(menu, true);
					
					Toast.makeText(ProductActivity.this, getString(R.string.product_added), Toast.LENGTH_SHORT).show();
					
					// Both analytics calls sit inside the try, so an exception from either lands
					// in the catch and shows the generic error after the success toast has already
					// been shown.
					AnalyticsTracker.getInstance(ProductActivity.this).logAddToCart(product, 1, false);
					com.symerix.analytics.AnalyticsTracker.trackAddToCartProduct(ProductActivity.this, product, 1 , false);
					
				}
			} catch (Exception e) {
				showError(getString(R.string.comm_generic_error));
			}
		}
	};
	
	private final Response.ErrorListener cartErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			addProgress.setVisibility(View.GONE);
			buyLayout.setClickable(true);
			buyLayout.setBackgroundResource(R.drawable.selectable_background_symerix_pink);
			buyText.setVisibility(View.VISIBLE);
			showError(getString(R.string.comm_generic_error));
		}
	};

	/**
	 * A product already marked favourite is removed with a DELETE that passes the id as a query
	 * parameter. Otherwise a POST sends the id in a JSON body. The icon is hidden behind the
	 * spinner until a favourite listener answers.
	 */
	final void toggleFavourite() {

		favouriteProgress.setVisibility(View.VISIBLE);
		favouriteIcon.setVisibility(View.GONE);

		HeaderJsonRequest favouriteRequest;

		if ( product.isFavourite() ) {
			String postUrl = "https://api.store.example/v1/wscustomer/favourites?product_id=" + product.getReviewId();
			favouriteRequest = new HeaderJsonRequest(this, Request.Method.DELETE, postUrl, null, null, favouriteListener, favouriteErrorListener);
		} else {
			String postUrl = "https://api.store.example/v1/wscustomer/favourites";
			// Body
			JSONObject body = new JSONObject();
			try {
				body.put("product_id", product.getReviewId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			favouriteRequest = new HeaderJsonRequest(this, Request.Method.POST, postUrl, null, body, favouriteListener, favouriteErrorListener);

		}

		VolleySingleton.getInstance(this).getRequestQueue().add(favouriteRequest);
	}

	final void showError(String error) {
		Toast.makeText(this, error, Toast.LENGTH_LONG).show();
	}
	/**
	 * The local favourite flag is flipped only after the server reports success, so the icon and
	 * analytics follow the confirmed state. The server's favourite count is stored in the session
	 * and its "msg" text is shown.
	 */
	private final Response.Listener<JSONObject> favouriteListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			favouriteProgress.setVisibility(View.GONE);
			favouriteIcon.setVisibility(View.VISIBLE);

			try {
				if (response.optJSONObject("result").optBoolean("error")) {
					showError(response.optJSONObject("result").optString("description"));
				} else {

					JSONObject favResponse = response.optJSONObject("response");
					session.setNumFavourites(favResponse.optInt("num_fav"));
					product.setFavourite(!product.isFavourite());

					if ( product.isFavourite() ) {

						favouriteIcon.setImageResource(R.drawable.fav_on);

						try {
							AnalyticsTracker.getInstance(ProductActivity.this).logAddFavourite(product);
						} catch (Exception e) {}

					} else {

						favouriteIcon.setImageResource(R.drawable.fav_off);

						try {
							AnalyticsTracker.getInstance(ProductActivity.this).logRemoveFavourite(product);
						} catch (Exception e) {}

					}

					Toast.makeText(ProductActivity.this, favResponse.optString("msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				showError(getString(R.string.comm_generic_error));
			}
		}
	};

	private final Response.ErrorListener favouriteErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			// On failure the icon comes back unchanged and product.isFavourite keeps its previous
			// value.
			favouriteProgress.setVisibility(View.GONE);
			favouriteIcon.setVisibility(View.VISIBLE);

			showError(getString(R.string.comm_generic_error));
		}
	};

}
