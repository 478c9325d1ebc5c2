/*
 * Runs a chat screen that shows locally stored messages a page at a time and lets the user open a
 * chat session, send text, typing status and photo or video attachments. Tapping the connect bar
 * runs requestTimetable, which starts and binds ChatService when the server reports chat as
 * active. The service then sends broadcasts carrying a "state" code, and the receiver uses them to
 * switch between the connect bar and the write bar and to reload the list from ChatDatabase. The
 * static chatService and pageSize fields and the preference flag isChatOn are shared across these
 * paths. The receiver is registered in onCreateView and unregistered in onDestroy, and the service
 * is bound in onStart and unbound in onDestroy only while isChatOn holds.
 */
package com.symerix.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.symerix.R;
import com.symerix.chat.database.ChatDatabase;
import com.symerix.chat.fbchat.ChatBinder;
import com.symerix.chat.fbchat.ChatService;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.files.ImageUtils;
import com.symerix.utils.analytics.AnalyticsTracker;
import com.symerix.volley.HeaderJsonRequest;
import com.symerix.volley.VolleySingleton;

import org.json.JSONObject;

import java.io.File;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatFragment extends Fragment {

	/**
	 * The list has a header row holding the load-more button and a date label, so list position 0
	 * is that header and messages start at position 1.
	 */
	CustomListView listView;
	EditText writeEdit, nameEdit;
	ImageView sendButton;
	private ImageView attachButton;
	MessageCursorAdapter adapter;
	RelativeLayout connectLayout;
	LinearLayout writeLayout;
	private LinearLayout statusLayout, nameNotLoggedLayout, agentInfoLayout;
	private TextView headerDate;

	/**
	 * Static, so every instance of this fragment shares the service reference set by the last
	 * successful binding, and it stays set after unbinding; each call through it checks for null
	 * first.
	 */
	public static ChatService chatService;
	boolean bound=false;
	ProgressBar connectProgress;
	TextView connectText;
	private Button loadMoreButton;
	private View loadMoreView;
	String mediaPath;
	/**
	 * Remembers whether a "typing" status was the last one sent, so a status goes out only when
	 * the field changes between empty and non-empty.
	 */
	boolean typing=false;
	/**
	 * Static and never reset in this class, so the page size kept by the load-more button survives
	 * re-creating the view; it grows by 20 on each tap.
	 */
	public static int pageSize=20;

	Context context;

	AppPreferences session;

	/**
	 * Binding is asynchronous; only this callback stores the service, so code running right after
	 * bindService may still see the old or null reference.
	 */
	final ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			ChatBinder binder = (ChatBinder) serviceBinder;
            ChatFragment.chatService = binder.getService();
			bound = true;
			// Puts the service in UI state 0 once bound; onPause sets state 1 and onStart sets 0
			// again.
			chatService.setUiState(0);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			bound=false;
		}
	};

	/**
	 * Receives the service's broadcasts and maps the integer "state" extra to UI changes; codes 5
	 * and any other unlisted value fall through to default and do nothing.
	 */
	private ChatReceiver receiver = new ChatReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without the extra defaults to 3 and is handled as "messages changed".
			int newState = intent.getIntExtra("state", 3);
			// Every broadcast, whatever its code, resets the stored unread-message count to zero,
			// since the screen is showing the chat.
			session.setChatNumMessages(0);
			switch(newState) {
			case 0:
				// connected
				try {
	    			AnalyticsTracker.getInstance(getActivity()).logChat(true, "0", "No Error");
	    		}
	    		catch(Exception e) {}
				connectText.setText(getString(R.string.chat_button_connect));
				connectProgress.setVisibility(View.GONE);
				connectLayout.setVisibility(View.GONE);
				writeLayout.setVisibility(View.VISIBLE);
				session.setChatOn(true);
				// Rebuilds the options menu so menu items that depend on isChatOn reflect the new
				// value.
				getActivity().invalidateOptionsMenu();
				loadMessages();
				scrollToBottom();
				return;
			case 1:
				// connection error
				try {
	    			AnalyticsTracker.getInstance(getActivity()).logChat(false, "3", "Chat Conexión Error");
	    		}
	    		catch(Exception e) {}
				connectText.setText(getString(R.string.chat_button_connect));
		        connectProgress.setVisibility(View.GONE);
		        session.setChatOn(false);
		        getActivity().invalidateOptionsMenu();
				connectLayout.setVisibility(View.VISIBLE);
		        connectLayout.setEnabled(true);
		        writeLayout.setVisibility(View.GONE);
		        return;
			case 2:
				// back to the connect button
				connectText.setText(getString(R.string.chat_button_connect));
				connectProgress.setVisibility(View.GONE);
				connectLayout.setVisibility(View.VISIBLE);
				connectLayout.setEnabled(true);
				writeLayout.setVisibility(View.GONE);
				session.setChatOn(false);
				getActivity().invalidateOptionsMenu();
				return;
			case 3:
				// messages changed
				loadMessages();
				scrollToBottom();
				return;
			case 4:
				// messages changed, keep the current scroll position
				int index = listView.getFirstVisiblePosition();
				View v = listView.getChildAt(0);
				// With no child view yet, the offset falls back to 0.
				int top = (v == null) ? 0 : v.getTop();
				loadMessages();
				try {
					listView.setSelectionFromTop(index, top);
				}
				catch(Exception e) {}
				return;
			case 6:
				hideStatusBar();
				return;
			case 7:
				showStatusBar();
				return;
			case 8:
				// no agent available
				try {
	    			AnalyticsTracker.getInstance(getActivity()).logChat(false, "2", "No Agent Available Error");
	    		}
	    		catch(Exception e) {}
				connectText.setText(getString(R.string.chat_button_connect));
		        connectProgress.setVisibility(View.GONE);
		        session.setChatOn(false);
		        getActivity().invalidateOptionsMenu();
				connectLayout.setVisibility(View.VISIBLE);
		        connectLayout.setEnabled(true);
		        writeLayout.setVisibility(View.GONE);
		        return;
			default:
				return;
			}
		}

	};

	public ChatFragment() {
		super();
	}

	/**
	 * Builds the view, restores the pending media path, sets up the list with its header, wires
	 * every control, chooses the connect or write bar from isChatOn, and registers the broadcast
	 * receiver.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat, container, false);

		context = getActivity();
		// The path of a photo or video being captured must survive the activity being re-created
		// while the camera app is in front, because onActivityResult reads it for request codes 0
		// and 2.
		if (savedInstanceState != null)
			mediaPath = savedInstanceState.getString("mediaPath");

		session = new AppPreferences(context);
		listView = (CustomListView) view.findViewById(R.id.lv_chat);
		listView.setDivider(null);
		listView.setScrollingCacheEnabled(false);
		
		loadMoreView=getActivity().getLayoutInflater().inflate(R.layout.row_chat_load_more, listView, false);
		loadMoreButton=(Button)loadMoreView.findViewById(R.id.button_chat_load_more);
		loadMoreButton.setVisibility(View.GONE);
		headerDate=(TextView)loadMoreView.findViewById(R.id.textView_chat_header_date);
		headerDate.setVisibility(View.GONE);
		// Passing false for isSelectable keeps the header row from being clicked or selected like
		// a message.
		listView.addHeaderView(loadMoreView, null, false);

		// The adapter starts with a null cursor; loadMessages below supplies the first one.
		adapter= new MessageCursorAdapter(getActivity(),null,0,this);
		listView.setAdapter(adapter);

		loadMessages();

		writeLayout = (LinearLayout) view.findViewById(R.id.layout_chat_write);
		connectLayout = (RelativeLayout) view.findViewById(R.id.layout_chat_connect);
		connectLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	InputMethodManager imm = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);	
				imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
				// Does nothing while a session is already on; otherwise it either resumes the
				// existing service session or starts a fresh timetable check.
				if(!session.isChatOn()) {
					// Connection state 2 is the case where the service still exists and is resumed
					// through reconnect instead of being started again.
					if(chatService != null && chatService.getConnectionState() == 2) {
						reconnect();
					}
					else {
						connectLayout.setEnabled(false);
						connectProgress.setVisibility(View.VISIBLE);
						connectText.setText(getString(R.string.chat_button_connecting));
						requestTimetable();
					}
				}
			}
		});
		
        loadMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Each tap shows 20 more rows. Worked example with 45 stored messages: pageSize
            	// goes from 20 to 40 and loadMessages returns 45+20-40=25, so the list selects
            	// position 20. With 30 messages the return is 30+20-40=10 and it selects position
            	// 10. The value passed is the number of newly shown rows, and because position 0
            	// is the header, the last of those new rows lands at the top.
            	pageSize=pageSize+20;
            	int tot = loadMessages();
            	if(tot>20)
            		scrollToPosition(20);
            	else
            	{ 
            		scrollToPosition(tot);
            	}
            }
        });

		connectText = (TextView) view.findViewById(R.id.tv_chat_connect);
		connectText.setText(getString(R.string.chat_button_connect));
		connectProgress = (ProgressBar) view.findViewById(R.id.pb_chat_connecting);
		connectProgress.setVisibility(View.GONE);

		writeEdit = (EditText) view.findViewById(R.id.et_chat_write);
        writeEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	// Enter sends whatever is in the field, even empty and even with no session; with
            	// no bound service the text is only cleared.
            	String m=writeEdit.getText().toString();
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))  {
                	InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
                    inputManager.hideSoftInputFromWindow(writeEdit.getWindowToken(), 0);
                	sendMessage(m);
                    return true;
                }
                return false;
            }
        });
		
		// Keeps pasted text free of size-changing spans, reports typing transitions to the
		// service, and swaps the send icon between its empty and non-empty images.
		writeEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	
			}
		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// MetricAffectingSpan covers spans that change text size or typeface, so removing
				// them keeps pasted text at the field's own metrics.
				MetricAffectingSpan[] characterStyles = s.getSpans(0, s.length(), MetricAffectingSpan.class);
			    for (int i = 0; i < characterStyles.length; i++) {
			        s.removeSpan(characterStyles[i]);
			    }
				// Sends only on transitions: typing "h" sends "typing", typing "he" sends nothing
				// more, and clearing the field sends "idle".
				if(typing) {
					if(s.toString().equalsIgnoreCase("")) {
						sendStatus("idle");
						typing=false;
					}
				}
				else {
					if(!s.toString().equalsIgnoreCase("")) {
						sendStatus("typing");
						typing=true;
					}
				}
				if(s.toString().equalsIgnoreCase("")) {
					sendButton.setImageResource(R.drawable.chat_enviar_off );
				}
				else {
					sendButton.setImageResource(R.drawable.chat_enviar_on);
				}
			}
		});

		nameNotLoggedLayout = (LinearLayout) view.findViewById(R.id.layout_chat_name_not_logged);
		nameEdit = (EditText) view.findViewById(R.id.et_chat_name_not_logged);
		nameEdit.setText(session.getUserDisplayName());
		// The name field is shown only to a user who is neither logged in nor already chatting,
		// because requestTimetable needs a name in that case.
		if(!session.isChatOn() && !session.isLogged()) {
			nameNotLoggedLayout.setVisibility(View.VISIBLE);
		}
		else {
			nameNotLoggedLayout.setVisibility(View.GONE);
		}

		sendButton = (ImageView) view.findViewById(R.id.img_chat_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sending needs an active session and a non-empty field, unlike the Enter key
				// path.
				if(session.isChatOn()) {
					if(writeEdit.getText().toString().compareTo("") != 0) {
						
						InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
						inputManager.hideSoftInputFromWindow(writeEdit.getWindowToken(), 0);
						
						String m=writeEdit.getText().toString();
						sendMessage(m);
					}
				}
			}
		});
		
		attachButton = (ImageView) view.findViewById(R.id.img_chat_attach);
		attachButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAttachPopup(getActivity());
			}
		});

		agentInfoLayout = (LinearLayout) view.findViewById(R.id.layout_chat_agent_info);

		statusLayout = (LinearLayout) view.findViewById(R.id.layout_chat_status);
		statusLayout.setVisibility(View.GONE);

		// The initial bar follows the stored isChatOn flag, so a session that is already running
		// shows the write bar at once.
		if(session.isChatOn()) {
			//Estoy conectado al chat.
			connectLayout.setVisibility(View.GONE);
			writeLayout.setVisibility(View.VISIBLE);
			connectText.setText(getString(R.string.chat_button_connect));
			connectProgress.setVisibility(View.GONE);
		}
		else {
			//No estoy conectado
			connectLayout.setVisibility(View.VISIBLE);
			writeLayout.setVisibility(View.GONE);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.nubo.symerix.chatbroadcast");
		// Broadcasts are received from view creation until onDestroy, including while the fragment
		// is paused.
		getActivity().registerReceiver(receiver, filter);
		getActivity().invalidateOptionsMenu();
		session.setChatNumMessages(0);

		return view;
	}

	/**
	 * Reloads messages, clears the unread count and the notification with id 8, and rebinds to the
	 * service when a session is on.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The receiver is registered once, in onCreateView, and unregistered in onDestroy.
		loadMessages();
		session.setChatNumMessages(0);
		NotificationManager notManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		notManager.cancel(8);
		
		if(session.isChatOn()) {
			try {
				Intent chatIntent = new Intent(context.getApplicationContext(), ChatService.class);
				// The service is bound through this fragment's activity context; onDestroy unbinds
				// it through getActivity under the same isChatOn condition.
				context.bindService(chatIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				// Runs before the asynchronous bind completes, so it uses whatever reference the
				// static field already holds; the empty catch absorbs the failure when that is
				// null.
				chatService.setUiState(0);
			}
			catch(Exception e) {
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the capture path so onCreateView can restore it after re-creation.
		outState.putString("mediaPath", mediaPath);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Marks the service's UI state as 1 while the screen is not in the foreground.
		if(chatService != null)
			chatService.setUiState(1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try{
			// Any exception from unregistering or unbinding, such as unbinding a connection that
			// was never bound, is only printed so destruction continues.
			if(receiver != null)
				getActivity().unregisterReceiver(receiver);
			if(session.isChatOn()) {
				if(serviceConnection != null)
					getActivity().unbindService(serviceConnection);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks with the server whether chat is open before starting the service. Every failure path
	 * shows a toast and resets the connect bar to its idle label and enables it again.
	 */
	void requestTimetable() {
		if(!session.isLogged()) {
			// A name made only of spaces counts as empty after trim, so matches("") rejects it.
			if(nameEdit.getText().toString().trim().matches("")) {
				Toast.makeText(context, context.getString(R.string.chat_not_logged_not_name_error), Toast.LENGTH_SHORT).show();
				connectText.setText(getString(R.string.chat_button_connect));
				connectProgress.setVisibility(View.GONE);
				connectLayout.setEnabled(true);
				return;
			}
			// The display name is stored untrimmed, exactly as typed.
			session.setUserDisplayName(nameEdit.getText().toString());
		}
		nameNotLoggedLayout.setVisibility(View.GONE);

		Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
			
			@Override
            public void onResponse(JSONObject response) {
                // A response may arrive after the fragment is detached, when getString and
                // getActivity would fail, so such late responses are ignored.
                if (!isAdded()) {
                    return;
                }
                try {
                	// A missing "result" object throws here and is handled by the outer catch as
                	// an unexpected error.
                	if(response.optJSONObject("result").optBoolean("error")) {
                		try {
                			AnalyticsTracker.getInstance(getActivity()).logChat(false, "3", "Chat Conexión Error");
        	    		}
        	    		catch(Exception e) {}
                		Toast.makeText(context, response.optJSONObject("result").optString("description"), Toast.LENGTH_SHORT).show();
						connectText.setText(getString(R.string.chat_button_connect));
						connectProgress.setVisibility(View.GONE);
						connectLayout.setEnabled(true);
                	}
                	else {
                		JSONObject responseBlock=response.optJSONObject("response");
                		// getBoolean throws when "active" is missing, which also ends in the outer
                		// catch.
                		if(responseBlock.getBoolean("active")) 
                		{ 
                			Intent chatIntent = new Intent(context.getApplicationContext(), ChatService.class);
                			try {
                				// Starting the service before binding keeps it running after this
                				// fragment unbinds; the result of the connection then arrives as a
                				// broadcast to the receiver.
                				getActivity().startService(chatIntent);
                    			getActivity().bindService(chatIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                			}
                			catch(Exception e) {
                				try {
	                    			AnalyticsTracker.getInstance(getActivity()).logChat(false, "3", "Chat Conexión Error");
	                    		}
	                    		catch(Exception e1) {}
                				Toast.makeText(context, context.getString(R.string.comm_unexpected_error), Toast.LENGTH_SHORT).show();
								connectText.setText(getString(R.string.chat_button_connect));
								connectProgress.setVisibility(View.GONE);
								connectLayout.setEnabled(true);
                			}
                		} else {
                			try {
                    			AnalyticsTracker.getInstance(getActivity()).logChat(false, "1", "Timetable Error");
                    		}
                    		catch(Exception e) {}
                			Toast.makeText(context, responseBlock.optString("text"), Toast.LENGTH_LONG).show();
        					connectText.setText(getString(R.string.chat_button_connect));
        					connectProgress.setVisibility(View.GONE);
        					connectLayout.setEnabled(true);
                		}
                	}	
                } 
                catch (Exception e) {
                	try {
            			AnalyticsTracker.getInstance(getActivity()).logChat(false, "3", "Chat Conexión Error");
            		}
            		catch(Exception e1) {}
                	Toast.makeText(context, context.getString(R.string.comm_unexpected_error), Toast.LENGTH_SHORT).show();
                	connectText.setText(getString(R.string.chat_button_connect));
					connectProgress.setVisibility(View.GONE);
					connectLayout.setEnabled(true);
                }                
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                // The same detach guard as the success path.
                if (!isAdded()) {
                    return;
                }
            	Toast.makeText(context, context.getString(R.string.comm_unexpected_error), Toast.LENGTH_SHORT).show();
            	connectText.setText(getString(R.string.chat_button_connect));
				connectProgress.setVisibility(View.GONE);
				connectLayout.setEnabled(true);
            }
        };

        
        // A GET with no body and no extra parameters; HeaderJsonRequest and the shared Volley
        // queue deliver the callbacks above on the main thread.
        HeaderJsonRequest request = new HeaderJsonRequest(context, com.android.volley.Request.Method.GET, "https://api.shop.example/v1/wschat/chattimetable", null, null, responseListener, errorListener);
        VolleySingleton.getInstance(context).getRequestQueue().add(request);
	}

	/**
	 * Shows a small popup above the write bar with gallery, camera and video choices; each choice
	 * needs a logged-in user, otherwise it opens the login-required dialog, and every choice
	 * dismisses the popup.
	 */
	private void showAttachPopup(final Activity context) {
		InputMethodManager imm = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);	
		imm.hideSoftInputFromWindow(writeEdit.getWindowToken(), 0);

		// get a reference to the already created main layout
		LinearLayout mainLayout = (LinearLayout) context.findViewById(R.id.popup);

		// inflate the layout of the popup window
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing a root makes inflate return that root, so popupView is the found layout with the
		// popup content added to it.
		View popupView = inflater.inflate(R.layout.popup_chat_attach, mainLayout);

		// create the popup window
		final PopupWindow popupWindow = new PopupWindow(context);
		popupWindow.setContentView(popupView);
		// Wrap-content layout mode takes the place of the 1×1 size set next, so the popup sizes
		// itself to its content.
		popupWindow.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(1);
		popupWindow.setWidth(1);
		popupWindow.setFocusable(true);

		// Giving the popup a background lets a touch outside it or the back key dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		// place the popup above the write bar, with extra room when there is no hardware menu key
		int x = toPx(5);
		int y = writeLayout.getMeasuredHeight();

		// On a device density of 2.0, x is 10 px and y is the write bar height plus 100 px when
		// there is no hardware menu key.
		if (!ViewConfiguration.get(context).hasPermanentMenuKey()) {
			y = y + toPx(50);
		}
		popupWindow.showAtLocation(popupView, Gravity.BOTTOM|Gravity.LEFT, x, y);

		// handle the galery button
		LinearLayout galeryButton = (LinearLayout) popupView.findViewById(R.id.popup_chat_galery);
		galeryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(session.isLogged()){
	                 //use standard intent to pick an image or video
	                 Intent intent = new Intent();
	                 //we will handle the returned data in onActivityResult
	                 intent.setType("image/*");
	                 // The chooser is limited to images and videos through EXTRA_MIME_TYPES, while
	                 // setType keeps a base type for the intent.
	                 intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
	                 intent.setAction(Intent.ACTION_GET_CONTENT);
	                 // Request code 1 marks a gallery pick in onActivityResult, which reads the
	                 // chosen item from the returned Uri rather than from mediaPath.
	                 startActivityForResult(Intent.createChooser(intent, getString(R.string.chat_attach_image)), 1);
					}
					else{
						FragmentManager fm = getActivity().getSupportFragmentManager();

						LoginRequiredDialog dial = new LoginRequiredDialog();
						dial.show(fm, "fragment_LoginToAttach");

					}
				popupWindow.dismiss();
			}
		});

		// handle the camera button
		LinearLayout cameraButton = (LinearLayout) popupView.findViewById(R.id.popup_chat_camera);
		cameraButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) 
			{

				DateFormat dateFormat = DateFormat.getDateTimeInstance();
                Date date = new Date();
                String fileName = dateFormat.format(date);
				if(session.isLogged())
				{
					// The target path is kept in a field, saved with the instance state, because
					// the camera writes to EXTRA_OUTPUT, and the result handler reads the file from
					// mediaPath for request code 0.
					mediaPath = ImageUtils.buildUniqueFilePath(Environment.getExternalStorageDirectory()+"/ShopApp/ShopApp Images", "IMG", fileName, "jpg");
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mediaPath)));
                    startActivityForResult(intent, 0);
				}
				else
				{
					FragmentManager fm = getActivity().getSupportFragmentManager();

					LoginRequiredDialog dial = new LoginRequiredDialog();
					dial.show(fm, "fragment_LoginToAttach");
				}
				popupWindow.dismiss();
			}

		});

		// handle the video button
		LinearLayout videoButton = (LinearLayout) popupView.findViewById(R.id.popup_chat_video);
		videoButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				DateFormat dateFormat = DateFormat.getDateTimeInstance();
				Date date = new Date();
				String fileName = dateFormat.format(date);
				if(session.isLogged())
				{
					// As with the camera, the output path is kept in mediaPath, which
					// onActivityResult reads for request code 2.
					mediaPath = ImageUtils.buildUniqueFilePath(Environment.getExternalStorageDirectory()+"/ShopApp/ShopApp Videos", "VID", fileName, "mp4");
					Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mediaPath)));
					// Request code 2 is handled in onActivityResult as a recorded video.
					startActivityForResult(Intent.createChooser(intent, "Take your Video to add to your timeline!"), 2);
				}
				else
				{
					FragmentManager fm = getActivity().getSupportFragmentManager();

					LoginRequiredDialog dial = new LoginRequiredDialog();
					dial.show(fm, "fragment_LoginToAttach");        		
				}
				popupWindow.dismiss();

			}
		});

	}
	
	/**
	 * Converts density-independent pixels to whole pixels, rounding to the nearest; at density
	 * 1.5, 5 dp is 7.5 and becomes 8.
	 */
	private int toPx(int n) {
		int pixels = 0;
		pixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n, getActivity().getResources().getDisplayMetrics()));
		return pixels;
	}
	
	/**
	 * Handles the three attach flows by request code: 0 camera photo, 1 gallery pick, 2 recorded
	 * video. Cancelled results are ignored, and each flow checks size and MIME type, builds a
	 * thumbnail and hands an AttachedFile to sendAttachment.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Activity activity = getActivity();
		// Only successful results are processed, so a cancelled capture leaves any empty target
		// file untouched here.
		if(resultCode == activity.RESULT_OK)
		{

            if(requestCode==0){
                // Files over 20,000,000 bytes are rejected with a toast, and a zero length, such
                // as a capture that wrote nothing, is dropped silently.
                int imageSizeInBytes = Integer.parseInt(String.valueOf(new File(mediaPath).length()));
                if(imageSizeInBytes > 20000000)
                {
                    Toast.makeText(getActivity().getApplicationContext(),  getString(R.string.chat_attach_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                if(imageSizeInBytes ==0 )
                    return;
                // The MIME type is guessed only from the file name's extension, so a name with an
                // unknown extension yields null and the attachment is dropped.
                String fileMime=URLConnection.guessContentTypeFromName(mediaPath);
                if(fileMime==null)
                {
                    return;
                }
                int    ancho=200;
                int    alto=200;

                // Decodes a sample of about 200×200, center-crops it to 100×100 while recycling
                // the first bitmap, then turns it upright using the file's EXIF orientation.
                Bitmap preBitmap=ImageUtils.decodeSampledBitmap(mediaPath, ancho, alto);

                Bitmap thumb=ThumbnailUtils.extractThumbnail(preBitmap,100,100, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                Bitmap outBit=ImageUtils.rotateBitmapByExif(mediaPath,thumb);

                // The third argument is 0 in the photo paths and 1 in the video paths.
                AttachedFile media=new AttachedFile(mediaPath,imageSizeInBytes,0,outBit);
                sendAttachment(media,fileMime);
                }
                if(requestCode==1){
                    Uri selectedImageUri = data.getData();
                    String fromRealPath=null;
                    String toRealPath=null;
                    // When the Uri cannot be resolved to a file path, nothing is sent.
                    fromRealPath = UriResolver.getPath(getActivity().getApplicationContext(), selectedImageUri);
                    if(fromRealPath!=null)
                    {
                        int imageSizeInBytes = Integer.parseInt(String.valueOf(new File(fromRealPath).length()));
                        if(imageSizeInBytes > 20000000)
                        {
                            Toast.makeText(getActivity().getApplicationContext(),  getString(R.string.chat_attach_error), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if(imageSizeInBytes ==0 )
                            return;
                        String mediaMime=URLConnection.guessContentTypeFromName(fromRealPath);
                        if(mediaMime==null)
                            return;
                        // The extension is the MIME subtype: "image/jpeg" gives "jpeg" and
                        // "video/mp4" gives "mp4".
                        String extension = mediaMime.substring(mediaMime.lastIndexOf('/') + 1, mediaMime.length());
                        DateFormat dateFormat = DateFormat.getDateTimeInstance();
                        Date date = new Date();
                        String fileName = dateFormat.format(date);
                        String type;
                        if(mediaMime.contains("image")){
                            type="IMG";
                            // The picked file is copied into the app's folder, and mediaPath
                            // points at the copy, so the message refers to the copy.
                            toRealPath=ImageUtils.buildUniqueFilePath(Environment.getExternalStorageDirectory() + "/ShopApp/ShopApp Images", type, fileName, extension);
                            mediaPath=toRealPath;
                            ImageUtils.copyFile(fromRealPath, toRealPath);
                            int    ancho=200;
                            int    alto=200;
                            Bitmap preBitmap=ImageUtils.decodeSampledBitmap(mediaPath, ancho, alto);
                            Bitmap thumb=ThumbnailUtils.extractThumbnail(preBitmap,100,100, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            Bitmap outBit=ImageUtils.rotateBitmapByExif(mediaPath,thumb);
                            AttachedFile media=new AttachedFile(mediaPath,imageSizeInBytes,0,outBit);
                            sendAttachment(media,mediaMime);
                        }else{
                            // Anything not matching "image" is handled as a video, with a video
                            // frame as its thumbnail.
                            type="IMG";
                            toRealPath=ImageUtils.buildUniqueFilePath(Environment.getExternalStorageDirectory() +"/ShopApp/ShopApp Images", type, fileName, extension);
                            mediaPath=toRealPath;
                            String fileMime=URLConnection.guessContentTypeFromName(mediaPath);
                            if(fileMime==null)
                            {
                                return;
                            }
                            ImageUtils.copyFile(fromRealPath, toRealPath);

                            Bitmap outBit=ThumbnailUtils.createVideoThumbnail(mediaPath,MediaStore.Video.Thumbnails.MINI_KIND);
                            AttachedFile media=new AttachedFile(mediaPath,imageSizeInBytes,1,outBit);
                            sendAttachment(media,fileMime);
                        }
                    }
                }
                if(requestCode==2)
                {
                    // The same size, empty and MIME checks as the camera photo, then a video frame
                    // is used as the thumbnail.
                    int imageSizeInBytes = Integer.parseInt(String.valueOf(new File(mediaPath).length()));
                    if(imageSizeInBytes > 20000000)
                    {
                        Toast.makeText(getActivity().getApplicationContext(),  getString(R.string.chat_attach_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(imageSizeInBytes ==0 )
                        return;
                    String fileMime=URLConnection.guessContentTypeFromName(mediaPath);
                    if(fileMime==null)
                    {
                        return;
                    }
                    Bitmap outBit=ThumbnailUtils.createVideoThumbnail(mediaPath,MediaStore.Video.Thumbnails.MINI_KIND);
                    AttachedFile media=new AttachedFile(mediaPath,imageSizeInBytes,1,outBit);
                    sendAttachment(media,fileMime);
                }

		}
	}

	/**
	 * Resumes the service's existing session rather than running the timetable check again.
	 */
	void reconnect() {
		Toast.makeText(context, getString(R.string.chat_reconnecting), Toast.LENGTH_LONG).show();
		chatService.resumeSession();
	}

	/**
	 * The service builds the message; a null result, or no bound service, means nothing is shown,
	 * but the field is cleared either way.
	 */
	void sendMessage(String message) {
		MessageChat msg = null;
		if(chatService != null)
			msg = chatService.createMessage(message);
		if(msg!=null) {
			addMessage(msg);
			scrollToBottom();
		}
		writeEdit.setText("");
	}
	
	/**
	 * Forwards an already-built message to the service; with no bound service it is dropped.
	 */
	public void saveMessage(MessageChat message) {
		if(chatService != null)
			chatService.sendMessage(message);
	}

	/**
	 * Dropped when no service is bound, so typing status before connecting has no effect.
	 */
	void sendStatus(String status) {
		if(chatService != null)
			chatService.sendTypingStatus(status);
	}

	/**
	 * Slides the status bar in from one of its own widths to the left over 500 ms.
	 */
	void showStatusBar() {
		TranslateAnimation a = new TranslateAnimation(
		        Animation.RELATIVE_TO_SELF, -1.0f, 
		        Animation.RELATIVE_TO_SELF, 0.0f, 
		        Animation.RELATIVE_TO_SELF, 0.0f, 
		        Animation.RELATIVE_TO_SELF, 0.0f);
	    a.setDuration(500);
	    statusLayout.setAnimation(a);
	    statusLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Slides the status bar out to the left over 500 ms while setting it GONE at once.
	 */
	void hideStatusBar() {
		TranslateAnimation a = new TranslateAnimation(
		        Animation.RELATIVE_TO_SELF, 0.0f, 
		        Animation.RELATIVE_TO_SELF, -1.0f, 
		        Animation.RELATIVE_TO_SELF, 0.0f, 
		        Animation.RELATIVE_TO_SELF, 0.0f);
		a.setDuration(500);
	    statusLayout.setAnimation(a);
	    statusLayout.setVisibility(View.GONE);
	}

	/**
	 * Builds a user message for a local media file with a key from the service as its id, then
	 * stores and shows it; nothing happens when no service is bound.
	 */
	void sendAttachment(AttachedFile file, String fileMime) 
	{
		if(chatService != null) {
			String key = chatService.pushMessageKey();
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
			Date date = new Date();
			// The timestamp field holds epoch milliseconds as text, which loadMessages later
			// parses for the header date; the display time uses HH:mm:ss.
			MessageChat msg = new MessageChat("", "", file.getMediaPath(), "user", "false", String.valueOf(System.currentTimeMillis()), df.format(date), "", 0);
			msg.setIdMessage(key);
			msg.setMime_type(fileMime);
			msg.setMedia_info(file);
			addMessage(msg);
			scrollToBottom();
		}
	}
	
	/**
	 * Inserts the message, then refreshes the list exactly as loadMessages does and returns the
	 * same value.
	 */
	int addMessage(MessageChat message) {
		ChatDatabase db = new ChatDatabase(getActivity());
		db.open();
		db.insertMessage(message);
		//TODO: limitar las consultas
		final Cursor cursor = db.getLastMessages(pageSize);
		// The total count decides whether older rows exist beyond the current page.
		int numMessages = db.getMessageCount();
		
		// With more rows than the page, the first cursor row's millisecond timestamp is shown as
		// dd/MM/yyyy above the list; a non-numeric timestamp is only logged and leaves the label
		// as it was.
		if(numMessages>pageSize){
			cursor.moveToFirst();
			String timContact=cursor.getString(cursor.getColumnIndex("timestamp"));
			long timestamp;
			try {
				timestamp = Long.parseLong(timContact);
				String fileName = new SimpleDateFormat("dd/MM/yyyy").format(new Date(timestamp));
				headerDate.setText(fileName);
				headerDate.setVisibility(View.VISIBLE);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			loadMoreButton.setVisibility(View.VISIBLE);
		}else{
			loadMoreButton.setVisibility(View.GONE);
			headerDate.setVisibility(View.GONE);
		}

		// changeCursor closes the cursor it replaces.
		adapter.changeCursor(cursor);
		db.close();
		
		// Returns total minus pageSize plus 20; for example, 45 messages with pageSize 40 gives
		// 25.
		return numMessages+20-pageSize;
	}
	
	/**
	 * Queries the last pageSize messages and the total count, shows the load-more header only when
	 * rows are hidden, and swaps the cursor into the adapter.
	 */
	int loadMessages() {
		ChatDatabase db = new ChatDatabase(getActivity());
		db.open();
		final Cursor cursor = db.getLastMessages(pageSize);	
		int numMessages = db.getMessageCount();
		
		if(numMessages>pageSize){
			cursor.moveToFirst();
			String timContact=cursor.getString(cursor.getColumnIndex("timestamp"));
			long timestamp;
			try {
				timestamp = Long.parseLong(timContact);
				String fileName = new SimpleDateFormat("dd/MM/yyyy").format(new Date(timestamp));
				headerDate.setText(fileName);
				headerDate.setVisibility(View.VISIBLE);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			loadMoreButton.setVisibility(View.VISIBLE);
		}else{
			loadMoreButton.setVisibility(View.GONE);
			headerDate.setVisibility(View.GONE);
		}
		adapter.changeCursor(cursor);
		db.close();
		
		// The load-more handler reads this value as the number of rows that were hidden before the
		// last page increase.
		return numMessages+20-pageSize;
	}

	/**
	 * Posting delays the selection until the list has laid out the new cursor, so the count and
	 * position match the refreshed rows.
	 */
	void scrollToBottom() {
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(adapter.getCount() - 1);
			}
		});
	}
	
	/**
	 * Posted for the same reason as scrollToBottom; p counts the header row as position 0.
	 */
	void scrollToPosition(final int p) {
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(p);
			}
		});
	}

}
