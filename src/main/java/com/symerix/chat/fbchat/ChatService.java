/*
 * Runs the chat session in the background and reports to the UI through broadcasts. Startup is a
 * chain of asynchronous steps. onStartCommand picks a user id and requestCustomerToken posts to
 * the chat server. CustomerTokenCallback feeds handleCustomerToken, SessionTokenCallback feeds
 * authenticateFirebase, FirebaseAuthHandler calls openChatSession, and OpenSessionCallback stores
 * sessionId and calls listenAgentStatus. Each step reads fields the previous one set
 * (chatServerUrl, firebaseUrl, sessionId), so the steps only work in this order. Any failure
 * broadcasts ERROR and stops the service. Afterwards onConnectionStatusChanged subscribes to
 * messages and typing, and incoming messages are stored, marked received and shown.
 */
package com.symerix.chat.fbchat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.firebase.client.Firebase;
import com.firebase.client.ServerValue;
import com.firebase.security.token.JWTParser;
import com.symerix.R;
import com.symerix.chat.ChatActivity;
import com.symerix.chat.MessageChat;
import com.symerix.chat.MessageChatDefinition;
import com.symerix.chat.database.ChatDatabase;
import com.symerix.chat.fbchat.listeners.AgentStatusListener;
import com.symerix.chat.fbchat.listeners.AgentTypingListener;
import com.symerix.chat.fbchat.listeners.ConnectedListener;
import com.symerix.chat.fbchat.listeners.MessagesListener;
import com.symerix.chat.http.JsonPostTask;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.codec.HashUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

// Servicio que se encarga del consumo de los servicios del chat en segundo plano
public class ChatService extends Service {

	// --ESTADOS UI
	public static final int IDLE = 0; // Sin timeout de cierre ni notificaciones

	// --ESTADOS CONEXION
	public static final int DISCONNECTED = 0;
	/**
	 * Connection states kept in connectionState; they are separate from the broadcast codes below,
	 * which reuse the same small numbers under the "state" intent extra.
	 */
	public static final int CONNECTED = 1;
	public static final int ENDING = 2;
	public static final int CONNECTING =3;

	// --FROM SESSION
	public static final int SESSION_DATA = 0; //Sesion OK!, y toda la info necesaria
	public static final int SESSION_END = 2; //Fin de la sesion de chat
	
	// --SOLO DE FIREBASE
	public static final int NEW_MESSAGE = 3; //Llego un nuevo mensaje desde Firebase
	public static final int MESSAGES_READ = 4; //Cambio el estado de los mensajes enviados
	
	// --SOLO DE TYPING
	public static final int AGENT_STOP_TYPING = 6;
	public static final int AGENT_START_TYPING = 7;
	
	// --COMUNES
	public static final int ERROR = 1; //Error general, obtencion de token u obtencion session
	/**
	 * Broadcast by validateSession when the server answers with session id "-1".
	 */
	public static final int SESSION_TIMEOUT = 8;
	
	/**
	 * Built during construction, so timeoutTask runs on the thread that created the service;
	 * setUiState posts and cancels it here, and onDestroy clears it.
	 */
	private final Handler handler = new Handler();
	private final Runnable timeoutTask = new SessionTimeoutTask(this);
	
	//-------
	private static int uiState; // Estado del servicio en relacion a la actividad de la UI
	/**
	 * Set by openChatSession and sent again by resumeSession together with the current sessionId.
	 */
	private String customerToken; // Token usado para abrir y reanudar la sesion
	private String firebaseUrl;
	private String chatServerUrl;
	/**
	 * Package-private so OpenSessionCallback and ResumeSessionCallback can write the server's
	 * reply here before validateSession checks it.
	 */
	String sessionId;
	/**
	 * Replaced in onStartCommand by the hex MD5 of the user name or by a random UUID.
	 */
	String userId = "guest_android";
	private String displayName = "Guest Android";
	/**
	 * Read and written by onConnectionStatusChanged, resumeSession and ResumeSessionCallback to
	 * decide which status changes take effect.
	 */
	int connectionState = DISCONNECTED;
	
	//-------
	private final IBinder binder = new ChatBinder(this);
	
	//-------Acceso a settings AppPreferences
	AppPreferences settings;

	//-------Listeners registrados en Firebase
	private Firebase fConnectedRef;
	/**
	 * Kept across subscribeToMessages calls, while the message and typing listeners are rebuilt on
	 * every call.
	 */
	private ConnectedListener connectedListener;
	private Firebase fbMessages;
	private MessagesListener messagesListener;
	private Firebase fbTyping;
	private AgentTypingListener typingListener;

