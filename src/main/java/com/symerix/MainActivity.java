/*
 * Hosts the home screen: a navigation drawer, a home fragment, a toolbar with search, cart and
 * chat actions, and an optional referral video dialog. Launched without a "main_data" extra, it
 * shows a blocking progress dialog and requests main-screen data for the session's section and
 * geozone. On success it replaces itself with a new instance carrying the parsed HomeData, and
 * that instance builds the drawer and fragment directly. The drawer items and account header are
 * rebuilt from AppPreferences on each resume. handleDrawerItem maps a tapped list position back to
 * the order in which buildDrawerItems adds entries.
 */
package com.symerix;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.symerix.account.AccountActivity;
import com.symerix.account.referrals.ReferralInfo;
import com.symerix.catalog.CatalogActivity;
import com.symerix.catalog.search.SearchActivity;
import com.symerix.chat.fbchat.ChatService;
import com.symerix.company.CompanyActivity;
import com.symerix.company.contact.ContactActivity;
import com.symerix.company.shops.ShopSearchActivity;
import com.symerix.geozones.GeozoneAddressDialog;
import com.symerix.geozones.GeozonesActivity;
import com.symerix.login.LoginActivity;
import com.symerix.more.ArticlesActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.sections.SectionsActivity;
import com.symerix.staticweb.StaticWebActivity;
import com.symerix.staticweb.StaticWebUrls;
import com.symerix.volley.CircularNetworkImageView;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Receives YouTube player callbacks for the referral dialog. Through perform and refresh, holders
 * of this activity as an ActionListener or RefreshListener can update the cart badge or rebuild
 * the drawer.
 */
public class MainActivity extends BaseSymerixActivity implements YouTubePlayer.OnInitializedListener, ActionListener, RefreshListener {

    /**
     * PARAMETROS INTERNOS
     *************************************************************/
    HomeFragment mainFragment;
    /**
     * Drawer views stay null until setupDrawer runs, and that happens only once main data is
     * present. The null checks in onPostCreate, onConfigurationChanged, onBackPressed and
     * onOptionsItemSelected cover the loading instance, which never builds a drawer.
     */
    DrawerLayout drawerLayout;
    ListView drawerList;
    ActionBarDrawerToggle drawerToggle;
    // Header del drawer
    View drawerHeader;
    /**
     * Points at the image view inside drawerHeader. It is null until setupDrawerHeader runs, which
     * is why onResume checks it before loading the picture.
     */
    CircularNetworkImageView profileImage;

    /**
     * PROFILE
     ****************************************************************/
    AppPreferences session;
    /**
     * Created only by loadMainScreen. Every listener checks it for null and isShowing before
     * dismissing, so they also work on an instance that never showed it.
     */
    ProgressDialog loadingDialog;
    // Adapter del drawer
    private DrawerAdapter drawerAdapter;
    /**
     * Rebuilt from scratch by buildDrawerItems. handleDrawerItem relies on the exact index of each
     * entry, so adding or reordering entries means updating its switch cases too.
     */
    private ArrayList<DrawerItem> drawerItems;

    /**
     * YOUTUBE
     ***************************************************************/
    private YouTubePlayer youTubePlayer;
    /**
     * Set only from the "main_data" extra and null on the instance that fetches the data. onResume
     * uses that null to skip drawer work, because drawerList exists only after showMainFragment.
     */
    private HomeData mainData;
    /**
     * Menu captured in onCreateOptionsMenu so perform can update the cart badge later. It is null
     * until the options menu has been created.
     */
    private Menu optionsMenu2;

    /**
     * REFERRALS PARAMS
     ***************************************************************/
    // Indica que youtube se encuentra en fullscreen
    boolean fullscreen;
    /**
     * Filled from the invite's video id in showReferralDialog and passed to the player in
     * onInitializationSuccess. It has to be kept in a field because the player only becomes
     * available asynchronously.
     */
    String referralCode;

    public MainActivity() {
        super();
        // Starts with no referral code and not in fullscreen, so back presses take the normal exit
        // path until a player reports otherwise.
        referralCode = "";
        fullscreen = false;
    }

