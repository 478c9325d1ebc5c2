/*
 * Lists the customer's support tickets fetched from a web service and lets the user open one or
 * start a new one. Each onResume shows a cancelable progress dialog and queues a GET request
 * through Volley. The success listener either toasts the reply's error description or builds
 * Ticket objects and a fresh TicketAdapter. The error listener toasts a generic message. All three
 * share the progressDialog field and dismiss any showing dialog first.
 */
package com.symerix.account.tickets;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.BaseSymerixActivity;
import com.symerix.R;
import com.symerix.utils.font.TypefaceCache;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketsActivity extends BaseSymerixActivity {

	private ListView ticketList;
	ProgressDialog progressDialog;

	/**
	 * The reply is expected to hold a result object with error and description and, on success, a
	 * response object with a tickets array. If result, response or tickets is absent,
	 * optJSONObject or optJSONArray returns null. The resulting NullPointerException, like a
	 * JSONException from showTickets, lands in the catch and shows the unexpected-error toast.
	 */
	private final Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			try {
				final boolean isError = response.optJSONObject("result").optBoolean("error");
				if (isError) {
					showToast(response.optJSONObject("result").optString("description"));
				} else {
					JSONArray ticketsArray = response.optJSONObject("response").optJSONArray("tickets");
					showTickets(ticketsArray);
				}
			} catch (Exception e) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showToast(getString(R.string.comm_unexpected_error));
			}
		}

	};

	/**
	 * Handles network failures and error status codes from Volley. It dismisses the dialog, then
	 * shows a generic communication error toast; no detail from the VolleyError is shown.
	 */
	private final Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			showToast(getString(R.string.comm_generic_error));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tickets);

		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);

		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		ab.setTitle(getString(R.string.tickets_subtitle));

		TextView descrip = (TextView) findViewById(R.id.tv_tickets_desc);
		descrip.setTypeface(TypefaceCache.getTypeface("helvetica_neue_light.otf", this), 0);

		ticketList = (ListView) findViewById(R.id.lv_tickets);
		ticketList.setEmptyView(findViewById(R.id.tv_tickets_empty));
		// Clicking a row opens the details screen and passes only the ticket id, under the key
		// ticket_id, not the whole Ticket.
		ticketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Ticket ticket = (Ticket) parent.getItemAtPosition(position);
				Intent activity = new Intent().setClass(TicketsActivity.this, TicketDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("ticket_id", ticket.getTicketId());
				activity.putExtras(bundle);
				startActivity(activity);
				overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
			}
		});

		((TextView) findViewById(R.id.tv_tickets_new_ticket)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent activity = new Intent().setClass(TicketsActivity.this, TicketGeneratorActivity.class);
				startActivity(activity);
				overridePendingTransition(R.anim.fade_in_horiz, R.anim.fade_out_horiz);
			}
		});
		
	}

	/**
	 * Loading happens here rather than in onCreate, so the list is fetched again each time the
	 * screen returns to the foreground, for example after leaving the new-ticket screen. Any
	 * dialog still showing from an earlier resume is dismissed before the field is replaced.
	 */
	public void onResume() {
		super.onResume();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.tickets_loading));
		progressDialog.setCancelable(true);
		// Cancelling the dialog, for example with the back key while loading, closes the whole
		// screen with the reverse transition.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
				overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			}
		});
		progressDialog.show();
		loadTickets();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
	}

	/**
	 * Hides the cart and chat actions, which this screen expects to find in the menu built by the
	 * base activity.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.action_cart).setVisible(false);
		menu.findItem(R.id.action_chat).setVisible(false);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The home arrow finishes with the same reverse transition as back, and the call still goes on
	 * to the base handler afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.fade_in_horiz_inv, R.anim.fade_out_horiz_inv);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Queues the request on the shared Volley queue and returns at once. The reply arrives on the
	 * two listeners, which dismiss the dialog shown in onResume.
	 */
	void loadTickets() {
		// method 0 is a GET request
		HeaderJsonRequest request = new HeaderJsonRequest(this, 0, "https://api.shop.example/v1/wscustomer/tickets", null, null,
				successListener, errorListener);
		VolleySingleton.getInstance(this).getRequestQueue().add(request);
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds a new adapter from all tickets on every load instead of updating the old one, so the
	 * list holds only the latest reply. An empty array leaves the list showing its empty view. A
	 * non-object element makes getJSONObject throw, which the success listener catches.
	 */
	private void showTickets(JSONArray ticketsArray) throws JSONException {
		ArrayList<Ticket> tickets = new ArrayList<Ticket>();
		for (int i = 0; i < ticketsArray.length(); i++) {
			tickets.add(Ticket.fromJson(ticketsArray.getJSONObject(i)));
		}
		TicketAdapter ticketAdapter = new TicketAdapter(this, 0, tickets);
		ticketList.setAdapter(ticketAdapter);
	}
}