	public String getFirebaseUrl() {
		return firebaseUrl;
	}

	public String getSessionId() {
		return this.sessionId;
	}
	
	public String getChatUserId(){
		return this.userId;
	}
	
	public int getConnectionState(){
		return this.connectionState;
	}

	/** Called when the service is first created. */
	@Override
	public void onCreate() {
		super.onCreate();

		// Must run before any Firebase reference is built, since later methods create Firebase
		// objects throughout.
		Firebase.setAndroidContext(this); //Siempre en el createChat
		Log.d("ChatService", "on CREATE Service");
		settings = new AppPreferences(this);
		uiState = IDLE;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The pending timeout and any other queued callbacks are dropped so nothing runs against
		// the service after it is destroyed.
		this.handler.removeCallbacks(this.timeoutTask);
		this.handler.removeCallbacksAndMessages(null);
		Log.d("ChatService",
				"ON DESTROY! Chat:" + String.valueOf(settings.isChatOn()));
		settings.setChatOn(false);
		// Takes every Firebase connection of the app offline; authenticateFirebase calls goOnline
		// again on the next start.
		Firebase.goOffline();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same ChatBinder, and clients call the service directly through
		// getService.
		return this.binder;
		
	}
	

	/**
	 * Inicializa del servicio completo asi como la obtencion de un C_TOKEN.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Autorizo a firebase async -> process ------------ Desbloqueado para
		// UI
		if(settings.isLogged())
		{
			// Logged-in users get a stable id, the hex MD5 of their user name, so the same user
			// maps to the same /users node on every start.
			userId = HashUtils.toHexString(HashUtils.md5(settings.getUserName()));// en realidad es el HASH!
			displayName = settings.getUserDisplayName();
		}
		else
		{
			// Guests get a new random UUID on every start command, so each start writes a
			// different /users node.
			userId = UUID.randomUUID().toString();
			displayName = settings.getUserDisplayName();
		}
		// Only starts the asynchronous chain; onStartCommand returns before any token arrives.
		requestCustomerToken();
		return START_NOT_STICKY; // Si se mata no se reinicia
	}
	

	private void requestCustomerToken() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appid", "YOUR_APP_ID");
		params.put("userid", userId);
		params.put("userdisplayname", displayName);
		params.put("role", "user");
		String deviceDefaultLang = Locale.getDefault().getLanguage();
		// Only Spanish and Portuguese pass through, and matches needs the whole string to equal
		// them; any other device language, for example "en", is sent as "es".
		deviceDefaultLang = (deviceDefaultLang.matches("es") || deviceDefaultLang
				.matches("pt")) ? deviceDefaultLang : "es";
		params.put("lang", deviceDefaultLang);

		JsonPostTask downloader = new JsonPostTask(params,
				new CustomerTokenCallback(this));
		// The reply goes to CustomerTokenCallback, which calls handleCustomerToken.
		downloader.execute("https://chatserver.example:1338/" + "createCustomerToken");
	}

	/**
	 * Reads the JWT payload "d" for the token provider and chat server URLs, then posts the
	 * customer token to the provider. A failed decode or a missing "d" object (optJSONObject then
	 * returns null) ends in the catch, which broadcasts ERROR and stops.
	 */
	final void handleCustomerToken(String cusToken) {
		
			String tokenService = "";
			try {
				JSONObject tokenJson = JWTParser.decode(cusToken);
				tokenService = tokenJson.optJSONObject("d").optString(
						"token_provider_url");
				// Kept for openSession and resumeSession, whose endpoint names are appended
				// directly with no separator added.
				chatServerUrl = tokenJson.optJSONObject("d").optString(
						"chat_server_url");
			} catch (Exception e) 
			{
				broadcastState(ChatService.ERROR, null, getString(R.string.chat_error_2));
				stopSelf();
				return;
			}

			HashMap<String, String> data = new HashMap<String, String>();
			data.put("customer_token", cusToken);

			JsonPostTask downloader = new JsonPostTask(data,
					new SessionTokenCallback(this));
			// "getToken" is appended the same way to token_provider_url, and SessionTokenCallback
			// receives the reply.
			downloader.execute(tokenService + "getToken");

	}
	
