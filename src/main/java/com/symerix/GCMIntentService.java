/*
 * Turns incoming Google Cloud Messaging pushes into system notifications. onHandleIntent keeps
 * only real messages. Those whose messageFrom is marketing go to a DeeplinkHandler, whose callback
 * picks the target screen. For the rest it parses the server's Payload JSON and picks a
 * notification by its integer type. Each show method points a tap PendingIntent at one screen,
 * with the extras that screen reads, and posts it under a fixed id for its kind. Order, ticket,
 * referral and NT card notices need a logged-in user, and a referral message reaches an open
 * referrals screen by local broadcast instead.
 */
package com.symerix;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.symerix.account.ntcard.NTCardActivity;
import com.symerix.account.orders.OrderActivity;
import com.symerix.account.referrals.ReferralsActivity;
import com.symerix.account.tickets.TicketDetailsActivity;
import com.symerix.catalog.filters.ProductsFilterActivity;
import com.symerix.catalog.products.product.ProductActivity;
import com.symerix.cms.CampaignProductsActivity;
import com.symerix.company.contact.ContactActivity;
import com.symerix.gcm.GCMBroadcastReceiver;
import com.symerix.prefs.AppPreferences;

import org.json.JSONObject;

/**
 * As an IntentService it handles one intent at a time on a worker thread. The static
 * notificationId only holds the last id posted. Every show method writes its own constant (0 to
 * 11) before notify, so a new push of one kind replaces that kind's earlier notification while
 * different kinds stay side by side.
 */
public class GCMIntentService extends IntentService {
	// Notification ID
	private static int notificationId = 0;
	/**
	 * Set in onCreate and used only by showReferralsNotification to reach the referrals screen
	 * inside this process.
	 */
	LocalBroadcastManager localBroadcastManager;

