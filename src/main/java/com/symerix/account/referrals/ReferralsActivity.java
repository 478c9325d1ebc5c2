/*
 * Shows the customer's referral screen. loadReferrals fetches one JSON payload in three parts: its
 * "other" object fills shared fields such as hasOrder, discountText and videoId; its "list" array
 * fills the grid through showReferrals; and its "status" object drives the preferral card through
 * showPreferral. User actions are confirmed through ConfirmDialog, which calls back
 * onConfirmResult with a numeric tag that picks one of the POST actions; those actions and
 * acceptPreferral reload through loadReferrals on success. The isActive flag, true between onStart
 * and onStop, gates every response listener, and all of them share the progressDialog field with
 * the Volley error listener.
 */
package com.symerix.account.referrals;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.g;
import com.symerix.BaseSymerixActivity;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.staticweb.StaticWebActivity;
import com.symerix.staticweb.StaticWebUrls;
import com.symerix.utils.confirm.ConfirmDialog;
import com.symerix.utils.confirm.ConfirmListener;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.utils.gridviews.GridViewWithHeaderAndFooter;
import com.symerix.volley.CircularNetworkImageView;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConfirmListener so the ConfirmDialog instances built here report back through
 * onConfirmResult; the two a(...) overloads below satisfy the other interface, and both YouTube
 * fragments pass this activity as their callback.
 */
public class ReferralsActivity extends BaseSymerixActivity implements com.google.android.youtube.player.f, ConfirmListener {

    /**
     * Static, so it is shared by every instance of this activity. It is true between onStart and
     * onStop, and each Volley listener checks it before touching views or dialogs.
     */
    public static boolean isActive = false;
    /**
     * Built in onCreate but registered only between onStart and onStop, so broadcast-driven
     * reloads happen only while the screen is started.
     */
    BroadcastReceiver referralReceiver;
    GridViewWithHeaderAndFooter referralsGrid;
    ProgressDialog progressDialog;
    ReferralsAdapter adapter;
    /**
     * Replaced by a new list on every showReferrals call; selectedIndex indexes into it when the
     * tag 0 confirmation returns.
     */
    ArrayList<ReferralCustomer> referrals;
    /**
     * Set by showPreferral from the status object. onConfirmResult tags 1 to 3 read its ids, and
     * the dialogs for those tags are only created after it has been assigned.
     */
    ReferralBinding referralInfo;
    /**
     * Null until a non-restored player arrives in the second a(...) callback; onBackPressed
     * branches on whether it is set.
     */
    com.google.android.youtube.player.d youTubePlayer;

    /// Variables auxiliares
    Menu optionsMenu3;
    /**
     * Grid position captured on item click and read back in onConfirmResult for tag 0.
     */
    int selectedIndex = 0;
    /**
     * Pending message set on a successful accept. While it is non-null, loadReferrals skips its
     * progress dialog, and the next load response shows it through showAlert and then clears it.
     */
    String alertMessage = null;
    /**
     * Remembers whether the how-it-works panel is open, so showReferrals can restore that
     * visibility after each reload.
     */
    boolean howWorksVisible = false;
    /**
     * Updated by the listener attached in the player callback; onBackPressed checks it before
     * anything else.
     */
    boolean isFullscreen = false;
    /**
     * Refreshed from "video_id" on each load response and handed to the player once it is
     * delivered.
     */
    String videoId = "";
    /**
     * Taken from "has_order". It is false until a load response arrives, so until then the invite
     * menu items show the no-order toast instead of sending a request.
     */
    boolean hasOrder = false;

    /// Variables cargadas desde el general (pedimos cargarlas siempre!)
    String shareMessage = "";
    String shareLink = "";
    /**
     * Substituted for the DDISCOUNT marker in the status 0 and status 3 preferral descriptions.
     */
    String discountText = "";