	// Autoriza a firebase con el nuevo TOKEN y luego llama a openSession
	final void authenticateFirebase(String firebaseToken) {
		Firebase.goOnline(); //Siempre desbloqueado, monitorea conexion
		// Autoriza a firebase y si todo va bien ahora hay callback! de onAuth
		JSONObject token = JWTParser.decode(firebaseToken);

		String appId = null;
		try {
			appId = token.optJSONObject("d").optString("app_id");
			// Root, app path, a slash, then app id: root "R", path "P" and id "7" give "RP/7".
			// Every later Firebase path is built from this value.
			firebaseUrl = token.optJSONObject("d").optString("fb_root_url")
					+ token.optJSONObject("d").optString("fb_app_path") + "/"
					+ appId;
		} catch (Exception e) 
		{
			broadcastState(ERROR, null, getString(R.string.chat_error_4));
			stopSelf();
			return;
		}

		Firebase item = new Firebase(firebaseUrl);
		// Clears any earlier authentication before using the new token; FirebaseAuthHandler then
		// continues with openChatSession or reports ERROR.
		item.unauth();
		item.authWithCustomToken(firebaseToken,
				new FirebaseAuthHandler(this, firebaseToken));

	}

	// Inicia la session de Chat!
	final void openChatSession(String customerToken) {
		this.customerToken = customerToken; // Este token se usara para el resumeSession
		HashMap<String, String> data = new HashMap<String, String>();
		// The token sent here is the one FirebaseAuthHandler passes, the same token that
		// authenticated Firebase; OpenSessionCallback handles the reply.
		data.put("token", customerToken);

		JsonPostTask downloader = new JsonPostTask(data,
				new OpenSessionCallback(this));
		downloader.execute(chatServerUrl + "openSession");
	}

	/**
	 * Checks the session id reply. "-1" broadcasts SESSION_TIMEOUT, and "-2", "-3" or "-4"
	 * broadcast ERROR; both cases stop the service and return false. Any other value returns true,
	 * including the empty string optString gives for a missing response. Callers return at once on
	 * false.
	 */
	final boolean validateSession() {
		if (sessionId.equalsIgnoreCase("-1")) 
		{
			broadcastState(SESSION_TIMEOUT, null,  getString(R.string.chat_error_1));
			stopSelf();
			return false;
		}
		if (sessionId.equalsIgnoreCase("-2")||
			sessionId.equalsIgnoreCase("-3")||
			sessionId.equalsIgnoreCase("-4"))
		{
			broadcastState(ERROR, null, getString(R.string.chat_error_0));
			stopSelf();
			return false;
		}
			
		else return true;
	}

	
	/**
	 * Watches agent_status under the active session, and AgentStatusListener receives the service
	 * instance. firebaseUrl and sessionId must already be set.
	 */
	final void listenAgentStatus() {
		Firebase fbAgentStatus = new Firebase(firebaseUrl
				+ "/sessions/active_sessions/" + sessionId + "/agent_status");
		fbAgentStatus.addValueEventListener(new AgentStatusListener(this));
	}

	// Escucha la conexion, los mensajes de la sesion y si el agente esta escribiendo
	private void subscribeToMessages() {
		// Detaches the listeners of any earlier call first, so a repeat call after a reconnect
		// does not register each listener twice.
		if (fConnectedRef != null) fConnectedRef.removeEventListener(connectedListener);
		if (fbMessages != null) fbMessages.removeEventListener(messagesListener);
		if (fbTyping != null) fbTyping.removeEventListener(typingListener);

		Firebase fbRef = new Firebase(firebaseUrl);
		// .info/connected at the database root reports the client's own connection state to
		// ConnectedListener.
		fConnectedRef = fbRef.getRoot().child(".info/connected");
		if (connectedListener == null) connectedListener = new ConnectedListener(this);
		fConnectedRef.addValueEventListener(connectedListener);
		
		// Writes presence and device info as soon as subscribing starts; it uses sessionId, which
		// must already be valid.
		updateUserPresence("online");
		
		fbMessages = new Firebase(firebaseUrl
				+ "/sessions/active_sessions/" + sessionId + "/messages");
		messagesListener = new MessagesListener(this);
		// A child listener is called for each existing message under the session and then for each
		// new one.
		fbMessages.addChildEventListener(messagesListener);

		fbTyping = new Firebase(firebaseUrl
				+ "/sessions/active_sessions/" + sessionId + "/agent_typing");
		typingListener = new AgentTypingListener(this);
		fbTyping.addValueEventListener(typingListener);
	}

