/*
 * Shows the shops from the "shops" extra on a map, one marker per shop with coordinates. markers
 * is indexed like shops, with null for shops that have no position, and that index links a clicked
 * info window back to its ShopParser, which is then opened in ShopActivity. GPS and network
 * updates are requested in onCreate, and again in onResume while no fix exists, and removed in
 * onPause. The first fix is kept in currentLocation and added to the camera bounds beside the
 * markers.
 */
package com.symerix.company.shops;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.symerix.R;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.analytics.AnalyticsTracker;

import java.util.ArrayList;

public class ShopsMapActivity extends ActionBarActivity implements  LocationListener, GoogleMap.OnInfoWindowClickListener {

    private GoogleMap map;
    private LatLng currentLocation;
    /**
     * Same length and order as shops; an entry stays null where the shop has no usable
     * coordinates.
     */
    private Marker[] markers;
    private ArrayList<ShopParser> shops;
    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shops_map);
        new AppPreferences(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle(getString(R.string.shops_title));
        ab.setSubtitle(getString(R.string.shops_map_subtitle));

        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_shop)).getMap();
        map.setOnInfoWindowClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("shops")) {
            // Unchecked cast of the Serializable list put in by ShopSearchActivity.openShopsMap.
            shops = (ArrayList<ShopParser>) extras.getSerializable("shops");
        }
        map.a(true);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both providers feed the same listener; whichever reports first sets currentLocation.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);

        updateMapMarkers();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            locationManager.removeUpdates(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates are asked for again only while there is no fix, since onLocationChanged ignores
        // every fix after the first.
        if (currentLocation == null) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
        com.symerix.analytics.AnalyticsTracker.trackScreenView(this, getLocalClassName());
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.maps_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;
            case R.id.map_norm:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.map_hibr:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case R.id.map_terr:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case R.id.map_sat:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    private void updateMapMarkers() {
        int count = shops.size();
        markers = new Marker[count];
        for (int i = 0; i < count; i++) {
            // 0.0 on both axes is what ShopParser returns for missing or unparseable coordinates,
            // so such shops get no marker. A shop with only one axis at zero still gets one.
            if (shops.get(i).getLatitude() != 0.0 || shops.get(i).getLongitude() != 0.0) {
                markers[i] = (map.addMarker((new MarkerOptions().position(new LatLng(shops.get(i).getLatitude(), shops.get(i).getLongitude())).a(shops.get(i).getName()).b(shops.get(i).getAddress().getStreet()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_min_nt)))));
            }
        }
        fitCamera();
    }

    /**
     * Fits the camera to the shop markers plus the location fix, if there is one yet.
     */
    private void fitCamera() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : markers) {
            // Shops without coordinates have no marker
            if (marker != null) {
                builder.include(marker.getPosition());
            }
        }
        if (currentLocation != null) {
            builder.include(currentLocation);
        }
        // build() throws IllegalStateException when nothing was included, so without a shop
        // with coordinates or a location fix the camera is left as it is.
        LatLngBounds bounds;
        try {
            bounds = builder.build();
        } catch (IllegalStateException e) {
            return;
        }
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // 70 dp of padding, with another 70 dp taken off the height. At density 2.0 on a 1080x1920
        // screen, the bounds fit a 1080x1780 area with 140 px padding.
        int padding = dpToPx(70);
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height-dpToPx(70), padding);
        map.a(cu);
    }

    private int dpToPx(int dp) {
        Resources r = getResources();
        // applyDimension multiplies by the display density, and rounding gives whole pixels: 70 dp
        // at density 3.0 is 210 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        for (int i = 0; i < markers.length; i++) {
            // Markers are matched by position, so when two shops share coordinates the lower index
            // is the one opened. Analytics failures are swallowed so navigation still happens.
            if (markers[i] != null && marker.getPosition().equals(markers[i].getPosition())) {
                final ShopParser shop = shops.get(i);
                try {
                    AnalyticsTracker.getInstance(ShopsMapActivity.this).logShopView(shop, "MapView");
                } catch (Exception e) {
                }
                Intent i2 = new Intent(this, ShopActivity.class);
                i2.putExtra("shop", shop);
                startActivity(i2);
                break;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix is used; later fixes leave the camera as it is. The markers are
        // already on the map, so only the camera is fitted again.
        if (currentLocation == null) {
            currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
            fitCamera();
        }
    }

    @Override
    public void onProviderDisabled(String arg0) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