	public GCMIntentService() {
		// The name passed up is used for the service's worker thread.
		super("GCMIntentService");
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
		// Fetched here rather than in a field initializer, because getInstance needs the service's
		// context, which is only attached after construction.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The three checks filter the push and the messageFrom test routes it. The wake lock taken by
	 * GCMBroadcastReceiver is released at the end, after both the handled and the skipped path;
	 * leaving that call out would keep the device awake.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("GCM Service", "Notificacion recibida");
		
		// getMessageType classifies the intent delivered by the receiver, for example as a
		// message, a deleted-messages notice or a send error.
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		
		// The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver
		String messageType = gcm.getMessageType(intent);
		
		// Extract the payload from the message
		Bundle extras = intent.getExtras();
		// Only a MESSAGE_TYPE_MESSAGE with at least one extra goes on; deleted or send-error
		// notices and empty bundles show nothing.
		if (extras != null && !extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			
            // containsKey comes first, so a push without messageFrom falls to the server branch.
            // The match ignores case, so "Marketing" also counts, and any other value is handled
            // as a server payload.
            if (extras.containsKey("messageFrom") && extras.getString("messageFrom").equalsIgnoreCase("marketing")) {
            	// Message sent from Pushwoosh platform

                handleMarketingMessage(extras);
                
            } else {
                // Message sent from the server
            	
            	handlePayloadMessage(extras);

            }
		
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}

    /**
     * Marketing pushes use lower-case keys, unlike server pushes: header becomes the notification
     * title, title becomes its body text, and p is forwarded as the hash on deep-linked notices.
     * Which of the three paths runs depends only on which keys are present.
     */
    private void handleMarketingMessage(final Bundle extras) {
        // The handler resolves a link or route into an Intent and reports back through these
        // callbacks; only onIntent and onError post anything.
        final DeeplinkHandler deeplinkHandler = new DeeplinkHandler(this, new DeeplinkCallback() {
            @Override
            public void onIntent(Intent intent) {
                // A null intent (routing type 6) means the home screen.
                if (intent == null) intent = new Intent().setClass(GCMIntentService.this, MainActivity.class);
                // The resolved Intent is used as it is, so its target screen and extras come from
                // the handler, with the marketing p value added on top when present.
                showIntentNotification(
                        extras.getString("header"),
                        extras.getString("title"),
                        intent,
                        extras.getString("p"));
            }

            @Override
            public void onError() {
                // Without a resolvable route the user still sees the text, and tapping opens the
                // home screen with no hash extra.
                showSimpleNotification(extras.getString("header"), extras.getString("title"));
            }

            // Referrer and referrals results post no notification here, so a push that resolves to
            // either is dropped silently.
            @Override
            public void onReferrer(String referrer) {
                // nothing to do here
            }

            @Override
            public void onReferrals() {
                // nothing to do here
            }
        });

        // link is checked before data, so a push carrying both is routed by requestRouting and its
        // data is never read.
        if (extras.containsKey("link")) {
            // Direct link to some type of activity
            deeplinkHandler.requestRouting(extras.getString("link"));
        } else if (extras.containsKey("data")) {
            // Deeplink routing has already been resolved

            String routeData = extras.getString("data");
            // A data key holding null shows nothing, unlike the default branch below.
            if (routeData != null) {
                try {
                    // Malformed JSON or an exception thrown inside the handler is swallowed, so
                    // such a push shows no notification at all.
                    deeplinkHandler.handleRoutingResponse(new JSONObject(routeData));

                } catch (Exception ignored) {}
            }

        } else {
            // Default -- show a simple notification

            showSimpleNotification(
                    extras.getString("header"),
                    extras.getString("title"));
        }
    }

    /**
     * Server pushes carry Title and message in the extras and the routing data as JSON in Payload;
     * the integer type selects the screen and the extra JSON keys it needs. For example Payload
     * {"type":2,"pID":"57"} opens ProductActivity with id_product "57" under id 2.
     */
    private void handlePayloadMessage(Bundle extras) {
    	try {
    		// Without a Payload extra nothing is shown, not even a simple notification.
    		String payload = extras.getString("Payload");
    		if (payload != null) {
                JSONObject notificationJson = new JSONObject(payload);
                
				// getInt accepts a number or a numeric string. If type is missing or not numeric,
				// the JSONException goes to the catch below and no notification appears.
				switch (notificationJson.getInt("type")) {
					
					case 1: // Order
						// oID is read before the login check inside showOrderNotification, so a
						// missing key drops the push even for a logged-out user.
						showOrderNotification(extras.getString("Title"), extras.getString("message"), notificationJson.getString("oID"));
						break;
						
					case 2:	// Product
						showProductNotification(extras.getString("Title"), extras.getString("message"), notificationJson.getString("pID"));
						break;
						
					case 3:	// Contact
						showContactNotification(extras.getString("Title"), extras.getString("message"));
						break;
					
					case 4:	// Ticket
						showTicketNotification(extras.getString("Title"), extras.getString("message"), notificationJson.getString("ticketID"));
						break;
					
					case 5:	// Update
						showMarketNotification(extras.getString("Title"), extras.getString("message"));
						break;
	
					// Types 6 to 11 and 13 share one referrals screen and one notification id, so
					// a later referral push of any of these types replaces the earlier one.
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 13:	// Referrals
						showReferralsNotification(extras.getString("Title"), extras.getString("message"));
						break;
						
					// Type 12 opens NTCardActivity with tab set to 1 in its extras.
					case 12:	// NT Card
						showNTCardNotification(extras.getString("Title"), extras.getString("message"));
						break;
						
					case 14:	// Manufacturer Products
						// Types 14 and 15 both open ProductsFilterActivity and each needs an id
						// and a display name in the JSON, e.g. mID and mName for a manufacturer; a
						// missing key ends in the catch.
						showManufacturerProductsNotification(extras.getString("Title"), extras.getString("message"), notificationJson.getString("mID"), notificationJson.getString("mName"));
						break;
	
					case 15:	// Category Products
						showCategoryProductsNotification(extras.getString("Title"), extras.getString("message"), notificationJson.getString("cID"), notificationJson.getString("cName"));
						break;
						
					case 16:	// Campaign Products
						showCampaignProductsNotification(extras.getString("Title"), extras.getString("message"), notificationJson.getString("cCode"), notificationJson.getString("cTitle"));
						break;
						
					// Any other type, including 0 or a negative value, still shows the text and
					// opens the home screen.
					default:
						showSimpleNotification(extras.getString("Title"), extras.getString("message"));
						break;
				}
    		}
    	} catch(Exception e) {
    		// Every failure in this method ends here, so a bad push is logged and dropped and
    		// onHandleIntent goes on to release the wake lock.
    		e.printStackTrace();
    	}
    }

	/**
	 * Package-private and final. It is the fallback for both branches and always opens
	 * MainActivity without a hash.
	 */
	final void showSimpleNotification(String title, String message) {
		showMainNotification(title, message, null);
	}
	
	/**
	 * Home-screen notification; the pushwoosh_hash extra is attached only when a hash is given.
	 */
	private void showMainNotification(String title, String message, String pushwooshHash) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent().setClass(this, MainActivity.class);
		if (pushwooshHash != null) {
			Bundle bundle = new Bundle();
			bundle.putString("pushwoosh_hash", pushwooshHash);
			notificationIntent.putExtras(bundle);
		}
		// A PendingIntent is matched by request code and Intent identity (action, data, component)
		// but not by extras. FLAG_UPDATE_CURRENT therefore reuses any existing one for
		// MainActivity with code 0 and overwrites its extras with these.
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Every show method uses this same builder chain. The full message goes in BigTextStyle
		// for the expanded view, with the Pink1 accent, one small icon and the SYMERIX group so
		// the notices are grouped together.
		Notification notification = new NotificationCompat.Builder(this)
			.setContentTitle((CharSequence) title)
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(message))
			.setColor(this.getResources().getColor(R.color.Pink1))
			.setSmallIcon(R.drawable.ic_notificacion_b)
			.setGroup("SYMERIX")
			.setContentIntent(intent)
			.build();
		