	/**
	 * Merges presence fields into /users/<userId> with updateChildren, so other fields there are
	 * kept. It also adds a new connection entry stamped with server time and writes device details
	 * under the session's user_info. "last_online" is only added when the status is "offline".
	 */
	private void updateUserPresence(String online_off) {
		Firebase fbRef = new Firebase(firebaseUrl + "/users/" + userId);
		Map<String, Object> presence = new HashMap<String, Object>();
		presence.put("active_session", this.sessionId);
		presence.put("display_name", this.displayName);
		presence.put("status", online_off);
		if (online_off.equalsIgnoreCase("offline"))
			presence.put("last_online", ServerValue.TIMESTAMP);
		fbRef.updateChildren(presence);
		
		Map<String, Object> connection= new HashMap<String, Object>();
		connection.put("began",ServerValue.TIMESTAMP);
		connection.put("session",sessionId);
		// push() creates a new uniquely keyed child on each call, so connections gain one entry
		// per call.
		fbRef.child("connections").push().updateChildren(connection);
		
		
		Firebase fbSession = new Firebase(getFirebaseUrl())
				.child("sessions").child("active_sessions")
				.child(getSessionId());
		String gcmId = settings.getPushToken();
		String sdkVer = android.os.Build.VERSION.RELEASE;
		String device = android.os.Build.MANUFACTURER + " - "
				+ android.os.Build.MODEL;
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("is_mobile", true);
		info.put("client_type", "native");
		info.put("device", device);
		info.put("push_token", gcmId);
		info.put("software_version", sdkVer);
		info.put("user_agent", "android-app");
		fbSession.child("user_info").updateChildren(info);
	}

	/**
	 * Sets received and a local HH:mm:ss time on one message through updateChildren, leaving its
	 * other fields untouched. The time comes from the device clock with no date.
	 */
	private void markMessageReceived(String messageId) {
		Firebase fbRef = new Firebase(firebaseUrl
				+ "/sessions/active_sessions/" + sessionId + "/messages/"
				+ messageId);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		java.util.Date myDate = new java.util.Date();
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("received", true);
		values.put("received_time", sdf.format(myDate));
		fbRef.updateChildren(values);
	}

	/**
	 * Asks the chat server to resume the current session with the stored token.
	 * ResumeSessionCallback replaces sessionId with the reply and, if it is valid, sets CONNECTED
	 * again.
	 */
	public void resumeSession() {
		this.connectionState = ChatService.CONNECTING;
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("token", this.customerToken);
		data.put("currentsession", this.sessionId);

		JsonPostTask downloader = new JsonPostTask(data,
				new ResumeSessionCallback(this));
		downloader.execute(chatServerUrl + "resumeSession");
	}
	
	//Solo cuando cambia la conexion
	
	public void onConnectionStatusChanged(String status)
	{
		// Acts only on a change. "online" while not CONNECTED subscribes and announces
		// SESSION_DATA; "offline" and "failure" act only while CONNECTED. Example: DISCONNECTED
		// then "online" gives CONNECTED, a second "online" is ignored, and "failure" moves to
		// CONNECTING and calls resumeSession.
		if(status.equalsIgnoreCase("online")&&this.connectionState!=ChatService.CONNECTED)
		{
			subscribeToMessages(); //Desbloqueada hasta el final
			this.connectionState = ChatService.CONNECTED;
			HashMap<String, String> extras = new HashMap<String, String>();
			extras.put("user_id", userId);
			extras.put("agent_name", "completar!");
			extras.put("sessionId", sessionId);
			broadcastState(SESSION_DATA,extras,null);
			// setUiState posts the close timeout only while this flag is on.
			settings.setChatOn(true);
		}
		else
		if(status.equalsIgnoreCase("offline")&&this.connectionState==ChatService.CONNECTED)
		{
			// ENDING is not CONNECTED, so a later "online" would subscribe again.
			this.connectionState = ChatService.ENDING;
			broadcastState(SESSION_END,null,getString(R.string.chat_end));
			settings.setChatOn(false);
		}
		else
		if(status.equalsIgnoreCase("failure")
				&&this.connectionState==ChatService.CONNECTED)
		{
			this.connectionState = ChatService.CONNECTING;
			Toast.makeText(this, getString(R.string.chat_reconnecting),
					Toast.LENGTH_LONG).show();
			// resumeSession sets CONNECTING again and waits for ResumeSessionCallback.
			resumeSession();
		}
	}
	
	
	public void broadcastTypingState(boolean isTyping)
	{
		if (isTyping)
			broadcastState(AGENT_START_TYPING,null,null);
		else
			broadcastState(AGENT_STOP_TYPING,null,null);
	}
	
