/*
 * Loads the news list with a GET through the shared Volley queue, shows the titles in a ListView
 * and opens a tapped article in StaticWebActivity. The progress bar is shown when the request
 * starts and hidden by whichever listener answers. The articles list is the state the two
 * listeners share: showArticles fills it, and the click handler reads it by list position.
 */
package com.symerix.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.staticweb.StaticWebActivity;
import com.symerix.staticweb.StaticWebUrls;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * News list. The extra "type" names the content; 1 (news, the only one) reads the news endpoint
 * of StaticWebUrls page 12. A tap opens the article in StaticWebActivity at that endpoint plus the
 * article id, as DeeplinkHandler does for routing type 4.
 */
public class ArticlesActivity extends BaseSymerixActivity {

    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Same order as the titles in the list, so a list position indexes into it.
     */
    private final List<Article> articles = new ArrayList<Article>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles);

        // toolbar is not declared here, so it is a field inherited from BaseSymerixActivity.
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle(getString(R.string.company_option_news));

        listView = (ListView) findViewById(R.id.lv_articles);
        progressBar = (ProgressBar) findViewById(R.id.pb_articles_loading);

        // Only type 1 (news) exists; a missing extra is read as news too.
        Bundle extras = getIntent().getExtras();
        int type = extras != null ? extras.getInt("type", 1) : 1;
        // Any other type makes no request, so the list stays empty.
        if (type == 1) {
            loadArticles(StaticWebUrls.getPageUrl(12));
        }
    }

    /**
     * Back and home both close with the reverse of the fade that openArticle uses going forward.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The cart and chat actions are hidden while this screen shows.
        menu.findItem(R.id.action_cart).setVisible(false);
        menu.findItem(R.id.action_chat).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
                break;
            default:
                break;
        }
        // Home still reaches the superclass after finish, and its return value is what the menu
        // gets.
        return super.onOptionsItemSelected(item);
    }

    private void loadArticles(String url) {
        progressBar.setVisibility(View.VISIBLE);
        HashMap<String, String> headers = new HashMap<String, String>();
        // method 0: GET
        HeaderJsonRequest request = new HeaderJsonRequest(this, 0, url, headers, null,
                articlesListener, errorListener);
        // The request runs asynchronously; Volley calls articlesListener or errorListener on the
        // main thread.
        VolleySingleton.getInstance(this).getRequestQueue().add(request);
    }

    /**
     * The reply is {"result": {"error": ...}, "response": [{"id": ..., "title": ...}, ...]}.
     */
    private final Response.Listener<JSONObject> articlesListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            progressBar.setVisibility(View.GONE);
            try {
                // A reply without "result" makes optJSONObject return null, and the
                // NullPointerException that follows is caught below as the unexpected-error toast.
                if (response.optJSONObject("result").optBoolean("error")) {
                    showToast(response.optJSONObject("result").optString("description"));
                } else {
                    // A missing or non-array "response" gives null, which showArticles shows as an
                    // empty list.
                    showArticles(response.optJSONArray("response"));
                }
            } catch (Exception e) {
                showToast(getString(R.string.comm_unexpected_error));
            }
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressBar.setVisibility(View.GONE);
            showToast(getString(R.string.comm_generic_error));
        }
    };

    private void showArticles(JSONArray array) {
        // Cleared first so a second load replaces the list instead of appending to it.
        articles.clear();
        List<String> titles = new ArrayList<String>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                // Entries that are not objects are skipped in both lists at once, so positions
                // stay aligned: for [{"id":"7","title":"A"}, 5, {"id":"9","title":"B"}] the list
                // shows two rows, and position 1 opens id 9.
                if (json != null) {
                    Article article = Article.fromJson(json);
                    articles.add(article);
                    titles.add(article.title);
                }
            }
        }
        if (articles.isEmpty()) {
            // Only ever made visible here; a later non-empty load does not hide it again.
            findViewById(R.id.tv_articles_empty).setVisibility(View.VISIBLE);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_simple_list_item, R.id.tv_row_simple_item, titles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes articles directly, which relies on titles having been built
                // in the same order.
                openArticle(articles.get(position));
            }
        });
    }

    /**
     * "url" and "title" are the extras StaticWebActivity reads.
     */
    final void openArticle(Article article) {
        Intent intent = new Intent().setClass(this, StaticWebActivity.class);
        Bundle bundle = new Bundle();
        // The id is appended straight onto the page URL with no separator, so id "7" gives that
        // URL followed by "7".
        bundle.putString("url", StaticWebUrls.getPageUrl(12) + article.id);
        bundle.putString("title", getString(R.string.new_title));
        intent.putExtras(bundle);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
    }

    final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * One entry of the news list.
     */
    static class Article {
        String id;
        String title;

        static Article fromJson(JSONObject json) {
            Article article = new Article();
            // optString gives "" for a missing key, so an entry without a title shows as an empty
            // row, and one without an id opens the bare list URL.
            article.id = json.optString("id");
            article.title = json.optString("title");
            return article;
        }
    }
}
