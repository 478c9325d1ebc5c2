package com.symerix.geozones;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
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

/**
 * Lists geozones, posts the chosen one to the server, saves it to preferences and then tells the
 * host activity.
 */
public class GeozonesFragment extends Fragment {

	// instance variables
	ArrayList<Geozone> geoZones;

	/**
	 * Position of the last clicked row, read when the change response arrives. geoZones indices
	 * must match adapter positions.
	 */
	int selectedIndex;

	AppPreferences session;

	Context context;

	ProgressBar progressBar;

	TextView emptyView;

	// external components
	OnGeozoneSelectedListener listener;
	/**
	 * Listener for the geozone list response.
	 */
	private final Response.Listener<JSONObject> geoZonesListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// remove progress
			progressBar.setVisibility(View.GONE);
			try {
				// A missing "result" object throws here, and the catch shows the empty view with
				// its layout text.
				boolean error = response.optJSONObject("result").optBoolean("error"); // true if error.
				if (error) {
					// show the empty view
					String message = response.optJSONObject("result").optString("description"); // error message
					// The server's description replaces the empty view text.
					emptyView.setText(message);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					// no need to show the empty view
					emptyView.setVisibility(View.GONE);
					// show the response
					bindGeoZones(response.optJSONArray("response"));
				}
			} catch (Exception ex) {
				// show the empty view
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	};
	/**
	 * Error listener for the geoZones retrieve operation.
	 */
	private final Response.ErrorListener geoZonesErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// remove progress
			progressBar.setVisibility(View.GONE);
			// show the empty view
			emptyView.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Listener for the geozone change response.
	 */
	private final Response.Listener<JSONObject> selectGeozoneListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			// remove progress bar
			progressBar.setVisibility(View.GONE);
			try {
				// A missing "result" object throws here and ends in the generic error toast.
				boolean error = response.optJSONObject("result").optBoolean("error"); // true if there was an error.
				if (error) {
					String message = response.optJSONObject("result").optString("description"); // error message
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				} else {
					// save new geozone to the session
					session.setGeozoneId(geoZones.get(selectedIndex).getGeoZoneId());
					// The session has to be written before the listener runs, because the activity
					// reads the geozone id from preferences.
					session.setGeozoneName(geoZones.get(selectedIndex).getName());
					session.setGeozoneImage(geoZones.get(selectedIndex).getFlagSmall());
					session.setCountryId(geoZones.get(selectedIndex).getCountryId());
					session.setCountryName(geoZones.get(selectedIndex).getCountryName());
					// call listener to proceed with the session
					listener.onGeozoneSelected();
				}
			} catch (Exception ex) {
				Toast.makeText(context, getString(R.string.comm_unexpected_error), Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Error listener for the geoZones select operation.
	 */
	private final Response.ErrorListener selectGeozoneErrorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			// remove progress bar
			progressBar.setVisibility(View.GONE);
			// show a toast
			Toast.makeText(context, getString(R.string.comm_unexpected_error), Toast.LENGTH_SHORT).show();
		}
	};
	private ListView listView;

	/**
	 * Required empty constructor.
	 */
	public GeozonesFragment() {
		// nothing here sir.
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// try to get listener
		try {
			// Fails early if the host activity does not implement OnGeozoneSelectedListener.
			listener = (OnGeozoneSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnGeozoneSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// get fragment view
		View view = inflater.inflate(R.layout.fragment_geozones, container, false);

		// get context
		context = getActivity();

		// create session
		session = new AppPreferences(context);

		// process the progress bar.
        progressBar = (ProgressBar) view.findViewById(R.id.pb_geozones_loading);
		progressBar.setVisibility(View.VISIBLE);

		// get the emptyView, and hide it at first.
		emptyView = (TextView) view.findViewById(R.id.tv_geozones_empty);
		emptyView.setVisibility(View.GONE);

		// process the list view.
        listView
				= (ListView) view.findViewById(R.id.lv_geozones);
        listView.setFastScrollEnabled(true);

		// check if it's necessary to parse the geozones, or to simply show the list view.
		if(geoZones == null) {

			// Fetch only while no list exists; a retained list is shown again when the view is
			// recreated.
			fetchGeoZones();

		} else {
			// show list
			populateList();
		}

		return view;
	}

	/**
	 * Parses the geoZones, saves to an object, and populates the list view.
	 */
	private void bindGeoZones(JSONArray data) {
		// Each response replaces the list rather than adding to it.
		geoZones = new ArrayList<Geozone>();
		// parse information
		int totalCountries = data.length();
		for(int i = 0; i < totalCountries; i++) {
			try {
				// A country entry that is not an object is skipped; the other countries still
				// appear.
				ArrayList<Geozone> countryGeozones = Geozone.parseGeoZones(data.getJSONObject(i));
				geoZones.addAll(countryGeozones);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// populate list
		populateList();
	}

	/**
	 * Populates the list with the information previously retrieved from the webservice.
	 */
	private void populateList() {
		// check that we still have a context assigned to the fragment.
		if(context != null) {
			GeozoneAdapter adapter = new GeozoneAdapter(context, 0, geoZones);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Kept for selectGeozoneListener, which reads it when the server answers.
					selectedIndex = position;
					// make log
					try {
						// Logging failures are swallowed, so they never block the selection.
						AnalyticsTracker.getInstance(getActivity()).logGeozoneNavigation(geoZones.get(position));
					} catch (Exception ex) {}
					// send the selected geozone to the server
					selectGeozone(geoZones.get(position).getGeoZoneId());
                }
            });
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Fetches the geozones available in the website.
	 */
	private void fetchGeoZones() {
		// fire the function to obtain the geozones
		HashMap<String, String> headers = new HashMap<String, String>();
		HeaderJsonRequest jsonObjectRequest =
				new HeaderJsonRequest(getActivity(), 0 /* GET */, "https://api.store.example/v1/wsgeozone/geozones", headers, null,
						geoZonesListener, geoZonesErrorListener);
		VolleySingleton.getInstance(getActivity()).getRequestQueue().add(jsonObjectRequest);
	}

	/**
	 * Select the geozone into the website.
	 */
	private void selectGeozone(String geoZoneId) {
		// show progress
		progressBar.setVisibility(View.VISIBLE);
		// set up the json to send to the server
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("geo_zone", geoZoneId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// post the change to the server
		HeaderJsonRequest jsonObjectRequest = new HeaderJsonRequest(getActivity(),
				1 /* POST */,
				"https://api.store.example/v1/wscustomer/changegeozone",
				null,
				jsonObject,
				selectGeozoneListener,
				selectGeozoneErrorListener);
		// Tagged with the activity, so the activity cancels it when it is destroyed.
		jsonObjectRequest.setTag(getActivity());
		VolleySingleton.getInstance(getActivity())
				.getRequestQueue().add(jsonObjectRequest);
	}
}