	public void showMessage(MessageChat message)
	{
		// A message with a non-text MIME type and no thumbnail yet goes to a background thread
		// that downloads the thumbnail before storing. Text messages, messages with no MIME type
		// and messages that already hold a thumbnail are stored at once.
		if((message.getMime_type()!=null)&&
		   (!message.getMime_type().contains("text"))&&	
		   (message.getMedia_info().getThumbImage()==null))
		{
			new Thread(new ThumbnailLoader(this,message)).start();
		}
		else
		{
			storeAndShowMessage(message);
		}
	}
	
	
	/**
	 * Fetches and decodes an image over HTTP and returns null when the connection fails or the
	 * data does not decode. It blocks on the network, so it must run off the main thread, as
	 * ThumbnailLoader runs it.
	 */
	Bitmap downloadBitmap(String url) {
	    Bitmap image = null;
	    HttpURLConnection connection = null;
	    InputStream input = null;

	    try {
	        URL urlConnection = new URL(url);
	        connection = (HttpURLConnection) urlConnection
	                .openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        input = connection.getInputStream();
	        image = BitmapFactory.decodeStream(input);

	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        // The stream is closed and the connection released whether or not decoding succeeded.
	        if (input != null) {
	            try {
	                input.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        if (connection != null) connection.disconnect();
	    }
	    return image;
	}
	
	/**
	 * Runs on the caller's thread or on a ThumbnailLoader thread. Inserts the message only if its
	 * id is not yet stored, marks unreceived agent messages as received in Firebase and bumps the
	 * message counter. Then it broadcasts NEW_MESSAGE while uiState is IDLE, or posts a
	 * notification otherwise.
	 */
	void storeAndShowMessage(MessageChat message)
	{
		ChatDatabase dbManager = new ChatDatabase(getApplicationContext());
		dbManager.open();
		//Revisar si chat ya existe (por las descargas de thumbnail)
		if(!dbManager.hasMessage(message.getIdMessage()))
		{
			dbManager.insertMessage(message);
		}
		dbManager.close();
		
		//Marcar como recibido los mensajes del agente
		if(message.getOrigin().equalsIgnoreCase("agent")&&(!message.isReceived()))
		{
			markMessageReceived(message.getIdMessage());
		}
		
		//Actualizar contador de notificaciones
		this.settings.setChatNumMessages(this.settings.getChatNumMessages()+1);
		
		//Actualizar vista o mostrar NOTIFICACION segun el estado de la UI
		if(uiState==IDLE)
			broadcastState(NEW_MESSAGE,null,null);
		else 
			showNewChatNotification();
	
	}

	/**
	 * Only user-sent messages that arrive flagged as received are updated. The local status
	 * becomes STATUS_RECEIVED, and MESSAGES_READ is broadcast only while uiState is IDLE.
	 */
	public void markMessageRead(MessageChat message) {
		if(message.isReceived()&&(message.getOrigin().equalsIgnoreCase("user")))
		{
			ChatDatabase dbManager = new ChatDatabase(getApplicationContext());
			dbManager.open();
			dbManager.updateStatus(message.getIdMessage(), MessageChat.STATUS_RECEIVED); // leido
			dbManager.close(); 
			if(uiState==IDLE) broadcastState(MESSAGES_READ,null,null);
		}
	}

	
	/**
	 * Shows the toast first when one is given, then sends one broadcast with the code under
	 * "state" and each extra as a string extra. The iterator removes each entry it copies, so the
	 * caller's extras map is empty afterwards.
	 */
	final void broadcastState(int state,HashMap<String,String> extras,String toastMessage) {
		//Solo algunos mensajes "esSession" tienen el toastMessage (ERROR,SESSION_ERROR)
		if(toastMessage!=null) Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
				
		Intent intentBroadcastState = new Intent();
		intentBroadcastState.setAction("com.nubo.symerix.chatbroadcast");
		intentBroadcastState.putExtra("state", state);
		if (extras!=null) {
			Iterator<Map.Entry<String, String>> it = extras.entrySet().iterator();
	        while (it.hasNext()) {
	            Map.Entry<String,String> pairs = (Map.Entry<String,String>)it.next();
	            intentBroadcastState.putExtra(pairs.getKey(), pairs.getValue());
	            it.remove();
	        }
        } 
		sendBroadcast(intentBroadcastState);
	}
	
	/**
	 * Uses the fixed id 8, so each new message replaces the previous chat notification instead of
	 * adding another. Tapping it opens ChatActivity in single-top mode, and the notification
	 * cancels itself.
	 */
	private void showNewChatNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent launchAppIntent = new Intent(this, ChatActivity.class);
		launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its
		// extras.
		PendingIntent notificIntent = PendingIntent.getActivity(this, 0,
				launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);

		Notification notification = builder
				.setContentTitle(getString(R.string.notification_new_chat_title))
				.setContentText(getString(R.string.notification_new_chat_text))
				.setSmallIcon(R.drawable.ic_notificacion_b)
				.setColor(getResources().getColor(R.color.Pink1))
				.setContentIntent(notificIntent).build();
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(8, notification);
	}
	
	
	/**
	 * IDLE cancels every pending timeout. Any other value posts SessionTimeoutTask 300000 ms
	 * later, but only while the chat is on. Each non-IDLE call posts another run, and one IDLE
	 * call removes all of them.
	 */
	public void setUiState(int state)
	{
		ChatService.uiState = state;
		if(state == IDLE)
		{
			this.handler.removeCallbacks(this.timeoutTask);
		}
		else //5 minutos
		{
			if(settings.isChatOn()) this.handler.postDelayed(this.timeoutTask, 300000L);
		}
	}

	/**
	 * "idle" writes false to user_typing and any other status writes true. If building the
	 * reference fails, it broadcasts ERROR and stops the service.
	 */
	public void sendTypingStatus(String status) {
		try
		{
			Firebase fbTyping = new Firebase(firebaseUrl
					+ "/sessions/active_sessions/" + this.sessionId
					+ "/user_typing");
			if (status.equalsIgnoreCase("idle"))
				fbTyping.setValue(false);
			else
				fbTyping.setValue(true);
		}
		catch(Exception e)
		{
			broadcastState(ERROR, null,  getString(R.string.chat_error_0));
			stopSelf();
			e.printStackTrace();
		}
	}

	/**
	 * Builds a user-origin message stamped with the current time. It reserves a Firebase key with
	 * push(), uses it as the message id, then writes the message asynchronously. The message is
	 * returned before the write finishes, and PushCompletionListener later sets it to STATUS_SENT.
	 * Returns null after broadcasting ERROR and stopping if the reference cannot be built.
	 */
	public MessageChat createMessage(String txtMessage) {
		//Guardando en FIREBASE
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		java.util.Date myDate = new java.util.Date();
		MessageChat newMessage;
		newMessage = new MessageChat("", "", txtMessage,
				"user", "false", String.valueOf(System
						.currentTimeMillis()), sdf.format(myDate), "", 0);

		final String key;
		Firebase fbNewMessage;
		try
		{
			fbNewMessage = new Firebase(this.firebaseUrl
				+ "/sessions/active_sessions/" + this.sessionId
				+ "/messages").push();
		}
		catch(Exception e)
		{
			broadcastState(ERROR, null,  getString(R.string.chat_error_0));
			stopSelf();
			return null;
		}
		// push() generates the key locally, so the id is known before anything reaches the server.
		key = fbNewMessage.getKey();
		newMessage.setIdMessage(key);
		
		fbNewMessage.setValue(new MessageChatDefinition(newMessage),
				new PushCompletionListener(this,key, newMessage));
		return newMessage;
	}
	
	/**
	 * Reserves a new message key under the session without writing anything. sendMessage writes to
	 * the child named by a message's id, so a key from here can be set as that id first.
	 */
	public String pushMessageKey()
	{
		Firebase fbNewMessage;
		fbNewMessage = new Firebase(this.firebaseUrl + "/sessions/active_sessions/" + this.sessionId + "/messages").push();
		return fbNewMessage.getKey();
	}
	
	/**
	 * Writes the whole message at its existing id, replacing whatever is stored there;
	 * UpdateCompletionListener marks it STATUS_SENT on success.
	 */
	public void sendMessage(MessageChat messageToSend)
	{
		Firebase fbNewMessage = new Firebase(this.firebaseUrl
				+ "/sessions/active_sessions/" + this.sessionId
				+ "/messages").child(messageToSend.getIdMessage());
		fbNewMessage.setValue(new MessageChatDefinition(messageToSend),
				new UpdateCompletionListener(this,messageToSend));
	}
	
}
