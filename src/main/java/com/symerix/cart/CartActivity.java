/*
 * Runs the shopping cart screen: it sets up the toolbar, shows a two-step tips overlay while the
 * tips have not been completed and the cart has items, and places a CartFragment in the container.
 * Through the listener callbacks it implements, it handles checkout requests, lists of flash
 * offers, coupon availability, coupon activation and cart changes. The cartFragment reference is
 * shared state: onResume adds a fragment only while it is null, onCheckout clears it, and
 * onCouponActivated swaps in a new one. couponVisible is written by onCouponsAvailable and read by
 * onPrepareOptionsMenu after the menu is invalidated.
 */
package com.symerix.cart;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.cart.checkout.CheckOutGiftsActivity;
import com.symerix.catalog.search.SearchActivity;
import com.symerix.login.LoginActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.animation.ViewAnimator;

import org.json.JSONArray;

public class CartActivity extends BaseSymerixActivity implements CheckoutListener, FlashListener, CartChangeListener,
        CouponsListener, CouponActivationListener {

    /**
     * Preferences read for the tips-completed flag, the cart item count and the login state, and
     * written when the tips are finished.
     */
    AppPreferences session;
    RelativeLayout learnLayout;
    private ActionBar actionBar;
    private final int maxItems = 8;
    private final int minItems = 5;
    private LinearLayout alertContainer;
    private CartFragment cartFragment;
    /**
     * Starts false, so the coupon action stays hidden until onCouponsAvailable reports true.
     */
    private boolean couponVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(getString(R.string.cart_title));

        session = new AppPreferences(this);

        // Pantalla de tips (mientras no se haya completado y haya productos en el carrito)
        learnLayout = (RelativeLayout) findViewById(R.id.layout_cart_learn);
        // Both conditions must hold: with the tips already completed, or with a count of 0, no
        // tips visibility or click handler is set here.
        if (!session.isCartLearned() && session.getCartNumItems() > 0) {
            // The same two Animation objects are reused for both steps, fading one step in while
            // the other fades out.
            final Animation inLearnAnimation = AnimationUtils.loadAnimation(this, R.anim.cart_alpha_in);
            final Animation outLearnAnimation = AnimationUtils.loadAnimation(this, R.anim.cart_alpha_out);
            learnLayout.setVisibility(View.VISIBLE);
            learnLayout.startAnimation(inLearnAnimation);
            ((TextView) findViewById(R.id.tv_cart_learn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mostrar segunda parte del tips
                    final RelativeLayout learnLayoutB = (RelativeLayout) findViewById(R.id.layout_cart_learn_b);
                    ((TextView) findViewById(R.id.tv_cart_learn_b)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The completed flag is saved only when the second step is tapped, so
                            // leaving after the first step shows the tips again on the next visit.
                            session.setCartLearned(true);
                            learnLayoutB.setVisibility(View.GONE);
                            learnLayoutB.startAnimation(outLearnAnimation);
                        }
                    });
                    learnLayoutB.setVisibility(View.VISIBLE);
                    learnLayout.setVisibility(View.GONE);
                    learnLayoutB.startAnimation(inLearnAnimation);
                    learnLayout.startAnimation(outLearnAnimation);
                }
            });
        }
        // Assigned here, before onResume adds the fragment, because onFlashOffers and
        // onCartChanged write into this container.
        alertContainer = (LinearLayout) findViewById(R.id.layout_alert_container_cart);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mostrar fragmento del carrito de la compra
        if (cartFragment == null) {
            // onResume runs on every return to the screen, so the fragment is added only while the
            // reference is null. onCheckout clears it, so returning after checkout puts a new
            // fragment in place of the old one.
            cartFragment = new CartFragment();
            // The tag matches the one used in onCouponActivated, so both replace the same slot in
            // fragment_container_cart.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_cart, cartFragment, "cart_fragment_tag").commit();
        }
    }

    /**
     * Volver atrás sólo cierra la actividad
     */
    @Override
    public void onBackPressed() {
        // Uses the same reverse transition as the home button in onOptionsItemSelected.
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    /**
     * Oculta el carrito y la búsqueda; el cupón sólo se muestra si hay cupones disponibles
     *
     * @param menu Menú superior
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);

        // The coupon action follows the last value passed to onCouponsAvailable; cart and search
        // are always hidden on this screen.
        if (couponVisible) {
            menu.findItem(R.id.action_coupon).setVisible(true);
        } else {
            menu.findItem(R.id.action_coupon).setVisible(false);
        }
        return true;
    }

    /**
     * Opciones del menú superior
     *
     * @param menu Menú superior
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.search_coupon_menu, menu);
        return true;
    }

    /**
     * Opciones seleccionadas del menú superior
     *
     * @param item Item seleccionado
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                return true;
            case R.id.action_search:
                // Search opens on top of the cart without finishing it.
                startActivity(new Intent().setClass(this, SearchActivity.class));
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                return true;
            case R.id.action_coupon:
                showCouponDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each call shows a new dialog fragment under the tag "coupon".
     */
    void showCouponDialog() {
        FragmentManager fm = getSupportFragmentManager();

        // Create and show the dialog.
        CouponDialogFragment newFragment = new CouponDialogFragment();
        newFragment.show(fm, "coupon");
    }

    @Override
    public void onCouponActivated() {
        // After a coupon is activated, a new cart fragment replaces the current one under the same
        // tag so the cart content is built again.
        cartFragment = new CartFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container_cart, cartFragment, "cart_fragment_tag").commit();
    }

    @Override
    public void onCheckout() {
        // Checkout needs a fragment that reports items; a null fragment, as after an earlier
        // checkout before onResume runs again, gives the empty-cart toast.
        if (cartFragment != null && !cartFragment.isEmpty()) {
            if (session.isLogged()) {  // El usuario está logueado
                Intent checkoutIntent = new Intent().setClass(this, CheckOutGiftsActivity.class);
                // CLEAR_TOP removes any activities above an existing checkout instance instead of
                // stacking a second one.
                checkoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(checkoutIntent);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                // Clearing the reference makes onResume build a new cart fragment when the user
                // comes back from checkout.
                cartFragment = null;
            } else {  // El usuario no está logueado, se le avisa de dicha situación y se abre la pantalla de login
                // The fragment is kept in this branch, so after login the same cart is still
                // shown.
                Toast.makeText(this, getString(R.string.cart_must_logged), Toast.LENGTH_SHORT).show();
                startActivity(new Intent().setClass(this, LoginActivity.class));
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
            }
        } else {
            Toast.makeText(this, getString(R.string.cart_empty), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFlashOffers(JSONArray offers) {
        // Clearing first makes each call replace the earlier alerts instead of adding to them.
        alertContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < offers.length(); i++) {
            // Null and empty entries are skipped; for example ["", "<b>Offer</b>"] produces a
            // single alert.
            if (offers.optString(i) != null && !offers.optString(i).matches("")) {
                final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_flash, null, false);
                ((ImageView) layout.findViewById(R.id.img_alert_flash_close)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing an alert collapses it.
                        ViewAnimator.collapse(layout, 5);
                    }
                });
                ((TextView) layout.findViewById(R.id.tv_alert_flash)).setText(Html.fromHtml(offers.optString(i)));
                alertContainer.addView(layout);
                // The alert has no height until a layout pass, so expansion waits for the first
                // global layout and the listener then removes itself so it runs once.
                ViewTreeObserver vto = layout.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewAnimator.expand(layout, layout.getHeight(), 8);
                        // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean); older
                        // versions need the deprecated name.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onCouponsAvailable(boolean couponsAvailable) {
        couponVisible = couponsAvailable;
        // Invalidating makes the system call onPrepareOptionsMenu again, which applies the new
        // couponVisible value.
        ActivityCompat.invalidateOptionsMenu(this);
    }

    @Override
    public void onCartChanged() {
        // Any change to the cart removes every flash alert shown so far.
        alertContainer.removeAllViews();
    }
}