    /**
     * PRINCIPAL ACTIVITY METHODS
     *******************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        session = new AppPreferences(this);
        // The title comes from the stored section name when there is one; without it the toolbar
        // keeps its default title.
        if (session.getSectionName() != null)
            toolbar.setTitle(session.getSectionName().toUpperCase(Locale.getDefault()));


        // The push stat of a launch from a notification is sent once, by BaseSymerixActivity's
        // onCreate. The relaunch intent carries only "main_data", so it sends none.
        Bundle extras = getIntent().getExtras();


        // With "main_data", a previous instance has already fetched the data, so the screen is
        // built at once. Without it, this instance only shows the loading dialog and requests the
        // data.
        if (extras != null && extras.containsKey("main_data")) {
            mainData = (HomeData) extras.getSerializable("main_data");
            showMainFragment();
            // The referrer flag is set right after the dialog is shown, so the invite dialog
            // appears at most once per stored preferences, even if later launches carry
            // "invite_data" again.
            if (extras.containsKey("invite_data") && !session.isReferrerLearned()) {
                showReferralDialog((ReferralInfo) extras.getSerializable("invite_data"));
                session.setReferrerLearned(true);
            }
        } else {
            loadMainScreen();
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the drawer icon in line with the drawer's restored open or closed state. It is
        // skipped while no drawer has been built.
        if (drawerToggle != null)
            drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle updates together with the configuration change; skipped while
        // the drawer is absent.
        if (drawerToggle != null)
            drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back presses are resolved in priority order. An open drawer closes first. Then, if
        // neither fullscreen video nor the referral dialog is showing, the activity exits.
        // Otherwise the fullscreen player or the referral dialog is handled.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }

        else if (!fullscreen && !isReferralDialogVisible()) {
            // While chat is active, leaving is confirmed through CloseAppDialog instead of
            // finishing directly. onDestroy stops ChatService once the activity goes away.
            if (session.isChatOn()) {
                FragmentManager fm = getSupportFragmentManager();
                CloseAppDialog editNameDialog = new CloseAppDialog();
                editNameDialog.show(fm, "fragment_close");
            } else {
                finish();
                // The reverse horizontal fade pairs with the forward fade used when other screens
                // are opened from here.
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
            }
        } else if (fullscreen) {
            // The fullscreen flag is kept current by the fullscreen listener registered in
            // onInitializationSuccess.
            youTubePlayer.a(false);
        } else {
            hideReferralDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (session.getSectionName() != null)
            toolbar.setTitle(session.getSectionName().toUpperCase(Locale.getDefault()));

        // Rebuilt on every resume so the geozone, section and account header reflect session
        // values changed in other screens. A new adapter is set because buildDrawerItems replaces
        // the list object instead of modifying it.
        if (mainData != null) {
            buildDrawerItems();
            setupDrawerHeader();
            drawerAdapter = new DrawerAdapter(this, 0, drawerItems);
            drawerList.setAdapter(drawerAdapter);
            invalidateOptionsMenu();
        }

        // Registrado para analytics del FB SDK
        com.facebook.a.a_2.a(this);

        // A logged-in user with a stored URL gets the picture through the image loader. A stored
        // value that is null or exactly the text "null" triggers a request to the customer image
        // service instead. For a logged-out user the stored URL is cleared and the view falls back
        // to its default image.
        if (profileImage != null) {
            if (session.isLogged()) {
                String imgUrl = session.getUserProfileImage();
                if (imgUrl != null && !imgUrl.matches("null"))
                    profileImage.setImageUrl(imgUrl, VolleySingleton.getInstance(this).getImageLoader());
                else
                    loadProfileImage();
            } else {
                session.setUserProfileImage(null);
                profileImage.setImageUrl(null, VolleySingleton.getInstance(this).getImageLoader());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        com.facebook.a.a_2.b(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the chat service when this screen is destroyed. Any exception from stopService is
        // only printed, so destruction still completes.
        Intent intent = new Intent(getApplicationContext(), ChatService.class);
        try {
            stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * DISPLAY FRAGMENT
     **************************************************************************/
    void showMainFragment() {
        // Drawer setup comes first because it looks up drawerLayout and drawerList, which
        // onResume, onBackPressed and handleDrawerItem use afterwards.
        setupDrawer();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Sera la seccion
        if (session.getSectionName() != null)
            getSupportActionBar().setTitle(session.getSectionName().toUpperCase(Locale.getDefault()));
        // The fragment gets the same HomeData. replace swaps out whatever fragment currently sits
        // in the content frame.
        mainFragment = HomeFragment.newInstance(mainData);

        // Insert the fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, mainFragment)
                .commit();
        // Triggers onPrepareOptionsMenu again so the toolbar actions appear for the built screen.
        invalidateOptionsMenu();
    }

