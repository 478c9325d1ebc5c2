/*
 * Lets the user choose a store section and then opens the main screen for it. On view creation it
 * fetches the section list, or reuses the list from an earlier view of the same fragment instance,
 * and fills a ListView through SectionAdapter. Tapping a row saves the section id and name in
 * AppPreferences, clears the first-use flag, and requests the main screen for that section and the
 * saved geozone. A good reply starts MainActivity in a fresh task with the parsed HomeData and
 * finishes the host activity. Any failure shows a dialog whose button also finishes that activity.
 */
package com.symerix.sections;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.HomeData;
import com.symerix.MainActivity;
import com.symerix.R;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SectionsFragment extends Fragment {

    private Context context;
    ProgressBar progressBar;
    private ListView listView;
    TextView emptyView;
    /**
     * Null until the first sections reply is parsed. It is kept across view recreation, so
     * onCreateView can skip the network call.
     */
    ArrayList<Section> sections;

    /**
     * Created for each view; it holds the chosen section and the geozone used in the main screen
     * query.
     */
    AppPreferences userSession;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_sections, container, false);

        context = getActivity();

        userSession = new AppPreferences(context);

        progressBar = (ProgressBar) fragmentView.findViewById(R.id.pb_sections_loading);
        // The progress bar starts visible, and whichever listener handles the reply hides it.
        progressBar.setVisibility(View.VISIBLE);

        emptyView = (TextView) fragmentView.findViewById(R.id.tv_sections_empty);
        emptyView.setVisibility(View.GONE);

        listView = (ListView) fragmentView.findViewById(R.id.lv_sections);
        listView.setFastScrollEnabled(true);

        if (sections == null)
            loadSections();
        else
            showSections();

        return fragmentView;
    }

    /**
     * The listener fields read progressBar and emptyView when they run, so a reply updates the
     * views from the latest onCreateView.
     */
    private final Response.Listener<JSONObject> sectionsResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            progressBar.setVisibility(View.GONE);
            try {
                // An error reply shows the server's description in emptyView. A missing result
                // object or response array throws and falls to the catch, which shows emptyView
                // with its existing text.
                if (response.optJSONObject("result").optBoolean("error")) {
                    emptyView.setText(response.optJSONObject("result").optString("description"));
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    parseSections(response.optJSONArray("response"));
                }
            } catch (Exception ex) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    };
    private final Response.ErrorListener sectionsErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Replaces the list rather than appending to it. An element that is not a JSON object throws
     * in getJSONObject and is skipped, so three items with one bad entry show two rows.
     */
    final void parseSections(JSONArray response) {
        sections = new ArrayList<>();
        Section aux;
        for (int i = 0, l = response.length(); i < l; i++) {
            try {
                aux = Section.fromJson(response.getJSONObject(i));
                sections.add(aux);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        showSections();
    }

    /**
     * Does nothing while context is null. The click handler reads sections by row position, which
     * matches the rows because the adapter wraps this same list.
     */
    private void showSections() {
        if (context != null) {
            SectionAdapter adapter = new SectionAdapter(context, 0, sections);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Analytics failures are swallowed, so logging cannot block navigation.
                    try {
                        AnalyticsTracker.getInstance(getActivity()).logSectionNavigation(sections.get(position));
                    } catch (Exception ex) {
                        //Do nothing
                    }

                    // The choice is saved before the request, so loadMainScreen reads the new
                    // section id from preferences.
                    userSession.setSectionId(sections.get(position).getId());
                    userSession.setSectionName(sections.get(position).getName());
                    userSession.setFirstUse(false);
                    loadMainScreen();
                }
            });
            progressBar.setVisibility(View.GONE);
        }
    }

    private void loadSections() {
        String URL = "https://api.store.example/v1/wscatalog/sections";
        HashMap<String, String> params = new HashMap<>();

        HeaderJsonRequest getSupermarketSections = new HeaderJsonRequest(getActivity(), 0,
                URL, params, null, sectionsResponseListener,
                sectionsErrorListener);

        VolleySingleton.getInstance(getActivity()).getRequestQueue().add(getSupermarketSections);
    }

    final void loadMainScreen() {
        progressBar.setVisibility(View.VISIBLE);
        String URL = "https://api.store.example/v1/wsmainscreen/mainscreen";
        // For section id 12 and geozone 3, the query becomes ?s=12&g=3.
        URL += "?s=" + userSession.getSectionId();
        URL += "&g=" + userSession.getGeozoneId();

        HashMap<String, String> params = new HashMap<>();

        HeaderJsonRequest getMainScreen = new HeaderJsonRequest(context, 0,
                URL, params, null, mainScreenResponseListener,
                mainScreenErrorListener);

        VolleySingleton.getInstance(context).getRequestQueue().add(getMainScreen);
    }

    private final Response.Listener<JSONObject> mainScreenResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            try {
                if (response.optJSONObject("result").optBoolean("error")) {
                    buildErrorDialog().show();
                } else {
                    HomeData data = HomeData.fromJson(response.optJSONObject("response"));

                    Intent i = new Intent().setClass(getActivity(), MainActivity.class);
                    // NEW_TASK together with CLEAR_TASK removes the existing activities, so
                    // pressing back in MainActivity does not return to the picker.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    i.putExtra("main_data", data);
                    startActivity(i);
                    getActivity().finish();
                }
            } catch (Exception ex) {
                buildErrorDialog().show();
            }
        }
    };
    private final Response.ErrorListener mainScreenErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            buildErrorDialog().show();
        }
    };

    /**
     * Hides the progress bar when the dialog is built, not when it is shown. The OK button cancels
     * the dialog and finishes the host activity, so every main screen failure leaves this screen.
     */
    AlertDialog buildErrorDialog() {
        progressBar.setVisibility(View.GONE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.splash_initial_error_title))
                .setMessage(getString(R.string.splash_initial_error_title))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        getActivity().finish();
                    }
                })
                .create();
    }
}