    /**
     * Sets up the toolbar with an up button, builds the broadcast receiver and starts a load. The
     * receiver is not registered here but in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referrals);

        // Llamamos al toolbar
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getString(R.string.referrals_title));

        // Referenciamos el grid
        referralsGrid = (GridViewWithHeaderAndFooter) findViewById(R.id.gv_referrals);

        // Creamos el BroadcastReceiver
        referralReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts carrying the push message (the "msg" extra GCMIntentService
                // sends while this screen is visible) trigger a reload.
                if (intent.hasExtra("msg")) {
                    loadReferrals();
                }
            }
        };

        // Cargamos los datos
        loadReferrals();
    }

    /**
     * Back is handled in steps. In fullscreen it calls a(false) on the player and stays on the
     * screen. With a player set and the how-it-works panel open, it closes the panel and stays.
     * With a player set and the panel closed, it finishes without calling super. With no player,
     * super.onBackPressed runs and the root-task and finish steps below follow as well.
     */
    @Override
    public void onBackPressed() {
        if (isFullscreen) {
            youTubePlayer.a(false);
            return;
        }
        if (youTubePlayer != null) {
            // Closes the panel the same way the close button wired in showPreferral does,
            // including the d()/c() calls on the player, then returns without finishing.
            if (findViewById(R.id.layout_referrals_how_works).getVisibility() == View.VISIBLE) {
                howWorksVisible = false;
                Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.cart_alpha_out);
                findViewById(R.id.layout_referrals_how_works).setAnimation(slideDown);
                findViewById(R.id.layout_referrals_how_works).setVisibility(View.GONE);
                if (youTubePlayer.d()) {
                    youTubePlayer.c();
                }
                return;
            }
        } else {
            super.onBackPressed();
        }
        // When this activity is the task root, finishing it would end the task, so MainActivity is
        // started with NEW_TASK and CLEAR_TOP first. The up button in onOptionsItemSelected uses
        // the same steps.
        if (isRootTask()) {
            Intent intent = new Intent().setClass(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    /**
     * Wrapper over isTaskRoot, shared by back and up navigation.
     */
    private boolean isRootTask() {
        return isTaskRoot();
    }

    @Override
    public void onStart() {
        super.onStart();
        isActive = true;
        // The action string must match the one the sender broadcasts with, or no reload is
        // triggered.
        LocalBroadcastManager.getInstance(this).registerReceiver(referralReceiver, new IntentFilter("com.symerix.broadcast.REFERRALS"));
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the registration in onStart, so a stop and restart does
        // not leave the receiver registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(referralReceiver);
        super.onStop();
        isActive = false;
    }

    /**
     * Tags match the dialogs built in this class: 0 comes from a grid item click, 1 from the
     * unbind button, 2 from refusing a received invitation and 3 from cancelling a sent one. A
     * negative answer (response false) does nothing for any tag.
     */
    @Override
    public void onConfirmResult(boolean response, int tag) {

        // Invitar
        if (tag == 0 && response) {
            // The customer at the clicked grid position is the one invited; this relies on
            // referrals still being the list the grid was built from.
            requestPreferral(referrals.get(selectedIndex).getCustomerId());
        }

        // Desenlazar
        if (tag == 1 && response) {
            unbindPreferral(referralInfo.getBindId());
        }

        // Cancelar recepción
        if (tag == 2 && response) {
            // true makes cancelPreferral send the id as referrer_id, false as referral_id; both
            // take the customer id of the current referralInfo.
            cancelPreferral(referralInfo.getCustomerId(), true);
        }

        // Cancelar envio
        if (tag == 3 && response) {
            cancelPreferral(referralInfo.getCustomerId(), false);
        }
    }

    @Override
    public void a(g provider, com.google.android.youtube.player.c result) {
        // Reports a failed player setup with a long toast; youTubePlayer is left as it was.
        Toast.makeText(getApplicationContext(), "onInitializationFailure()",
                Toast.LENGTH_LONG).show();
    }

    @Override
    public void a(g provider,
                  com.google.android.youtube.player.d player, boolean wasRestored) {
        // Only a fresh player is stored and configured. A restored one is ignored, so
        // youTubePlayer keeps its earlier value. Because both fragments use this callback, the
        // last fresh player delivered is the one kept.
        if (!wasRestored) {
            youTubePlayer = player;
            youTubePlayer.a(new com.google.android.youtube.player.d.c() {

                @Override
                public void a(boolean fullscreen) {
                    // Mirrors the listener's boolean into isFullscreen, which onBackPressed checks
                    // first.
                    isFullscreen = fullscreen;
                }
            });
            player.a(videoId);
        }
    }

    /**
     * ------------------------------------------------------------------------- *
     * Menus *
     * ------------------------------------------------------------------------- *
     */

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem's result is used without a null check, so the menu passed in must contain both
        // the cart and chat ids.
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        optionsMenu3 = menu;
        MenuInflater inflater = getMenuInflater();
        // The invite items come from invite_menu; super then decides the return value that
        // controls whether the menu is shown.
        inflater.inflate(R.menu.invite_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each invite item maps to a ref_type code that is sent to newreferral and later read by
        // shareByType: invite_other 1, invite_facebook 2, invite_whatsapp 3, invite_email 4.
        switch (item.getItemId()) {

            case android.R.id.home:
                if (isRootTask()) {
                    Intent intent = new Intent().setClass(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;

            case R.id.invite_menu:
                // The invite_menu item itself sends nothing; it only warns when there is no order.
                if (!hasOrder) {
                    Toast.makeText(this, getString(R.string.referral_error_you_dont_have_order), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.invite_facebook:
                if (hasOrder) {
                    sendInvite(2);
                } else {
                    Toast.makeText(this, getString(R.string.referral_error_you_dont_have_order), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.invite_whatsapp:
                if (hasOrder) {
                    sendInvite(3);
                } else {
                    Toast.makeText(this, getString(R.string.referral_error_you_dont_have_order), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.invite_email:
                if (hasOrder) {
                    sendInvite(4);
                } else {
                    Toast.makeText(this, getString(R.string.referral_error_you_dont_have_order), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.invite_other:
                if (hasOrder) {
                    sendInvite(1);
                } else {
                    Toast.makeText(this, getString(R.string.referral_error_you_dont_have_order), Toast.LENGTH_LONG).show();
                }
                break;

            // Unhandled items go to the base activity; handled ones fall through to return true.
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * ------------------------------------------------------------------------- *
     * Utilities *
     * ------------------------------------------------------------------------- *
     */

    void showProgress(String message) {
        // A new dialog replaces the field on each call. The response and error listeners dismiss
        // whichever dialog the field holds when they run.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        // Cancelling with back dismisses the dialog, but the request keeps running and its
        // listener still runs.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        progressDialog.show();
    }

    /**
     * Acts on main_data from a successful newreferral response, using the refType that was sent.
     * Type 1 copies the invite link to the clipboard, 2 passes the link and image to the a_2 share
     * classes, 3 starts ShareReferralTask, and 4 writes the HTML invite to a file and opens an
     * email chooser. Any other value does nothing.
     */
    private void shareByType(int refType, JSONObject mainData) {
        switch (refType) {
            case 1:
                String inviteLink = mainData.optString("app_invite_link");
                int sdk = android.os.Build.VERSION.SDK_INT;
                // Before API 11 only the older text clipboard exists. From API 11 on, the link is
                // wrapped in a plain-text ClipData.
                if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(inviteLink);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", inviteLink);
                    clipboard.setPrimaryClip(clip);
                }
                Toast.makeText(this, getString(R.string.referrals_invite_other_success), Toast.LENGTH_LONG).show();
                break;

            case 2:
                String inviteLinkFb = mainData.optString("app_invite_link");
                String inviteImgUrl = mainData.optString("invite_img_url");
                // The share call is made only when e() returns true; otherwise case 2 shows
                // nothing.
                if (com.facebook.share.widget.a_2.e()) {
                    com.facebook.share.widget.a_2.a(this,
                            new com.facebook.share.model.a_2()
                                    .a(inviteLinkFb)
                                    .b(inviteImgUrl)
                                    .a());
                }
                break;

            case 3:
                String inviteLinkWs = mainData.optString("app_invite_link");
                String inviteImgUrlWs = mainData.optString("invite_img_url");
                String inviteTextWs = mainData.optString("invite_text");

                // The invite text and link are joined with one space, for example "text link", and
                // the image url is passed as the single execute argument.
                ShareReferralTask shareReferralTask = new ShareReferralTask(this, inviteTextWs + " " + inviteLinkWs);
                shareReferralTask.execute(new String[]{inviteImgUrlWs});
                break;

            case 4:
                String inviteLinkMail = mainData.optString("app_invite_link");
                String htmlEmail = mainData.optString("app_invite_html");

                // The file goes in a temp folder under the external storage root. The EXTRA_STREAM
                // uri below rebuilds the same path from dirPath and the same file name, so the two
                // must stay in step.
                String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp";
                try {
                    File dir = new File(dirPath);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    String fileName = "invitacion.html";
                    File newTxtFile = new File(dirPath + "/" + fileName);

                    // Closing the writer flushes through to fOut, and the finally block still
                    // closes fOut if writing throws.
                    FileOutputStream fOut = new FileOutputStream(newTxtFile);
                    try {
                        OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF-8");
                        osw.write(htmlEmail);
                        osw.flush();
                        osw.close();
                    } finally {
                        fOut.close();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // EXTRA_STREAM attaches the HTML file, while EXTRA_TEXT carries the invite text
                // and a styled download link, turned into a Spanned by Html.fromHtml.
                android.content.Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + dirPath + "/" + "invitacion.html"));
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "StoreApp");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<p>" + mainData.optString("invite_text")
                        + "</p>\t\n" +
                        "\t<font color=\"#fa2398\" size=\"4\">&#9658;</font> <font color=\"#fa2398\" size=\"3\"><a href=\"" + inviteLinkMail + "\"><font color=\"#fa2398\" size=\"3\"><b><font color=\"#fa2398\" size=\"3\">Descargar App</font></b></font></a></font>\n" +
                        "\t<br>"));

                startActivity(android.content.Intent.createChooser(emailIntent, "Email:"));
                break;

            default:
                break;
        }
    }

    /**
     * ------------------------------------------------------------------------- *
     * Display *
     * ------------------------------------------------------------------------- *
     */

    /**
     * Mostramos los datos
     */
    private void showReferrals(JSONArray referralsJson) {
        if (referralsGrid.getHeaderViewCount() == 0) {
        }
        // A fresh list is built on each load, so the adapter created below never shares its
        // backing list with an earlier load.
        referrals = new ArrayList<ReferralCustomer>();

        View view;

        // A null or empty array switches to the empty-state layout and its own conditions view;
        // otherwise the grid and the full conditions view are shown. In both branches view ends up
        // as the visible conditions view whose footer is wired below.
        if (referralsJson == null || referralsJson.length() == 0) {
            showEmptyState();
            view = findViewById(R.id.referrals_empty_conditions);
            findViewById(R.id.referrals_conditions).setVisibility(View.GONE);
        } else {
            referralsGrid.setVisibility(View.VISIBLE);
            findViewById(R.id.layout_referrals_empty).setVisibility(View.GONE);

            /// Configuramos el youtube player
            try {
                // Any exception, including a missing fragment found as null, is swallowed, so the
                // list still renders without the player.
                YouTubePlayerFragment youTubeReferralsFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_referrals_view_how_works);
                youTubeReferralsFragment.a("YOUR_YOUTUBE_API_KEY", this);
            } catch (Exception e) {
                // Do nothing man
            }

            // Restores the panel state across reloads, since this method runs again on every load
            // response.
            if (howWorksVisible) {
                findViewById(R.id.layout_referrals_how_works).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.layout_referrals_how_works).setVisibility(View.GONE);
            }

            /// Generamos la lista de referrals
            for (int i = 0; i < referralsJson.length(); i++) {
                // Elements are parsed in order, so grid position i matches array index i; a
                // non-object element reaches fromJson as null through optJSONObject.
                ReferralCustomer referralCustomer = ReferralCustomer.fromJson(referralsJson.optJSONObject(i));
                referrals.add(referralCustomer);
            }

            view = findViewById(R.id.referrals_conditions);
            findViewById(R.id.referrals_empty_conditions).setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);

        /// Full condiciones
        TextView tvFooter = (TextView) view.findViewById(R.id.tv_footer_button_conditions_referrals);
        tvFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page StaticWebUrls returns for 13, under the terms title, inside
                // StaticWebActivity.
                openStaticPage(getString(R.string.referrals_terms_title), StaticWebUrls.getPageUrl(13));
            }
        });

        // The adapter is replaced on every load, so the grid shows the latest list and
        // showPreferral can read its count.
        adapter = new ReferralsAdapter(this, referrals);
        referralsGrid.setAdapter(adapter);

        // Clicking any item asks for confirmation with tag 0, and only a positive answer reaches
        // requestPreferral with that item's customer id.
        referralsGrid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> arg0, View arg1, int position, long arg3) {
                selectedIndex = position;

                // Pedimos confirmación antes de enviar la solicitud
                ConfirmDialog confirm = ConfirmDialog.newInstance(
                        ReferralsActivity.this,
                        0, "¿Deseas enviar la solicitud?",
                        "Se enviará la solicitud a tu referido.",
                        "SI", "NO");
                confirm.show(getFragmentManager(), "enviarSolicitud");
            }
        });
    }

    /**
     * Abre otro intent y carga una página dentro de la app
     */
    private void openStaticPage(String title, String url) {
        // Passes the url and title as extras under the keys "url" and "title", then applies the
        // forward slide transition.
        Intent goWeb = new Intent().setClass(this, StaticWebActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        goWeb.putExtras(bundle);
        startActivity(goWeb);
        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
    }

    /**
     * Empty State
     */
    private void showEmptyState() {
        // Make views visible
        findViewById(R.id.layout_referrals_empty).setVisibility(View.VISIBLE);
        // The grid is hidden so only the empty-state layout and its video show.
        referralsGrid.setVisibility(View.GONE);

        try {
            // Sets up the empty-state video fragment with this activity as callback; failures are
            // swallowed as in the list path.
            YouTubePlayerFragment youTubeReferrals = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_referrals_view);
            youTubeReferrals.a("YOUR_YOUTUBE_API_KEY", this);
        } catch (Exception e) {
            // Do nothing man
        }

        // Modify texts
        TextView tvAvoidDiscountText = ((TextView) findViewById(R.id.tv_referrals_discount_a));
        TextView tvMultiShareText = ((TextView) findViewById(R.id.tv_referrals_discount_b));
        TextView tvMultiBenefitText = ((TextView) findViewById(R.id.tv_referrals_discount_c));
        // The strings go through Html.fromHtml, so any tags in them render as styling rather than
        // as text.
        tvAvoidDiscountText.setText(Html.fromHtml(getString(R.string.referrals_text_discount_a)));
        tvMultiShareText.setText(Html.fromHtml(getString(R.string.referrals_text_discount_b)));
        tvMultiBenefitText.setText(Html.fromHtml(getString(R.string.referrals_text_discount_c)));
    }

    /**
     * Mostramos el preferral
     */
    private void showPreferral(JSONObject preferralObject, final int preferredStatus) {
        // referralInfo is rebuilt first because onConfirmResult and the accept listener read it
        // when a button is pressed.
        referralInfo = ReferralBinding.fromJson(preferralObject, preferredStatus);

        // With status 0 and an empty grid, the card is hidden and only the empty-state headings
        // change, chosen by hasOrder. adapter must already exist here; loadReferrals ensures this
        // by calling showReferrals before showPreferral.
        if (preferredStatus == 0 && adapter.getCount() == 0) {
            findViewById(R.id.card_preferral).setVisibility(View.GONE);
            if (hasOrder) {
                ((TextView) findViewById(R.id.tv_referrals_subtitle_empty)).setText(Html.fromHtml(getString(R.string.referrals_subtitle_empty_zero)));
                ((TextView) findViewById(R.id.tv_referrals_title_empty)).setText(Html.fromHtml(getString(R.string.referrals_title_empty_zero)));
            } else {
                ((TextView) findViewById(R.id.tv_referrals_subtitle_empty)).setText(Html.fromHtml(getString(R.string.referrals_subtitle_empty_no_order)));
                ((TextView) findViewById(R.id.tv_referrals_title_empty)).setText(Html.fromHtml(getString(R.string.referrals_title_empty_no_order)));
            }
        } else {

            // With an order, status 1 picks the "one" headings and any other status the "zero"
            // headings; without an order, the no-order headings are used whatever the status.
            if (hasOrder) {
                if (preferredStatus == 1) {
                    ((TextView) findViewById(R.id.tv_referrals_subtitle_empty)).setText(Html.fromHtml(getString(R.string.referrals_subtitle_empty_one)));
                    ((TextView) findViewById(R.id.tv_referrals_title_empty)).setText(Html.fromHtml(getString(R.string.referrals_title_empty_one)));
                } else {
                    ((TextView) findViewById(R.id.tv_referrals_subtitle_empty)).setText(Html.fromHtml(getString(R.string.referrals_subtitle_empty_zero)));
                    ((TextView) findViewById(R.id.tv_referrals_title_empty)).setText(Html.fromHtml(getString(R.string.referrals_title_empty_zero)));
                }
            } else {
                ((TextView) findViewById(R.id.tv_referrals_subtitle_empty)).setText(Html.fromHtml(getString(R.string.referrals_subtitle_empty_no_order)));
                ((TextView) findViewById(R.id.tv_referrals_title_empty)).setText(Html.fromHtml(getString(R.string.referrals_title_empty_no_order)));
            }

            findViewById(R.id.card_preferral).setVisibility(View.VISIBLE);

            TextView initalTV = (TextView) findViewById(R.id.tv_preferral_initial);
            CircularNetworkImageView preferralImage = (CircularNetworkImageView) findViewById(R.id.img_preferral);
            // matches compares the whole string, so a null value, an empty value or the literal
            // text "null" all count as having no picture.
            if (referralInfo.getProfileImage() == null || referralInfo.getProfileImage().matches("") || referralInfo.getProfileImage().matches("null")) {
                if (referralInfo.getName() != null) {
                    initalTV.setVisibility(View.VISIBLE);
                    preferralImage.setVisibility(View.GONE);
                    // The first letter of the name, upper-cased, stands in for the picture; this
                    // needs a non-empty name because substring(0, 1) is taken.
                    initalTV.setText(referralInfo.getName().substring(0, 1).toUpperCase());
                    // mutate gives this view its own drawable state, so changing the color does
                    // not alter other views that use the same background resource.
                    GradientDrawable bg = (GradientDrawable) initalTV.getBackground().mutate();
                    bg.setColor(ReferralsAdapter.colorFor(referralInfo.getCustomerId(), referralInfo.getName(), referralInfo.getLastName()));
                    bg.invalidateSelf();
                } else {
                    initalTV.setVisibility(View.GONE);
                    preferralImage.setImageUrl(null, VolleySingleton.getInstance(this).getImageLoader());
                    preferralImage.setImageResource(R.drawable.sin_preferido);
                    preferralImage.setVisibility(View.VISIBLE);
                }
            } else {
                initalTV.setVisibility(View.GONE);
                preferralImage.setVisibility(View.VISIBLE);
                preferralImage.setImageUrl(referralInfo.getProfileImage(), VolleySingleton.getInstance(this).getImageLoader());
            }

            /// Y ahora los botones de Como Funciona
            findViewById(R.id.tv_preferral_how_works_open).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    howWorksVisible = true;
                    Animation slideUp = AnimationUtils.loadAnimation(ReferralsActivity.this, R.anim.cart_alpha_in);
                    findViewById(R.id.layout_referrals_how_works).setAnimation(slideUp);
                    findViewById(R.id.layout_referrals_how_works).setVisibility(View.VISIBLE);
                }
            });

            // Closing clears the flag and fades the panel out; the player is touched only when it
            // is set and d() returns true.
            findViewById(R.id.tv_preferral_how_works_close).setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    howWorksVisible = false;
                    Animation slideDown = AnimationUtils.loadAnimation(ReferralsActivity.this, R.anim.cart_alpha_out);
                    findViewById(R.id.layout_referrals_how_works).setAnimation(slideDown);
                    findViewById(R.id.layout_referrals_how_works).setVisibility(View.GONE);

                    if (youTubePlayer != null && youTubePlayer.d()) {
                        youTubePlayer.c();
                    }
                }
            });

            String displayName;
            // Shows the first name and the last name's upper-cased initial. For example, name "A"
            // and last name "bc" give "A B.", and a missing name or last name gives "-".
            if (referralInfo != null && referralInfo.getName() != null && referralInfo.getLastName() != null) {
                displayName = referralInfo.getName() + " " + referralInfo.getLastName().substring(0, 1).toUpperCase() + ".";
            } else {
                displayName = "-";
            }

            switch (preferredStatus) {
                case 0: // Vacío = 0, mostramos texto de invitación

                    // The description below uses replace, so discountText is inserted as plain
                    // text. replaceAll, used for DNAME below, reads its replacement as a
                    // replacement string, where a "$" or "\" is read as a group reference, not as text.
                    findViewById(R.id.tv_preferral_description).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_preferral_how_works_open).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_preferral_binded).setVisibility(View.GONE);

                    ((TextView) findViewById(R.id.tv_preferral_description)).setText(Html.fromHtml(getString(R.string.preferrals_empty_description).replace("DDISCOUNT", discountText)));
                    // Status 0 shows only the description with the discount and the open link;
                    // both action buttons stay hidden.
                    findViewById(R.id.layout_preferral_buttons).setVisibility(View.GONE);
                    break;

                case 1: // Lleno = 1, activar botón desenlazar

                    // Status 1 swaps the description for the bound layout with the full name, an
                    // optional date and the unbind button.
                    findViewById(R.id.tv_preferral_description).setVisibility(View.GONE);
                    findViewById(R.id.tv_preferral_how_works_open).setVisibility(View.GONE);
                    findViewById(R.id.layout_preferral_binded).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_preferral_buttons).setVisibility(View.GONE);

                    ((TextView) findViewById(R.id.tv_preferral_title)).setText(getString(R.string.my_preferral));
                    ((TextView) findViewById(R.id.tv_preferral_title)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_medium.otf", this), Typeface.NORMAL);

                    ((TextView) findViewById(R.id.tv_preferral_name)).setText(referralInfo.getName() + " " + referralInfo.getLastName());
                    ((TextView) findViewById(R.id.tv_preferral_name)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);

                    if (referralInfo.getUnbindDate() != null) {
                        findViewById(R.id.tv_preferral_date).setVisibility(View.VISIBLE);
                        // The pattern gives day/month/four-digit year, formatted with the device's
                        // default locale.
                        SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy");
                        ((TextView) findViewById(R.id.tv_preferral_date)).setText(getString(R.string.my_preferral_date) + " " + dt.format(referralInfo.getUnbindDate()));
                        ((TextView) findViewById(R.id.tv_preferral_date)).setTypeface(TypefaceCache.getTypeface("helvetica_neue_roman.otf", this), Typeface.NORMAL);
                    } else {
                        findViewById(R.id.tv_preferral_date).setVisibility(View.GONE);
                    }

                    // Both branches attach the same tag 1 confirmation. isUnbindLock only changes
                    // the background drawable, so the dialog still opens when the button is
                    // locked.
                    if (referralInfo.isUnbindLock()) {
                        findViewById(R.id.layout_preferral_button_unbind).setBackgroundResource(R.drawable.desenlazar_preferido_off);
                        findViewById(R.id.layout_preferral_button_unbind).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ConfirmDialog confirm = ConfirmDialog.newInstance(
                                            ReferralsActivity.this,
                                            1, "¿Deseas renunciar al descuento de tu interesado?",
                                            "Nota: Puedes renunciar al descuento solo 1 vez por mes.",
                                            "SI", "NO");
                                    confirm.show(getFragmentManager(), "renunciarDescuento");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        findViewById(R.id.layout_preferral_button_unbind).setBackgroundResource(R.drawable.desenlazar_preferido_on);
                        findViewById(R.id.layout_preferral_button_unbind).setOnClickListener(new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    ConfirmDialog confirm = ConfirmDialog.newInstance(
                                            ReferralsActivity.this,
                                            1, "¿Deseas renunciar al descuento de tu interesado?",
                                            "Nota: Puedes renunciar al descuento solo 1 vez por mes.",
                                            "SI", "NO");
                                    confirm.show(getFragmentManager(), "renunciarDescuento");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    break;

                case 2: // Invitación Preferral Enviada: mostrar mensaje y clickear para cancelar invitación

                    // Status 2 shows the description with the invitee's name and a single cancel
                    // button that leads to tag 3; button b is hidden.
                    findViewById(R.id.tv_preferral_description).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_preferral_how_works_open).setVisibility(View.GONE);
                    findViewById(R.id.layout_preferral_binded).setVisibility(View.GONE);

                    String messageDescription2 = getString(R.string.preferrals_request_description).replaceAll("DNAME", displayName);
                    ((TextView) findViewById(R.id.tv_preferral_description)).setText(Html.fromHtml(messageDescription2));

                    findViewById(R.id.layout_preferral_buttons).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_preferral_button_a).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_preferral_button_a)).setText(getString(R.string.preferrals_button_cancel_request));
                    // A final copy lets the click listener build its message with the name
                    // computed for this call.
                    final String finalDisplayNameB = displayName;
                    findViewById(R.id.tv_preferral_button_a).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                ConfirmDialog confirm = ConfirmDialog.newInstance(
                                        ReferralsActivity.this,
                                        3, "¿Deseas cancelar la invitación?",
                                        "Se cancelará la invitación a '" + finalDisplayNameB + "' para que lo conozcas.",
                                        "SI", "NO");
                                confirm.show(getFragmentManager(), "cancelaInvitacion");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    findViewById(R.id.tv_preferral_button_b).setVisibility(View.GONE);
                    break;

                case 3: // Agrega la info que te llegó de alguien que te invitó

                    // Status 3 shows the inviter's description with discount and name, plus two
                    // buttons: a asks to refuse with tag 2, and b accepts.
                    findViewById(R.id.tv_preferral_description).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_preferral_how_works_open).setVisibility(View.GONE);
                    findViewById(R.id.layout_preferral_binded).setVisibility(View.GONE);

                    String messageDescription = getString(R.string.preferrals_accept_description)
                            .replace("DDISCOUNT", discountText)
                            .replaceAll("DNAME", displayName);
                    ((TextView) findViewById(R.id.tv_preferral_description)).setText(Html.fromHtml(messageDescription));
                    findViewById(R.id.layout_preferral_buttons).setVisibility(View.VISIBLE);
                    findViewById(R.id.tv_preferral_button_a).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_preferral_button_a)).setText(getString(R.string.preferrals_button_cancel));
                    findViewById(R.id.tv_preferral_button_a).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                ConfirmDialog confirm = ConfirmDialog.newInstance(
                                        ReferralsActivity.this,
                                        2, "¿Deseas cancelar la vinculación?",
                                        "Se le notificará a '" + displayName + "' que no aceptaste vincularte en su invitación.",
                                        "SI", "NO");
                                confirm.show(getFragmentManager(), "cancelarInvitacion");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    findViewById(R.id.tv_preferral_button_b).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tv_preferral_button_b)).setText(getString(R.string.preferrals_button_accept));
                    findViewById(R.id.tv_preferral_button_b).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Accepting skips the confirmation dialog and sends the id from
                            // referralInfo as it is when the button is pressed.
                            acceptPreferral(referralInfo.getCustomerId());
                        }
                    });
                    break;

                // Any other status leaves the card visible with whatever content the previous call
                // set.
                default:
                    break;
            }
        }
    }

    /**
     * ------------------------------------------------------------------------- *
     * Toast de aviso para bind exitoso *
     * ------------------------------------------------------------------------- *
     */

    /**
     * Toast alert for bind
     */
    final void showAlert() {
        // Slides the alert bar in from one of its own widths to the left over 500 ms, then after
        // 5000 ms slides it out to the left over 400 ms and hides it.
        TextView aviso = (TextView) findViewById(R.id.tv_referrals_alert);
        aviso.setText(alertMessage);
        aviso.setTypeface(TypefaceCache.getTypeface("opensans_regular.ttf", this),
                Typeface.NORMAL);
        LinearLayout linear = (LinearLayout) findViewById(R.id.layout_referrals_alert);
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        anim.setDuration(500);
        linear.setAnimation(anim);
        linear.setVisibility(View.VISIBLE);

        // Ocultamos el aviso pasados unos segundos
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation slide = new TranslateAnimation(0, -linear.getWidth(), 0, 0);
                slide.setDuration(400);
                linear.startAnimation(slide);
                linear.setVisibility(View.GONE);
            }
        }, 5000);
    }

    /**
     * ------------------------------------------------------------------------- *
     * Volley *
     * ------------------------------------------------------------------------- *
     */

    final void loadReferrals() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Responses that arrive after onStop are dropped entirely, including the progress
                // dismissal, so a dialog left showing stays until it is cancelled.
                if (isActive) {
                    try {
                        // A missing "other" object throws before any assignment, so all five
                        // fields keep their earlier values; the rest of the response is still
                        // handled.
                        JSONObject other = response.getJSONObject("other");
                        hasOrder = other.optBoolean("has_order");
                        shareMessage = other.optString("invite_message");
                        shareLink = other.optString("app_invite_link");
                        discountText = other.optString("discount");
                        videoId = other.optString("video_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Caso excepcional, pero esto debería ir siempre
                    try {
                        // The catch also covers a progressDialog that is still null because no
                        // dialog has been created yet.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Si hay un aviso pendiente lo mostramos
                    if (alertMessage != null) {
                        showAlert();
                        alertMessage = null;
                    }

                    // Mostramos el listado de referrals
                    showReferrals(response.optJSONArray("list"));

                    /// Si viene el objeto status
                    try {
                        // The status is parsed after the list, so showPreferral sees the adapter
                        // count of the grid just rebuilt. A missing status object skips the card
                        // update, and a missing preferred_status reads as 0 through optInt.
                        JSONObject preferral = response.getJSONObject("status");
                        int status = preferral.optInt("preferred_status");
                        showPreferral(preferral, status);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // No progress dialog is shown while an alert is pending, as happens on the reload that
        // follows a successful accept.
        if (alertMessage == null) {
            showProgress(getString(R.string.loading_referrals));
        }
        // No body is sent; on failure the shared error listener only dismisses the dialog.
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(this, 0, "https://api.store.example/v1/wscustomer/referrals", null, null, listener, volleyErrorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
    }

    /// Enviar invitación
    private void sendInvite(int refType) {
        // On success, hands main_data to shareByType with the same refType. On failure, shows the
        // server's error_title and error_text, falling back to the oops string and "Error"; if
        // only error_title exists, the title is used and the text stays "Error".
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isActive) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        // Nothing
                    }
                    if (response.optBoolean("return_res_code")) {
                        // Enviamos el tipo para compartirlo
                        shareByType(refType, response.optJSONObject("main_data"));
                    } else {
                        String errorTitle = getString(R.string.oops);
                        String errorText = "Error";
                        try {
                            errorTitle = response.getString("error_title");
                            errorText = response.getString("error_text");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralsActivity.this);
                        builder.setTitle(errorTitle);
                        builder.setMessage(errorText);
                        builder.setPositiveButton(R.string.error_acept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        };

        // The dialog is shown before the request is queued, so a fast response finds it in the
        // field to dismiss.
        showProgress(getString(R.string.referrals_inviting));
        JSONObject params = new JSONObject();
        try {
            // ref_type is the only parameter, with the code chosen in onOptionsItemSelected.
            params.put("ref_type", refType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(this, 1, "https://api.store.example/v1/wscustomer/newreferral", null, params, listener, volleyErrorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
    }

    /// Enviar solicitud de preferral
    private void requestPreferral(String referralId) {
        // On success, reloads everything so the grid and card show the new request. Failures
        // follow the same alert pattern as sendInvite.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isActive) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        // Nothing
                    }
                    if (response.optBoolean("return_res_code")) {
                        // Cargamos el nuevo preferral para que se actualice todo
                        loadReferrals();
                    } else {
                        String errorTitle = getString(R.string.oops);
                        String errorText = "Error";
                        try {
                            errorTitle = response.getString("error_title");
                            errorText = response.getString("error_text");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralsActivity.this);
                        builder.setTitle(errorTitle);
                        builder.setMessage(errorText);
                        builder.setPositiveButton(R.string.error_acept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        };

        showProgress(getString(R.string.loading_request_preferral));
        JSONObject params = new JSONObject();
        try {
            // The clicked grid customer's id is sent as referral_id.
            params.put("referral_id", referralId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(this, 1, "https://api.store.example/v1/wscustomer/newpreferral", null, params, listener, volleyErrorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
    }

    /// Aceptar preferral
    final void acceptPreferral(String referrerId) {
        // Sends the inviter's id as referrer_id. On success, it stores alert_message before
        // reloading.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isActive) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        // Nothing
                    }
                    if (response.optBoolean("return_res_code")) {
                        // Cargamos el nuevo preferral para que se actualice todo
                        alertMessage = response.optString("alert_message");
                        loadReferrals();
                    } else {
                        String errorTitle = getString(R.string.oops);
                        String errorText = "Error";
                        try {
                            errorTitle = response.getString("error_title");
                            errorText = response.getString("error_text");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralsActivity.this);
                        builder.setTitle(errorTitle);
                        builder.setMessage(errorText);
                        builder.setPositiveButton(R.string.error_acept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        };

        showProgress(getString(R.string.loading_accept_preferral));
        JSONObject params = new JSONObject();
        try {
            params.put("referrer_id", referrerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(this, 1, "https://api.store.example/v1/wscustomer/acceptpreferral", null, params, listener, volleyErrorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
    }

    /// Cancelar preferral
    private void cancelPreferral(String preferredId, final boolean isForReferrer) {
        // The same endpoint serves both directions; isForReferrer picks the parameter name built
        // below, and success triggers a reload.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isActive) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        // Nothing
                    }
                    if (response.optBoolean("return_res_code")) {
                        // Cargamos el nuevo preferral para que se actualice todo
                        loadReferrals();
                    } else {
                        String errorTitle = getString(R.string.oops);
                        String errorText = "Error";
                        try {
                            errorTitle = response.getString("error_title");
                            errorText = response.getString("error_text");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralsActivity.this);
                        builder.setTitle(errorTitle);
                        builder.setMessage(errorText);
                        builder.setPositiveButton(R.string.error_acept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        };

        showProgress(getString(R.string.loading_cancel_preferral));
        JSONObject params = new JSONObject();
        try {
            // Tag 2 (refusing a received invitation) sends referrer_id; tag 3 (cancelling a sent
            // one) sends referral_id.
            if (isForReferrer) {
                params.put("referrer_id", preferredId);
            } else {
                params.put("referral_id", preferredId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(this, 1, "https://api.store.example/v1/wscustomer/cancelpreferral", null, params, listener, volleyErrorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
    }

    /// Desenlazar preferral
    private void unbindPreferral(String preferralId) {
        // Ends the current binding using its bind id rather than a customer id, then reloads on
        // success.
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isActive) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        // Nothing
                    }
                    if (response.optBoolean("return_res_code")) {
                        // Cargamos el nuevo preferral para que se actualice todo
                        loadReferrals();
                    } else {
                        String errorTitle = getString(R.string.oops);
                        String errorText = "Error";
                        try {
                            errorTitle = response.getString("error_title");
                            errorText = response.getString("error_text");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(ReferralsActivity.this);
                        builder.setTitle(errorTitle);
                        builder.setMessage(errorText);
                        builder.setPositiveButton(R.string.error_acept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.create().show();
                    }
                }
            }
        };

        showProgress(getString(R.string.loading_unbind_preferral));
        JSONObject params = new JSONObject();
        try {
            // bind_id comes from referralInfo.getBindId() through onConfirmResult tag 1.
            params.put("bind_id", preferralId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HeaderJsonRequest jsonRequest = new HeaderJsonRequest(this, 1, "https://api.store.example/v1/wscustomer/unbindpreferral", null, params, listener, volleyErrorListener);
        VolleySingleton.getInstance(this).getRequestQueue().add(jsonRequest);
    }

    /**
     * ------------------------------------------------------------------------- *
     * Listeners volley *
     * ------------------------------------------------------------------------- *
     */

    private final Response.ErrorListener volleyErrorListener = new Response.ErrorListener() {

        // Only dismisses the progress dialog. It shows no message and does not check isActive, so
        // it runs even after the screen has stopped.
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                // Nothing
            }
        }
    };
}