    /*
     * METODOS DEL DRAWER
     **************************************************************************/
    void setupDrawer() {
        // Also reached through refresh, so every step must tolerate a second run. The header is
        // inflated and attached only once and the footer only when the list has none, while the
        // items, adapter and toggle are recreated each time.
        buildDrawerItems();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.main_left_drawer);

        // Construir header y footer
        setupDrawerHeader();
        // Header and footer are attached before setAdapter, an order that older ListView versions
        // require.
        if (drawerList.getFooterViewsCount() == 0)
            setupDrawerFooter();

        // Adaptador usado para llenar la lista
        drawerAdapter = new DrawerAdapter(this, 0, drawerItems);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new MainItemClickListener(this));

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            // Scrolls the list back to the top on every opening, so the account header is in view.
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Reordenando el scroll de la lista del drawer
                drawerList.smoothScrollToPosition(0);
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            // slideOffset runs from 0 when closed to 1 when fully open, so the account title fades
            // in as the drawer opens. At half open, for example, its alpha is 0.5.
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Modificar el drawer header del tutorial
                (drawerHeader.findViewById(R.id.layout_header_main_account_title)).setAlpha(slideOffset);
            }
        };

        // Establecer el toggle del drawer como el listener del drawerlayout
        drawerLayout.setDrawerListener(drawerToggle);

        // syncState is posted to the drawer's message queue, so it runs after this method and the
        // surrounding lifecycle call have returned.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }

    // Crear el header del navigation drawer
    void setupDrawerHeader() {
        // drawerHeader is kept in a field, so the view is inflated only once. Later calls just
        // refresh its image and texts, and createHeader gates the one-time click listener and
        // addHeaderView.
        boolean createHeader = false;

        if (drawerHeader == null) {
            drawerHeader = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.drawer_header_main, null, false);
            createHeader = true;
        }

        // Imagen de perfil
        profileImage = (CircularNetworkImageView) drawerHeader.findViewById(R.id.img_header_main_img_profile);
        // With default and error images set, a missing or failed URL shows the generic user icon.
        profileImage.setDefaultImageResId(R.drawable.menu_usuario);
        profileImage.setErrorImageResId(R.drawable.menu_usuario);

        // Update image
        if (session.getUserProfileImage() != null && !session.getUserProfileImage().matches("null"))
            profileImage.setImageUrl(session.getUserProfileImage(), VolleySingleton.getInstance(this).getImageLoader());

        // Logged in: the first line shows the account label and the second shows the user name
        // with the arrow. Logged out: the first line shows the bold login label with the arrow and
        // the second is hidden. Both branches set both drawables because the same header view is
        // reused after login state changes.
        if (session.isLogged()) {
            ((TextView) drawerHeader.findViewById(R.id.tv_header_main_account_a)).setText(getString(R.string.drawer_account));
            ((TextView) drawerHeader.findViewById(R.id.tv_header_main_account_b)).setText(session.getUserName());
            drawerHeader.findViewById(R.id.tv_header_main_account_b).setVisibility(TextView.VISIBLE);
            ((TextView) drawerHeader.findViewById(R.id.tv_header_main_account_b)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menu_flecha, 0);
            ((TextView) drawerHeader.findViewById(R.id.tv_header_main_account_a)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            ((TextView) drawerHeader.findViewById(R.id.tv_header_main_account_a)).setText(getString(R.string.drawer_login));
            ((TextView) drawerHeader.findViewById(R.id.tv_header_main_account_a)).setTypeface(null, Typeface.BOLD);
            drawerHeader.findViewById(R.id.tv_header_main_account_b).setVisibility(TextView.GONE);
            ((TextView) drawerHeader.findViewById(R.id.tv_header_main_account_b)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ((TextView) drawerHeader.findViewById(R.id.tv_header_main_account_a)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.menu_flecha, 0);
        }

        // Agregamos el listener al header para los clicks externos
        if (createHeader) {
            drawerHeader.findViewById(R.id.layout_header_main_account).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Login state is read at click time, so the single listener registered on the
                    // first pass stays correct after the user logs in or out.
                    if (!session.isLogged()) {
                        Intent intent = new Intent().setClass(MainActivity.this, LoginActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    } else {
                        Intent intent = new Intent().setClass(MainActivity.this, AccountActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    }
                    drawerLayout.closeDrawer(drawerList);
                }
            });

            // Agregando el item header al drawer
            drawerList.addHeaderView(drawerHeader, null, false);
        }
    }

    // Creando footer o parte final del navigation
    void setupDrawerFooter() {

        // Construimos la plantilla del footer
        View drawerFooter = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.drawer_footer_main, null, false);

        // Agreamos el footer
        drawerList.addFooterView(drawerFooter, null, false);

        // Obtenemos la version
        String version;
        // The footer shows the installed version name with a "v." prefix; versionName 2.3 gives
        // "v.2.3". If the package lookup fails, "-" is shown instead.
        try {
            version = "v." + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "-";
        }

        ((TextView) drawerFooter.findViewById(R.id.tv_app_version)).setText(version);

    }

    // Construyendo los items del drawer
    void buildDrawerItems() {
        // Entries are added in a fixed order that handleDrawerItem depends on. Index 0 is the
        // config header, 1 geozone, 2 section, 3 catalog header, 4 to 6 categories, manufacturers
        // and ingredients, 7 company header, 8 to 11 shops, contact, news and company, 12 social
        // header, and 13 to 18 the six social networks.
        drawerItems = new ArrayList<>();

        // SECCION DE GEOZONA
        drawerItems.add(DrawerItem.createHeader(R.drawable.menu_configuracion, getString(R.string.drawer_config_title)));
        // The geozone and section rows show the current session values, which is why the list is
        // rebuilt on every resume.
        drawerItems.add(DrawerItem.createItemWithExtra(getString(R.string.drawer_geozone),
                session.getGeozoneName(), session.getGeozoneImage()));
        drawerItems.add(DrawerItem.createItemWithSubtitle(getString(R.string.drawer_section),
                session.getSectionName()));

        // SECCION DE CATALOGO
        drawerItems.add(DrawerItem.createHeader(R.drawable.menu_catalogo, getString(R.string.drawer_catalog_title)));
        drawerItems.add(DrawerItem.createItem(getString(R.string.drawer_categories)));
        drawerItems.add(DrawerItem.createItem(getString(R.string.drawer_manufacturers)));
        drawerItems.add(DrawerItem.createItem(getString(R.string.drawer_ingredients)));

        // SECCION DE INFORMACION
        drawerItems.add(DrawerItem.createHeader(R.drawable.menu_empresa, getString(R.string.drawer_company_title)));
        drawerItems.add(DrawerItem.createItem(getString(R.string.drawer_shops)));
        drawerItems.add(DrawerItem.createItem(getString(R.string.company_option_contact)));
        drawerItems.add(DrawerItem.createItem(getString(R.string.company_option_news)));
        drawerItems.add(DrawerItem.createItem(getString(R.string.drawer_company)));

        // SECCION DE SOCIAL
        drawerItems.add(DrawerItem.createHeader(R.drawable.menu_social, getString(R.string.drawer_social_title)));
        drawerItems.add(DrawerItem.createItem(getString(R.string.drawer_facebook)));
        drawerItems.add(DrawerItem.createItem(getString(R.string.drawer_twitter)));
        drawerItems.add(DrawerItem.createItem(getString(R.string.drawer_google)));
        drawerItems.add(DrawerItem.createItem(getString(R.string.drawer_instagram)));
        drawerItems.add(DrawerItem.createItem(getString(R.string.drawer_pinterest)));
        drawerItems.add(DrawerItem.createItem(getString(R.string.drawer_linkedin)));
    }

    /**
     * INTERFACE ListenerActions (Devuelve el event click de mainactivity hacia el fragment)
     ***************************************************************************/
    @Override
    public void perform() {
        // Refreshes the cart badge on the menu captured in onCreateOptionsMenu.
        updateCartBadge(optionsMenu2, false);
    }

    @Override
    public void refresh() {
        // Rebuilds the whole drawer so the header and items pick up changed session data.
        setupDrawer();
    }

    /**
     * ListenerActions (ACCIONES DE CLIC)
     ***************************************************************************/
    void handleDrawerItem(int selectedItem) {
        Intent intent;
        GeozoneAddressDialog newFragment;
        Bundle bundle;
        FragmentManager fm;


        // desfase para posicionar el item en el arreglo relacionado con la posicion del item en el menu
        selectedItem--;

        // After the decrement, tapping the geozone row at list position 2 gives index 1. Only
        // entries whose type is 1 act. The createHeader entries sit at indexes 0, 3, 7 and 12,
        // which have no case.
        if (drawerItems.get(selectedItem).getType() == 1) {
            switch (selectedItem) {
                case 1:
                    // Logged-out users choose a geozone in GeozonesActivity, while logged-in users
                    // get GeozoneAddressDialog instead.
                    if (!session.isLogged()) {
                        startActivity(new Intent().setClass(this, GeozonesActivity.class));
                        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    } else {
                        fm = getSupportFragmentManager();
                        newFragment = new GeozoneAddressDialog();
                        newFragment.show(fm, "fragment_GeozoneDialog");
                    }
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 2:
                    // Launch sections activity
                    intent = new Intent().setClass(this, SectionsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    drawerLayout.closeDrawer(drawerList);
                    break;

                case 4:
                case 5:
                case 6:
                    // Launch catalog activity
                    intent = new Intent().setClass(this, CatalogActivity.class);
                    bundle = new Bundle();
                    // Passes 0, 1 or 2 for categories, manufacturers or ingredients; for example,
                    // index 5 becomes 1.
                    bundle.putInt("index", selectedItem - 4);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 8:
                    intent = new Intent().setClass(this, ShopSearchActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 9:
                    intent = new Intent().setClass(this, ContactActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 10:
                    // Launch articolos y news activity
                    intent = new Intent().setClass(this, ArticlesActivity.class);
                    // Bundle con el tipo de contenido que se mostrara en el activity
                    bundle = new Bundle();
                    bundle.putInt("type", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 11:
                    intent = new Intent().setClass(this, CompanyActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
                    drawerLayout.closeDrawer(drawerList);
                    break;
                // Cases 13 to 18 read profile fields from mainData, which is assigned before
                // showMainFragment builds the drawer. Facebook needs both the page id for the app
                // and the profile name for the browser.
                case 13:
                    //abrir pagina de facebook

                    openFacebook(mainData.getFacebookProfile(), mainData.getFacebookId());

                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 14:
                    //Abrir página empresa en twitter
                    openTwitter(mainData.getTwitterProfile());
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 15:
                    //abrir pagina de google plus
                    openGooglePlus(mainData.getGplusProfile());
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 16:
                    //abrir instagram
                    openInstagram(mainData.getInstagramProfile());
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 17:
                    //pinterest
                    openPinterest(mainData.getPinterestProfile());
                    drawerLayout.closeDrawer(drawerList);
                    break;
                case 18:
                    //likendin
                    openLinkedIn(mainData.getLinkedinProfile());
                    drawerLayout.closeDrawer(drawerList);
                    break;
            }
        }
    }

    /**
     * Tries the Twitter app's URI scheme first. Any exception from startActivity, such as no app
     * handling the scheme, falls back to opening the web profile in a browser.
     */
    void openTwitter(String twitter_profile) {
        try {
            // Check if the Twitter app is installed on the phone.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + twitter_profile));
            startActivity(intent);
        } catch (Exception e) {
            // Twitter is not installed. Could either launch the browser like the code below shows, or open a WebView.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/" + twitter_profile)));
        }
        drawerLayout.closeDrawer(drawerList);
    }

    void openFacebook(String facebookProfile, String facebookPageId) {
        try {
            // getPackageInfo throws NameNotFoundException when the Facebook app is missing, and
            // the catch turns that into the browser fallback. The app is opened by page id, the
            // browser by profile name.
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + facebookPageId)));
        } catch (Exception e) {
            // Facebook is not installed, open the page in the browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + facebookProfile)));
        }
        drawerLayout.closeDrawer(drawerList);
    }

    void openGooglePlus(String google_plus_profile) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_VIEW);
            // Targets the Google+ gateway activity by explicit class name. If that app is absent,
            // startActivity throws ActivityNotFoundException and the profile's posts page opens in
            // a browser instead.
            shareIntent.setClassName("com.google.android.apps.plus",
                    "com.google.android.apps.plus.phone.UrlGatewayActivity");
            shareIntent.putExtra("customAppUri", google_plus_profile);
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            // Google+ is not installed, open the page in the browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + google_plus_profile + "/posts")));
        }

        drawerLayout.closeDrawer(drawerList);
    }

    void openInstagram(String userName) {
        // An http URI is launched first, so any app or browser that handles it is used. The catch
        // runs only when none can, and retries with the plain profile path.
        Uri uri = Uri.parse("http://instagram.com/_u/" + userName);

        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(likeIng);
        } catch (ActivityNotFoundException e) {
            // Instagram is not installed. Could either launch the browser like the code below shows, or open a WebView.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + userName)));
        }
    }

    void openPinterest(String userName) {
        // The pinterest scheme needs an app that handles it. Without one,
        // ActivityNotFoundException leads to the http profile page.
        Uri pinturesIntentUri = Uri.parse("pinterest://www.pinterest.com/" + userName);

        Intent likeIng = new Intent(Intent.ACTION_VIEW, pinturesIntentUri);
        try {
            startActivity(likeIng);
        } catch (ActivityNotFoundException e) {
            // Pinterest is not installed, open the page in the browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.pinterest.com/" + userName)));
        }
    }

    void openLinkedIn(String linked_iin_profile) {
        // The linkedin scheme opens the company page in an app that handles it. Without one,
        // ActivityNotFoundException leads to the http company page.
        Uri pinturesIntentUri = Uri.parse("linkedin://company/" + linked_iin_profile);

        Intent likeIng = new Intent(Intent.ACTION_VIEW, pinturesIntentUri);
        try {
            startActivity(likeIng);
        } catch (ActivityNotFoundException e) {
            // LinkedIn is not installed, open the page in the browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.linkedin.com/company/" + linked_iin_profile)));
        }
    }


    /**
     * MENU OPTIONS
     **********************************************************************************************/

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Si el drawer es null, no entrara aqui
        if (drawerLayout != null) {
            drawerLayout.isDrawerOpen(drawerList);
        }

        // Activar los items de la toolbar
        menu.findItem(R.id.action_search).setVisible(true);
        // Search, cart and chat are forced visible on every preparation, which
        // invalidateOptionsMenu triggers after the drawer or fragment is rebuilt.
        menu.findItem(R.id.action_cart).setVisible(true);
        menu.findItem(R.id.action_chat).setVisible(true);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Infla las opciones del menu, si existen items lo coloca en el app bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_close_menu, menu);
        // Kept for perform, which updates the cart badge outside the menu callbacks.
        optionsMenu2 = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Esta funcion hara el ciclo de en el toggle, si devuelve true entonces
        // el item ha sido tratado
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            // The drawer toggle gets the first chance at each item, so when it exists it takes the
            // home taps that open and close the drawer.
            return true;
        }

        // Handler de los items de la toolbar
        switch (item.getItemId()) {
            /* PARA MOSTRAR CUANDO SE TIENE EL TOOLBAR Y LA OPCION PRINCIPAL DE REGRESAR AL ACTIVITY PADRE
             * La respuesta al item seleccionado es el "up button" en el action bar
              */
            case android.R.id.home:
                // The up action mirrors back's exit path: it confirms through CloseAppDialog while
                // chat is on and otherwise finishes with the reverse transition.
                if (session.isChatOn()) {
                    FragmentManager fm = getSupportFragmentManager();
                    CloseAppDialog editNameDialog = new CloseAppDialog();
                    editNameDialog.show(fm, "fragment_close");
                } else {
                    finish();
                    overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                }
                break;
            case R.id.action_search:
                Intent intent = new Intent().setClass(this, SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);

        }
        // Returns true for every item, including ones not handled here.
        return true;
    }

    /**
     * METODOS RELACIONADOS AL REFERRAL
     ********************************************************************************************************************/
    private void showReferralDialog(ReferralInfo inviteData) {
        // Referral data
        referralCode = inviteData.getVideoId();

        // Dialog elements initialization
        RelativeLayout dialogInviteInfo = (RelativeLayout) findViewById(R.id.main_referrals_dialog_info);

        // Setting up Youtube
        try {
            // Failures while finding or initializing the player fragment are swallowed, so the
            // texts and buttons below are still set up. This activity is the initialization
            // listener, and only onInitializationSuccess makes the dialog layout visible. Below,
            // DNAME in the referral text is replaced by the referrer's name before HTML rendering,
            // and the first-order rebate gets a leading minus, so "10" becomes "-10".
            YouTubePlayerFragment youTubeView =
                    (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_referrals_dialog_view);
            youTubeView.initialize("YOUR_YOUTUBE_API_KEY", this);
        } catch (Exception e) {
        }

        // Setting texts
        ((TextView) dialogInviteInfo.findViewById(R.id.tv_dialog_referrals_subtitle))
                .setText(Html.fromHtml(getString(R.string.referral_dialog_text).replaceAll("DNAME", inviteData.getRefererName())));
        ((TextView) dialogInviteInfo.findViewById(R.id.tv_dialog_referrals_first_order_referer_rebate)).setText("-" + inviteData.getFirstOrderRebate());
        ((TextView) dialogInviteInfo.findViewById(R.id.tv_referrals_dialog_text_discount_first_order)).setText(Html.fromHtml(getString(R.string.referral_dialog_discount_text)));

        // Condiciones
        View layoutConditions = dialogInviteInfo.findViewById(R.id.referrals_dialog_empty_conditions);
        // The conditions link opens StaticWebActivity with the referrals title and a page URL
        // taken from StaticWebUrls.
        layoutConditions.findViewById(R.id.tv_footer_button_conditions_referrals).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bundle con la url y el titulo de la pantalla
                String url = StaticWebUrls.getPageUrl(13);
                openStaticWeb(getString(R.string.referrals_title), url);
            }
        });

        // Cerrar dialog
        dialogInviteInfo.findViewById(R.id.img_main_referrals_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing goes through the same path as a back press while the dialog is visible.
                hideReferralDialog();
            }
        });
    }

    final void hideReferralDialog() {
        // The player field is set only after initialization succeeds, so this check covers the
        // dialog being hidden before that.
        if (youTubePlayer != null)
            youTubePlayer.a();
        // Hides the same view whose visibility isReferralDialogVisible reads and
        // onInitializationSuccess sets.
        findViewById(R.id.layout_main_referrals_dialog_info).setVisibility(View.GONE);
    }

    private boolean isReferralDialogVisible() {
        // onBackPressed uses this to decide whether to hide the dialog instead of exiting.
        return findViewById(R.id.layout_main_referrals_dialog_info).getVisibility() == View.VISIBLE;
    }

    @Override
    public void onInitializationSuccess(final YouTubePlayer.Provider provider,
                        final YouTubePlayer player, final boolean wasRestored) {
        // On a fresh initialization the player is stored and its fullscreen changes are mirrored
        // into the fullscreen field for onBackPressed. The dialog is then made visible and the
        // referral code passed to the player. A restored player only gets b() called.
        if (!wasRestored) {
            youTubePlayer = player;
            youTubePlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                @Override
                public void onFullscreen(boolean _fullscreen) {
                    // Indica si el video se encuentra en fullscreen o no
                    fullscreen = _fullscreen;
                }
            });
            findViewById(R.id.layout_main_referrals_dialog_info).setVisibility(View.VISIBLE);
            player.b(referralCode);
        } else {
            player.b();
        }
    }

    /**
     * Failure only shows a toast. The dialog layout stays hidden because only the success callback
     * makes it visible.
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                        YouTubeInitializationResult errorReason) {
        // En caso de que se presente algun error con la inicializacion de youtube
        Toast.makeText(getApplicationContext(), "onInitializationFailure()", Toast.LENGTH_LONG).show();
    }

    private void openStaticWeb(String titleScreen, String url) {
        Intent intent = new Intent().setClass(MainActivity.this, StaticWebActivity.class);

        Bundle bundle = new Bundle();
        // Passes the page as the "url" and "title" extras.
        bundle.putString("url", url);
        bundle.putString("title", titleScreen);
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
    }

    /**
     * SERVICIO
     *********************************************************************************************/
    private void loadMainScreen() {
        // Configurar loading dialog
        loadingDialog = new ProgressDialog(MainActivity.this);
        // The loading dialog cannot be cancelled, so the screen stays blocked until
        // mainScreenListener or errorListener dismisses it.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        // The query carries the session's section id as s and geozone id as g. For example,
        // section 4 and geozone 12 give "mainscreen?s=4&g=12".
        String serviceUrl = "https://api.store.example/v1/wsmainscreen/mainscreen?s=" + session.getSectionId();
        String serviceGeozoneAppend = "&g=" + session.getGeozoneId();
        serviceUrl += serviceGeozoneAppend;

        // No extra parameters are sent; the map stays empty.
        HashMap<String, String> params = new HashMap<>();

        HeaderJsonRequest request = new HeaderJsonRequest(this, JsonObjectRequest.Method.GET, serviceUrl,
                params, null, mainScreenListener, errorListener);

        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    private final Response.Listener<JSONObject> mainScreenListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject data) {
            // Verificamos el loading dialog
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
            // If the "result" object is missing, optJSONObject returns null and the next call
            // throws. The catch reports that with the same generic error toast.
            try {
                // Obtenemos el result del servicio
                JSONObject result = data.optJSONObject("result");
                if (result.optBoolean("error")) {
                    // En caso de error muestra la toast con el mensaje
                    showToast(getString(R.string.comm_generic_error));
                } else {
                    // Construyendo la informacion de la app
                    HomeData mainData = HomeData.fromJson(data.optJSONObject("response"));

                    // Construyendo el nuevo main activity
                    Intent intent = new Intent().setClass(MainActivity.this, MainActivity.class);

                    // The fetched data is not shown by this instance. Instead it finishes, and a
                    // new MainActivity starts with the HomeData as a Serializable "main_data"
                    // extra, which takes the direct-display branch of onCreate.
                    intent.putExtra("main_data", mainData);
                    // Cerrar la aplicacion
                    finish();
                    // Abrir la aplicacion
                    startActivity(intent);
                }
            } catch (Exception e) {
                // En caso de que ocurra alguna excepcion inesperada
                showToast(getString(R.string.comm_generic_error));
            }
        }
    };

    /**
     * METODOS RELACIONADOS A CUSTOMER IMAGE
     ***********************************************************************************************************************/
    void loadProfileImage() {
        // Requests the logged-in user's picture from the customer image service. onResume calls
        // this when no usable URL is stored.
        String serviceUrl = "https://api.store.example/v1/wscustomer/customerimage";
        HeaderJsonRequest request = new HeaderJsonRequest(this, JsonObjectRequest.Method.GET, serviceUrl,
                null, null, customerImageListener, errorListener);

        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(MainActivity.this).getRequestQueue().add(request);
    }

    private final Response.Listener<JSONObject> customerImageListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject data) {
            try {
                // Obtenemos el result del servicio
                JSONObject result = data.optJSONObject("result");
                // Server-side errors show the server's own description text.
                if (result.optBoolean("error")) {
                    // En caso de error muestra la toast con el mensaje
                    showToast(data.optJSONObject("result").optString("description"));
                } else {

                    JSONObject response = data.optJSONObject("response");
                    // getString throws if "profile_img" is absent, which lands in the catch with
                    // the unexpected-error toast.
                    String image_url = response.getString("profile_img");
                    // The URL is cached even when it is the text "null". In that case nothing is
                    // displayed, and the next onResume requests the image again.
                    session.setUserProfileImage(image_url);

                    if (image_url != null && !image_url.matches("null"))
                        profileImage.setImageUrl(image_url, VolleySingleton.getInstance(MainActivity.this).getImageLoader());

                }
            } catch (Exception e) {
                // This request opens no loading dialog itself, so the dismiss only matters if one
                // from loadMainScreen is still showing.
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                // En caso de que ocurra alguna excepcion inesperada
                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    // Actualiza el status de sessión del usuario
    private final Response.Listener<JSONObject> restartListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject data) {
            // Verificamos el loading dialog
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();
            try {
                // Obtenemos el result del servicio
                JSONObject result = data.optJSONObject("result");
                // Every outcome (server error, success or exception) clears the stored session and
                // restarts this activity. Only the toasts differ.
                if (result.optBoolean("error")) {
                    // En caso de error muestra la toast con el mensaje
                    showToast(data.optJSONObject("result").optString("description"));
                    // Cerrar sesion
                    MainActivity.this.session.clear();
                    // Cerrando y abriendo Main activity
                    Intent intent = MainActivity.this.getIntent();
                    MainActivity.this.finish();
                    // Reusing getIntent keeps the original extras, so the restarted instance
                    // receives the same "main_data" if this one had it.
                    MainActivity.this.startActivity(intent);
                } else {
                    // Si no existe error
                    // Cerrar sesion
                    MainActivity.this.session.clear();
                    // Cerrando y abriendo Main activity
                    Intent intent = MainActivity.this.getIntent();
                    MainActivity.this.finish();
                    MainActivity.this.startActivity(intent);
                }
            } catch (Exception e) {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                // En caso de que ocurra alguna excepcion inesperada
                showToast(getString(R.string.comm_unexpected_error));

                // Cerrar sesion
                MainActivity.this.session.clear();
                // Cerrando y abriendo Main activity
                Intent intent = MainActivity.this.getIntent();
                MainActivity.this.finish();
                MainActivity.this.startActivity(intent);
            }
        }
    };

    /**
     * LISTENER DE FALLOS
     *******************************************************************************************************/
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Shared by both requests: a network or HTTP failure dismisses the loading dialog if
            // it is showing and reports a generic error. For the main-screen request, the screen
            // is then left without a drawer or home fragment.
            if (loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.dismiss();

            // Toast con el error ocurrido
            showToast(getString(R.string.comm_generic_error));
        }
    };

    /*******************************************************************************************************************************************/
    final void showToast(String message) {
        // Long-duration toast that uses the activity as its context.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