		// These fields are set after build(): default sound and vibration play when posted, and
		// FLAG_AUTO_CANCEL removes the notification once tapped.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Id 0 belongs to the home-screen notice, so a newer one replaces any previous one.
		notificationId = 0;
		mNotificationManager.notify(notificationId, notification);
	}
	
	private void showOrderNotification(String title, String message, String orderId) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// For a logged-out user nothing is posted and the push is dropped.
		if (new AppPreferences(this).isLogged()) {
			Intent notificationIntent = new Intent().setClass(this, OrderActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("id_order", orderId);
			notificationIntent.putExtras(bundle);
			PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle((CharSequence) title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(message))
				.setColor(this.getResources().getColor(R.color.Pink1))
				.setSmallIcon(R.drawable.ic_notificacion_b)
				.setGroup("SYMERIX")
				.setContentIntent(intent)
				.build();
			
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Id 1 means each new order push replaces the previous order notification, even for a
			// different order.
			notificationId = 1;
			mNotificationManager.notify(notificationId, notification);
		}
	}
	
	private void showProductNotification(String title, String message, String productId) {
		showProductNotificationWithHash(title, message, productId, null);
	}
	
	/**
	 * list_source and list_position are fixed, so every push reaches the product screen as
	 * position 1 of "Push Notification List". The hash extra is added only when non-null.
	 */
	private void showProductNotificationWithHash(String title, String message, String productId, String pushwooshHash) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent().setClass(this, ProductActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("id_product", productId);
		bundle.putString("list_source", "Push Notification List");
		bundle.putInt("list_position", 1);
		if (pushwooshHash != null) {
			bundle.putString("pushwoosh_hash", pushwooshHash);
		}
		notificationIntent.putExtras(bundle);
		// All product pushes share the component and request code 0, so the PendingIntent is
		// shared and FLAG_UPDATE_CURRENT swaps in the newest id_product. Together with id 2, only
		// the latest product push stays visible.
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(this)
			.setContentTitle((CharSequence) title)
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(message))
			.setColor(this.getResources().getColor(R.color.Pink1))
			.setSmallIcon(R.drawable.ic_notificacion_b)
			.setGroup("SYMERIX")
			.setContentIntent(intent)
			.build();
		
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationId = 2;
		mNotificationManager.notify(notificationId, notification);
    }
	
	private void showContactNotification(String title, String message) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent().setClass(this, ContactActivity.class);
		// No extras and no login check: tapping simply opens ContactActivity.
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);		
		Notification notification = new NotificationCompat.Builder(this)
			.setContentTitle((CharSequence) title)
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(message))
			.setColor(this.getResources().getColor(R.color.Pink1))
			.setSmallIcon(R.drawable.ic_notificacion_b)
			.setGroup("SYMERIX")
			.setContentIntent(intent)
			.build();
		
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationId = 3;
		mNotificationManager.notify(notificationId, notification);
	}
	
	private void showTicketNotification(String title, String message, String ticketId) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (new AppPreferences(this).isLogged()) {
			Intent notificationIntent = new Intent().setClass(this, TicketDetailsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("ticket_id", ticketId);
			notificationIntent.putExtras(bundle);
			PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle((CharSequence) title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(message))
				.setColor(this.getResources().getColor(R.color.Pink1))
				.setSmallIcon(R.drawable.ic_notificacion_b)
				.setGroup("SYMERIX")
				.setContentIntent(intent)
				.build();
			
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Ticket notices require login like orders and replace each other through id 4.
			notificationId = 4;
			mNotificationManager.notify(notificationId, notification);
		}
	}
		
	private void showMarketNotification(String title, String message) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		final String appPackageName = getPackageName();
		PendingIntent intent = PendingIntent.getActivity(
				this,
				0,
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)),
				PendingIntent.FLAG_UPDATE_CURRENT
				);
		Notification notification = new NotificationCompat.Builder(this)
			.setContentTitle((CharSequence) title)
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(message))
			.setColor(this.getResources().getColor(R.color.Pink1))
			.setSmallIcon(R.drawable.ic_notificacion_b)
			.setGroup("SYMERIX")
			.setContentIntent(intent)
			.build();
		
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationId = 5;
		mNotificationManager.notify(notificationId, notification);
	}

	private void showReferralsNotification(String title, String message) {
		// While the referrals screen is open no notification is posted, whatever the login state.
		// Instead the message goes out as a local broadcast to receivers of this action in this
		// process.
		if (ReferralsActivity.isActive) {
			// Only the message text travels, in the msg extra; the title is not sent.
			Intent intent = new Intent("com.symerix.broadcast.REFERRALS");
			intent.putExtra("msg", message);
			localBroadcastManager.sendBroadcast(intent);
		} else {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Otherwise a notification is posted only for a logged-in user.
			if (new AppPreferences(this).isLogged()) {
				Intent notificationIntent = new Intent().setClass(this, ReferralsActivity.class);
				PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = new NotificationCompat.Builder(this)
					.setContentTitle((CharSequence) title)
					.setContentText(message)
					.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(message))
					.setColor(this.getResources().getColor(R.color.Pink1))
					.setSmallIcon(R.drawable.ic_notificacion_b)
					.setGroup("SYMERIX")
					.setContentIntent(intent)
					.build();

				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notificationId = 6;
				mNotificationManager.notify(notificationId, notification);
			}
		}
	}
	
	private void showNTCardNotification(String title, String message) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (new AppPreferences(this).isLogged()) {
			Intent notificationIntent = new Intent().setClass(this, NTCardActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("tab", 1);
			notificationIntent.putExtras(bundle);
			PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle((CharSequence) title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(message))
				.setColor(this.getResources().getColor(R.color.Pink1))
				.setSmallIcon(R.drawable.ic_notificacion_b)
				.setGroup("SYMERIX")
				.setContentIntent(intent)
				.build();
			
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notificationId = 7;
			mNotificationManager.notify(notificationId, notification);
		}
	}
	
	private void showManufacturerProductsNotification(String title, String message, String manufacturerId, String manufacturerName) {
		// Passes a null hash, so no pushwoosh_hash extra is attached.
		showManufacturerProductsNotificationWithHash(title, message, manufacturerId, manufacturerName, null);
	}
	
	/**
	 * Manufacturer and category notifications open the same activity. They differ in filter_type,
	 * notification id (8 and 9) and request code (0 and 9), so neither takes over the other's extras.
	 */
	private void showManufacturerProductsNotificationWithHash(String title, String message, String manufacturerId, String manufacturerName, String pushwooshHash) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent().setClass(this, ProductsFilterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("filter_id", manufacturerId);
		bundle.putString("filter_name", manufacturerName);
		// Besides the ids passed in, filter_type is the only value that differs from the category
		// bundle below.
		bundle.putString("filter_type", "wsfilter/manproducts");
		bundle.putString("list_source", "Push Notification List");
		bundle.putInt("list_position", 1);
		if (pushwooshHash != null) {
			bundle.putString("pushwoosh_hash", pushwooshHash);
		}
		notificationIntent.putExtras(bundle);
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(this)
			.setContentTitle((CharSequence) title)
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(message))
			.setColor(this.getResources().getColor(R.color.Pink1))
			.setSmallIcon(R.drawable.ic_notificacion_b)
			.setGroup("SYMERIX")
			.setContentIntent(intent)
			.build();
		
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationId = 8;
		mNotificationManager.notify(notificationId, notification);
	}
	
	private void showCategoryProductsNotification(String title, String message, String categoryId, String categoryName) {
		showCategoryProductsNotificationWithHash(title, message, categoryId, categoryName, null);
	}
	
	private void showCategoryProductsNotificationWithHash(String title, String message, String categoryId, String categoryName, String pushwooshHash) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent().setClass(this, ProductsFilterActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("filter_id", categoryId);
		bundle.putString("filter_name", categoryName);
		bundle.putString("filter_type", "wsfilter/catproducts");
		bundle.putString("list_source", "Push Notification List");
		bundle.putInt("list_position", 1);
		if (pushwooshHash != null) {
			bundle.putString("pushwoosh_hash", pushwooshHash);
		}
		notificationIntent.putExtras(bundle);
		PendingIntent intent = PendingIntent.getActivity(this, 9, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(this)
			.setContentTitle((CharSequence) title)
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(message))
			.setColor(this.getResources().getColor(R.color.Pink1))
			.setSmallIcon(R.drawable.ic_notificacion_b)
			.setGroup("SYMERIX")
			.setContentIntent(intent)
			.build();
		
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationId = 9;
		mNotificationManager.notify(notificationId, notification);
	}
	
	private void showCampaignProductsNotification(String title, String message, String campaignCode, String campaignTitle) {
		showCampaignProductsNotificationWithHash(title, message, campaignCode, campaignTitle, null);
	}
	
	private void showCampaignProductsNotificationWithHash(String title, String message, String campaignCode, String campaignTitle, String pushwooshHash) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent().setClass(this, CampaignProductsActivity.class);
		Bundle bundle = new Bundle();
		// Campaign code and title come from the cCode and cTitle JSON keys and are sent as
		// id_campaign and name_campaign.
		bundle.putString("id_campaign", campaignCode);
		bundle.putString("name_campaign", campaignTitle);
		bundle.putString("list_source", "Push Notification List");
		bundle.putInt("list_position", 1);
		if (pushwooshHash != null) {
			bundle.putString("pushwoosh_hash", pushwooshHash);
		}
		notificationIntent.putExtras(bundle);
		PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(this)
			.setContentTitle((CharSequence) title)
			.setContentText(message)
			.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(message))
			.setColor(this.getResources().getColor(R.color.Pink1))
			.setSmallIcon(R.drawable.ic_notificacion_b)
			.setGroup("SYMERIX")
			.setContentIntent(intent)
			.build();
		
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationId = 10;
		mNotificationManager.notify(notificationId, notification);
	}
	
	/**
	 * The hash is merged into the Intent handed over by the deeplink callback, so that Intent
	 * itself gains the extra. Request code 11 keeps it apart from the server pushes' intents.
	 */
	private void showIntentNotification(String title, String message, Intent notificationIntent, String pushwooshHash) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (pushwooshHash != null) {
			Bundle bundle = new Bundle();
			bundle.putString("pushwoosh_hash", pushwooshHash);
			notificationIntent.putExtras(bundle);
		}
		PendingIntent intent = PendingIntent.getActivity(this, 11, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new NotificationCompat.Builder(this)
				.setContentTitle((CharSequence) title)
				.setContentText(message)
				.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(message))
				.setColor(this.getResources().getColor(R.color.Pink1))
				.setSmallIcon(R.drawable.ic_notificacion_b)
				.setGroup("SYMERIX")
				.setContentIntent(intent)
				.build();
				
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				// Id 11 is shared by every marketing deep-link notice, so a newer one replaces the
				// older whatever screen each opens.
				notificationId = 11;
				mNotificationManager.notify(notificationId, notification);
	}
}
