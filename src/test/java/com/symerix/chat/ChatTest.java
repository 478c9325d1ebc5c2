/*
 * Runs the chat screen and ChatService together under Robolectric. The test takes the system's
 * part, binding and starting the service and delivering results and broadcasts, and the agent's
 * part, writing into the session's Firebase nodes, setting the chat server up through its console
 * endpoint and uploading media. setUp clears the static ChatFragment.chatService and posts an
 * all-day timetable with an online agent, and tearDown destroys any service left. openChat has to
 * come before connect, and agent() and users() need a service that already has a session id.
 * Asynchronous work is awaited with TestHost.waitFor or by idling the main looper before
 * asserting.
 */
package com.symerix.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ServerValue;
import com.firebase.client.ValueEventListener;
import com.symerix.AppTestRunner;
import com.symerix.R;
import com.symerix.TestHost;
import com.symerix.chat.database.ChatDatabase;
import com.symerix.chat.fbchat.ChatService;
import com.symerix.company.contact.ContactActivity;
import com.symerix.login.LoginActivity;
import com.symerix.prefs.AppPreferences;
import com.symerix.volley.VolleySingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The chat against the stub server's chat and media servers, with the test playing the agent
 * through the Firebase stand-in and the agents' console, and the system starting the chat service.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

    /**
     * Made by prepareService for each openChat or attempt; tearDown destroys it unless a test has
     * set it to null.
     */
    private ServiceController<ChatService> service;
    /**
     * Controller of the chat screen in use; view() and the list helpers all read through it.
     */
    private ActivityController<ChatActivity> chat;

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        // A static field lives on across tests in the same JVM, so a service bound in an earlier
        // test is cleared before this one.
        ChatFragment.chatService = null;
        // Every day is open from 00:00 to 24:00, so the chat counts as open whatever day the test
        // runs, with both chat and media servers running.
        console("{\"running\": true, \"media_running\": true, \"agent_id\": \"marta\", \"status\": \"online\","
                + " \"timetable\": {\"mon\": \"00:00-24:00\", \"tue\": \"00:00-24:00\", \"wed\": \"00:00-24:00\","
                + " \"thu\": \"00:00-24:00\", \"fri\": \"00:00-24:00\", \"sat\": \"00:00-24:00\", \"sun\": \"00:00-24:00\"}}");
    }

    @After
    public void tearDown() {
        // Destroying here ends a session left open by a test, and the static field is cleared
        // again afterwards.
        if (service != null) service.destroy();
        ChatFragment.chatService = null;
    }

    @Test
    public void guestGivesANameAndTalksOnceTheAgentIsOnline() throws Exception {
        Activity contact = Robolectric.buildActivity(ContactActivity.class).setup().get();
        contact.findViewById(R.id.layout_contact_chat).performClick();
        Intent chatIntent = TestHost.nextStarted(contact);
        // The contact screen's chat entry starts ChatActivity, and that same intent opens the chat
        // below.
        assertEquals(ChatActivity.class.getName(), chatIntent.getComponent().getClassName());
        openChat(chatIntent);
        // A guest sees the name field.
        assertEquals(View.VISIBLE, view(R.id.layout_chat_name_not_logged).getVisibility());

        ((EditText) view(R.id.et_chat_name_not_logged)).setText("  ");
        // A name made only of spaces counts as no name.
        view(R.id.layout_chat_connect).performClick();
        // Waiting for the button to be enabled again means the attempt is over: an error toast and
        // no service start.
        TestHost.waitFor(() -> view(R.id.layout_chat_connect).isEnabled());
        assertEquals(string(R.string.chat_not_logged_not_name_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).peekNextStartedService());

        connect("Ana Guest");
        // After connecting, the connect button stays until the agent takes the session.
        assertEquals(View.VISIBLE, view(R.id.layout_chat_connect).getVisibility());
        // The agent going online shows the write bar, turns the chat-on preference on and records
        // the guest's display name and online status under users.
        agent().child("agent_status").setValue("online");
        TestHost.waitFor(() -> view(R.id.layout_chat_write).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.layout_chat_connect).getVisibility());
        assertTrue(new AppPreferences(app()).isChatOn());
        assertEquals("Ana Guest", read(users().child(service.get().getChatUserId()).child("display_name")));
        assertEquals("online", read(users().child(service.get().getChatUserId()).child("status")));

        agent().child("agent_status").setValue("offline");
        TestHost.waitFor(() -> view(R.id.layout_chat_connect).getVisibility() == View.VISIBLE);
        // The agent going offline ends the chat with the chat_end toast and brings connect back.
        assertEquals(string(R.string.chat_end), ShadowToast.getTextOfLatestToast());
        String session = service.get().getSessionId();
        view(R.id.layout_chat_connect).performClick();
        TestHost.waitFor(() -> view(R.id.layout_chat_write).getVisibility() == View.VISIBLE);
        // Connecting again after the agent left reuses the same session id instead of opening a
        // new one.
        assertEquals(session, service.get().getSessionId());
    }

    @Test
    public void closedTimetableNoAgentAndServerErrorLeaveTheConnectButton() throws Exception {
        // With an empty timetable the chat is closed: a toast and no service start.
        console("{\"timetable\": {}}");
        openChat(new Intent(app(), ChatActivity.class));
        ((EditText) view(R.id.et_chat_name_not_logged)).setText("Ana");
        view(R.id.layout_chat_connect).performClick();
        TestHost.waitFor(() -> view(R.id.layout_chat_connect).isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Our chat is closed now"));
        assertNull(shadowOf(app()).peekNextStartedService());

        // The timetable is open again, but the agent's status is offline.
        console("{\"timetable\": {\"mon\": \"00:00-24:00\", \"tue\": \"00:00-24:00\", \"wed\": \"00:00-24:00\","
                + " \"thu\": \"00:00-24:00\", \"fri\": \"00:00-24:00\", \"sat\": \"00:00-24:00\", \"sun\": \"00:00-24:00\"},"
                + " \"agent_id\": \"marta\", \"status\": \"offline\"}");
        attempt("Ana");
        // The service stops itself, and idling the looper then runs the screen updates it posted.
        TestHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.chat_error_1), ShadowToast.getTextOfLatestToast());
        // An offline agent leaves session id "-1", shows the chat_error_1 toast and keeps the
        // write bar hidden.
        assertEquals("-1", service.get().getSessionId());
        assertEquals(View.VISIBLE, view(R.id.layout_chat_connect).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_chat_write).getVisibility());
        // The stopped service is destroyed, as the system would do, before attempt prepares a new
        // one.
        service.destroy();

        // With the chat server not running, the result is chat_error_0, a null session and the
        // chat-on preference off.
        console("{\"running\": false, \"agent_id\": \"marta\", \"status\": \"online\"}");
        attempt("Ana");
        TestHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.chat_error_0), ShadowToast.getTextOfLatestToast());
        assertNull(service.get().getSessionId());
        assertTrue(view(R.id.layout_chat_connect).isEnabled());
        assertFalse(new AppPreferences(app()).isChatOn());
    }

    @Test
    public void leavingTheChatWhileTheTimetableIsAskedForStartsNoChat() throws Exception {
        final boolean[] finished = new boolean[1];
        // Marks when any Volley request finishes. The one-element array lets the lambda write a
        // flag the test reads.
        VolleySingleton.getInstance(app()).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished[0] = true;
        });
        openChat(new Intent(app(), ChatActivity.class));
        ((EditText) view(R.id.et_chat_name_not_logged)).setText("Ana");
        view(R.id.layout_chat_connect).performClick();
        // The screen is left and fully torn down while the timetable request is still in flight.
        chat.get().onBackPressed();
        chat.pause().stop().destroy();
        // Once that reply has come back, neither a service start nor the chat-on preference may
        // follow from it.
        TestHost.waitFor(() -> finished[0]);
        assertNull(shadowOf(app()).peekNextStartedService());
        assertFalse(new AppPreferences(app()).isChatOn());
    }

    @Test
    public void messagesShowTheirMarksAndTypingGoesBothWays() throws Exception {
        openChat(new Intent(app(), ChatActivity.class));
        connected("Ana");
        EditText write = (EditText) view(R.id.et_chat_write);
        write.setText("Where is my order?");
        // Typing alone sets user_typing on the agent's node. read waits for the value to arrive.
        assertEquals(Boolean.TRUE, read(agent().child("user_typing")));
        view(R.id.img_chat_send).performClick();
        // Sending clears the field and adds a pending row marked with the timer drawable.
        assertEquals("", write.getText().toString());
        MessageChat sent = lastRow();
        assertEquals("Where is my order?", sent.getMessage());
        assertEquals(MessageChat.STATUS_PENDING, sent.getStatus());
        assertMark(R.drawable.timer);
        // After the send, user_typing goes back to false.
        assertEquals(Boolean.FALSE, read(agent().child("user_typing")));

        // The row becomes sent with a single tick.
        TestHost.waitFor(() -> lastRow().getStatus() == MessageChat.STATUS_SENT);
        assertMark(R.drawable.simple_tick);
        Object written = read(agent().child("messages").child(sent.getIdMessage()));
        assertEquals("Where is my order?", ((Map<?, ?>) written).get("message"));
        assertEquals("user", ((Map<?, ?>) written).get("origin"));
        // The stored message has origin "user", and its timestamp is a Long, the form the server
        // gives a resolved timestamp.
        assertTrue(((Map<?, ?>) written).get("timestamp") instanceof Long);

        // The agent marking the message received turns the row's mark into a double tick.
        agent().child("messages").child(sent.getIdMessage()).child("received").setValue(true);
        TestHost.waitFor(() -> lastRow().getStatus() == MessageChat.STATUS_RECEIVED);
        assertTrue(lastRow().isReceived());
        assertMark(R.drawable.double_tick);

        // agent_typing is written as the strings "true" and "false", and these show and hide the
        // status bar.
        agent().child("agent_typing").setValue("true");
        TestHost.waitFor(() -> view(R.id.layout_chat_status).getVisibility() == View.VISIBLE);
        agent().child("agent_typing").setValue("false");
        TestHost.waitFor(() -> view(R.id.layout_chat_status).getVisibility() == View.GONE);

        String key = agentSays("It is on its way", null, null);
        TestHost.waitFor(() -> key.equals(lastRow().getIdMessage()));
        assertEquals("agent", lastRow().getOrigin());
        assertEquals("It is on its way", lastRow().getMessage());
        TextView shown = (TextView) rowView(lastPosition()).findViewById(R.id.row_chat_TV_message);
        // startsWith allows the shown text to carry more after the message.
        assertTrue(shown.getText().toString().startsWith("It is on its way"));
        // The app marks the agent's message as received back on Firebase.
        assertEquals(Boolean.TRUE, read(agent().child("messages").child(key).child("received")));
    }

    @Test
    public void awayFromTheChatAnAgentMessageRaisesTheBadgeThenANotificationAndTheSessionEnds() throws Exception {
        openChat(new Intent(app(), ChatActivity.class));
        connected("Ana");
        chat.get().onBackPressed();
        // The chat screen is gone and another screen is resumed, so the next agent message arrives
        // while the user is away.
        chat.pause().stop().destroy();
        ActivityController<ContactActivity> other = Robolectric.buildActivity(ContactActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        agentSays("Are you still there?", null, null);
        final Menu menu = shadowOf(other.get()).getOptionsMenu();
        // The unread count reaches 1, and idling lets the menu badge update before it is read.
        TestHost.waitFor(() -> new AppPreferences(app()).getChatNumMessages() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        View badgeItem = MenuItemCompat.getActionView(menu.findItem(R.id.action_chat));
        TextView badge = (TextView) badgeItem.findViewById(R.id.tv_chat_number);
        // The test expects a 500 ms vibration for this message.
        assertEquals(500L, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // While a screen is in the foreground, the test expects no notification with id 8, only
        // the badge.
        assertNull(shadowOf(notifications).getNotification(8));
        badgeItem.performClick();
        // Tapping the badge opens the chat screen.
        assertEquals(ChatActivity.class.getName(), shadowOf(other.get()).getNextStartedActivity().getComponent().getClassName());

        // With no screen resumed, the next message posts notification 8 and the unread count
        // becomes 2.
        other.pause().stop();
        agentSays("I will close the chat soon", null, null);
        TestHost.waitFor(() -> shadowOf(notifications).getNotification(8) != null);
        assertEquals(2, new AppPreferences(app()).getChatNumMessages());
        assertEquals(ChatActivity.class.getName(),
                shadowOf(shadowOf(notifications).getNotification(8).contentIntent).getSavedIntent().getComponent().getClassName());

        // Four minutes of looper time are not enough to end the session, but a fifth minute stops
        // the service with the timeout toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(string(R.string.chat_end_timeout), ShadowToast.getTextOfLatestToast());
        // The reference is taken before destroy, because building it needs the service's URL and
        // user id.
        Firebase status = users().child(service.get().getChatUserId()).child("status");
        service.destroy();
        service = null;
        assertFalse(new AppPreferences(app()).isChatOn());
        // When the service ends, the chat-on preference is off and the user's status is written as
        // offline.
        assertEquals("offline", read(status));
    }

    @Test
    public void aRotatedChatScreenKeepsOneChatFragment() {
        openChat(new Intent(app(), ChatActivity.class));
        chat.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreating the screen, the container holds exactly one child, not a second copy of
        // the chat fragment.
        assertEquals(1, ((ViewGroup) view(R.id.fragment_container_chat)).getChildCount());
    }

    @Test
    public void anAgentBackOnlineCountsEachNewMessageOnce() throws Exception {
        openChat(new Intent(app(), ChatActivity.class));
        connected("Ana");
        // An offline and online cycle runs before the agent's message.
        agent().child("agent_status").setValue("offline");
        TestHost.waitFor(() -> view(R.id.layout_chat_connect).getVisibility() == View.VISIBLE);
        agent().child("agent_status").setValue("online");
        TestHost.waitFor(() -> view(R.id.layout_chat_write).getVisibility() == View.VISIBLE);
        chat.get().onBackPressed();
        chat.pause().stop().destroy();

        agentSays("Are you still there?", null, null);
        TestHost.waitFor(() -> new AppPreferences(app()).getChatNumMessages() > 0);
        // After the first increment, idling lets any further handling of the same message run, so
        // exactly 1 shows that each message is counted once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, new AppPreferences(app()).getChatNumMessages());
    }

    @Test
    public void attachingAsAGuestOffersToLogIn() throws Exception {
        openChat(new Intent(app(), ChatActivity.class));
        connected("Ana");
        view(R.id.img_chat_attach).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.popup_chat_galery).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // For a guest, the gallery choice shows the login dialog with this tag instead of a
        // picker.
        LoginRequiredDialog dialog = (LoginRequiredDialog) chat.get().getSupportFragmentManager().findFragmentByTag("fragment_LoginToAttach");
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.tv_dialog_login_to_attach_ok).performClick();
        // The dialog's OK button starts LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(chat.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theGalleryButtonOpensAPickerForImagesAndVideos() throws Exception {
        TestHost.logIn();
        // An activity is registered for ACTION_GET_CONTENT with image/jpeg, so the picker intent
        // has something to resolve to.
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/jpeg");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(gallery, filter);
        openChat(new Intent(app(), ChatActivity.class));
        view(R.id.img_chat_attach).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_chat_galery).performClick();
        // The picker is wrapped in a chooser, so the real intent is read from EXTRA_INTENT.
        Intent pick = shadowOf(chat.get()).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(gallery, app().getPackageManager().queryIntentActivities(pick, PackageManager.MATCH_DEFAULT_ONLY).get(0).activityInfo.getComponentName());
        // Besides images, the picker also accepts video through EXTRA_MIME_TYPES.
        assertTrue(Arrays.asList(pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("video/*"));
    }

    @Test
    public void aPictureIsUploadedRetriedAndSentAndAnAgentPictureIsDownloadedAndOpened() throws Exception {
        TestHost.logIn();
        openChat(new Intent(app(), ChatActivity.class));
        // A logged-in user gets no name field, so connected(null) leaves the field alone.
        assertEquals(View.GONE, view(R.id.layout_chat_name_not_logged).getVisibility());
        connected(null);
        // The media server is switched off, so the first upload fails.
        console("{\"media_running\": false}");

        File picture = new File(app().getCacheDir(), "gallery.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 40, 90));
        try (OutputStream out = new FileOutputStream(picture)) {
            // A 400x300 JPEG written to the cache dir plays the gallery's file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        view(R.id.img_chat_attach).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_chat_galery).performClick();
        Intent pick = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        // The picker's result is delivered to the screen with the file's URI, as a gallery app
        // would return it.
        shadowOf(chat.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestHost.waitFor(() -> lastRow().getMedia_info() != null
                && lastRow().getMedia_info().getMediaStatus() == AttachedFile.STATUS_ATTACH_FAILED);
        View retry = rowView(lastPosition()).findViewById(R.id.row_chat_B_UpDownload);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The failed upload shows a retry button, and the thumbnail already exists.
        assertNotNull(lastRow().getMedia_info().getThumbImage());

        console("{\"media_running\": true}");
        // With the media server back on, retry sends the message and leaves the media ready.
        retry.performClick();
        TestHost.waitFor(() -> lastRow().getStatus() == MessageChat.STATUS_SENT);
        MessageChat sent = lastRow();
        assertEquals(AttachedFile.STATUS_ATTACH_READY, sent.getMedia_info().getMediaStatus());
        Map<?, ?> written = (Map<?, ?>) read(agent().child("messages").child(sent.getIdMessage()));
        Map<?, ?> mediaInfo = (Map<?, ?>) written.get("media_info");
        assertEquals("image/jpeg", written.get("mime_type"));
        assertEquals(sent.getMedia_info().getMedia_url(), mediaInfo.get("media_url"));
        assertTrue(written.get("message").toString().endsWith(sent.getMedia_info().getMedia_url()));
        // The bytes served at the returned URL match the local file, so the upload carried the
        // whole file.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File(sent.getMedia_info().getMediaPath()).toPath()),
                get(sent.getMedia_info().getMedia_url())));
        assertTrue(mediaInfo.get("media_thumb").toString().endsWith(".png"));

        view(R.id.img_chat_attach).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_chat_camera).performClick();
        Intent shot = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        // The camera choice asks for IMAGE_CAPTURE with an EXTRA_OUTPUT file. The test fills that
        // file as a camera would and returns null data.
        assertEquals("android.media.action.IMAGE_CAPTURE", shot.getAction());
        final File taken = new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.copy(picture.toPath(), taken.toPath());
        shadowOf(chat.get()).receiveResult(shot, Activity.RESULT_OK, null);
        TestHost.waitFor(() -> taken.getPath().equals(lastRow().getMedia_info().getMediaPath())
                && lastRow().getStatus() == MessageChat.STATUS_SENT);

        byte[] photo = Files.readAllBytes(picture.toPath());
        // The picture is uploaded the way the agent's console does, and its URL is sent in an
        // agent message with empty text.
        String url = upload("agent-photo.jpg", photo);
        String key = agentSays("", url, "image/jpeg");
        TestHost.waitFor(() -> key.equals(lastRow().getIdMessage()));
        View row = rowView(lastPosition());
        // Before any download, the button shows a size in KB, which comes from the media_size set
        // in agentSays.
        assertTrue(((TextView) row.findViewById(R.id.row_chat_B_UpDownload)).getText().toString().contains("KB"));
        row.findViewById(R.id.row_chat_B_UpDownload).performClick();
        TestHost.waitFor(() -> lastRow().getMedia_info().getMediaStatus() == AttachedFile.STATUS_ATTACH_READY);
        File downloaded = new File(lastRow().getMedia_info().getMediaPath());
        // The downloaded file matches the bytes the agent uploaded.
        assertTrue(java.util.Arrays.equals(photo, Files.readAllBytes(downloaded.toPath())));
        rowView(lastPosition()).findViewById(R.id.row_chat_IV_image).performClick();
        Intent viewer = shadowOf(chat.get()).getNextStartedActivity();
        while (viewer != null && !Intent.ACTION_VIEW.equals(viewer.getAction())) viewer = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(downloaded), viewer.getData());
        // The viewer gets the downloaded file's URI with the image/jpeg type.
        assertEquals("image/jpeg", viewer.getType());
    }

    @Test
    public void aPhotoTakenWhileTheChatScreenWasRecreatedIsSent() throws Exception {
        TestHost.logIn();
        openChat(new Intent(app(), ChatActivity.class));
        connected(null);
        view(R.id.img_chat_attach).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_chat_camera).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(chat.get()).getNextStartedActivityForResult();
        final File taken = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(taken)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The screen is recreated while the camera is out, and the result reaches the new instance
        // with the original request code.
        chat.recreate();
        shadowOf(chat.get()).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, null);
        // The row with the taken file's path must still appear, so the output path survived
        // recreation.
        TestHost.waitFor(() -> lastRow().getMedia_info() != null && taken.getPath().equals(lastRow().getMedia_info().getMediaPath()));
    }

    @Test
    public void theBroadcastStatesDriveTheChatScreen() throws Exception {
        openChat(new Intent(app(), ChatActivity.class));
        // Each row holds the state, the expected connect visibility, the write-bar visibility and
        // the chat-on flag (1 is on). Each end state follows SESSION_DATA, so each is checked from
        // an active session.
        int[][] states = {
                // state, connect button, write bar, chat on
                {ChatService.SESSION_DATA, View.GONE, View.VISIBLE, 1},
                {ChatService.SESSION_END, View.VISIBLE, View.GONE, 0},
                {ChatService.SESSION_DATA, View.GONE, View.VISIBLE, 1},
                {ChatService.ERROR, View.VISIBLE, View.GONE, 0},
                {ChatService.SESSION_DATA, View.GONE, View.VISIBLE, 1},
                {ChatService.SESSION_TIMEOUT, View.VISIBLE, View.GONE, 0},
        };
        for (int[] s : states) {
            broadcast(s[0]);
            assertEquals("state " + s[0], s[1], view(R.id.layout_chat_connect).getVisibility());
            assertEquals("state " + s[0], s[2], view(R.id.layout_chat_write).getVisibility());
            assertEquals("state " + s[0], s[3] == 1, new AppPreferences(app()).isChatOn());
        }
        broadcast(ChatService.AGENT_START_TYPING);
        assertEquals(View.VISIBLE, view(R.id.layout_chat_status).getVisibility());
        broadcast(ChatService.AGENT_STOP_TYPING);
        assertEquals(View.GONE, view(R.id.layout_chat_status).getVisibility());

        // An agent message inserted straight into the database stands for one the service has
        // saved.
        ChatDatabase db = new ChatDatabase(app()).open();
        db.insertMessage(new MessageChat("Marta", "marta", "Hello", "agent", false, "1765000000000", "10:00:00", ""));
        db.close();
        new AppPreferences(app()).setChatNumMessages(3);
        // NEW_MESSAGE reloads the list from the database and resets the unread count from 3 to 0.
        broadcast(ChatService.NEW_MESSAGE);
        assertEquals("Hello", lastRow().getMessage());
        assertEquals(0, new AppPreferences(app()).getChatNumMessages());
    }

    @Test
    public void messageStatusTransitionsInChatDatabase() {
        ChatDatabase db = new ChatDatabase(app()).open();
        // This constructor takes the received flag as a string and an explicit status.
        MessageChat m = new MessageChat("", "", "Hi", "user", "false", "1765000000000", "10:00:00", "", MessageChat.STATUS_PENDING);
        m.setIdMessage("k1");
        db.insertMessage(m);
        assertTrue(db.hasMessage("k1"));
        assertEquals(MessageChat.STATUS_PENDING, stored(db, "k1").getStatus());
        // updateStatus returns the number of rows changed: 1 for a known id and 0 for an unknown
        // one.
        assertEquals(1, db.updateStatus("k1", MessageChat.STATUS_STARTED));
        assertEquals(1, db.updateStatus("k1", MessageChat.STATUS_SENT));
        assertFalse(stored(db, "k1").isReceived());
        assertEquals(MessageChat.STATUS_SENT, stored(db, "k1").getStatus());
        assertEquals(1, db.updateStatus("k1", MessageChat.STATUS_RECEIVED));
        assertEquals(MessageChat.STATUS_RECEIVED, stored(db, "k1").getStatus());
        // isReceived holds only after STATUS_RECEIVED, not at STATUS_SENT.
        assertTrue(stored(db, "k1").isReceived());
        assertEquals(0, db.updateStatus("unknown", MessageChat.STATUS_SENT));

        MessageChat welcome = new MessageChat("Marta", "welcome", "Welcome!", "agent", true, String.valueOf(System.currentTimeMillis()), "10:01:00", "");
        db.insertMessage(welcome);
        db.insertMessage(welcome);
        // The count of 4 is message k1 plus the control row plus the two welcome rows.
        assertEquals(4, db.getMessageCount()); // a control row before the first welcome of the day only
        db.close();
    }

    // ---- the system's and the agent's parts

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String string(int id) {
        return app().getString(id);
    }

    /** Opens the chat screen as the system would, with the chat service ready to be bound. */
    private void openChat(Intent intent) {
        // The service is prepared before setup, so the screen can already bind it during creation.
        prepareService();
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Idling runs the work posted during setup, including the bind callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void prepareService() {
        // The service is created but not started. Registering its binder means bindService calls
        // from the screen receive it.
        service = Robolectric.buildService(ChatService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ChatService.class), service.get().onBind(null));
    }

    private View view(int id) {
        return chat.get().findViewById(id);
    }

    /** Taps connect with the name (a guest's) and starts the service that the screen asks for, until it has a session. */
    private void connect(String name) throws Exception {
        // A null name leaves the field untouched, which is the logged-in case.
        if (name != null) ((EditText) view(R.id.et_chat_name_not_logged)).setText(name);
        view(R.id.layout_chat_connect).performClick();
        // Robolectric records the start request but does not run it, so the test checks the
        // component and calls onStartCommand itself.
        TestHost.waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals(ChatService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 1);
        // The wait ends on either a session id or the service stopping itself, so failed attempts
        // return too.
        TestHost.waitFor(() -> service.get().getSessionId() != null || shadowOf(service.get()).isStoppedBySelf());
    }

    /** Another connect attempt, with a new service as the system would make after the last one stopped. */
    private void attempt(String name) throws Exception {
        prepareService();
        connect(name);
    }

    /** Connects and lets the agent take the session. */
    private void connected(String name) throws Exception {
        connect(name);
        agent().child("agent_status").setValue("online");
        TestHost.waitFor(() -> view(R.id.layout_chat_write).getVisibility() == View.VISIBLE);
    }

    /** The session as the agent's client sees it. */
    private Firebase agent() {
        // The node is sessions/active_sessions/<session id> under the service's Firebase URL, so
        // it needs a connected service.
        return new Firebase(service.get().getFirebaseUrl()).child("sessions/active_sessions").child(service.get().getSessionId());
    }

    private Firebase users() {
        // The users node is keyed by the service's chat user id.
        return new Firebase(service.get().getFirebaseUrl()).child("users");
    }

    /** The agent writes a message (with media when url is given); returns its key. */
    private String agentSays(String text, String url, String mime) {
        // push makes a new unique key, and the app uses that key as the message id.
        Firebase ref = agent().child("messages").push();
        Map<String, Object> m = new HashMap<>();
        m.put("agent_display_name", "Marta");
        m.put("id_agent", "marta");
        m.put("message", text);
        m.put("origin", "agent");
        m.put("received", false);
        // The Firebase server fills in the timestamp.
        m.put("timestamp", ServerValue.TIMESTAMP);
        m.put("sent_time", "12:30:00");
        m.put("received_time", "");
        // Plain text is assumed when no type is given.
        m.put("mime_type", mime == null ? "text/plain" : mime);
        if (url != null) {
            Map<String, Object> media = new HashMap<>();
            media.put("media_url", url);
            media.put("media_thumb", url);
            // The media size of 24000 is what the download button shows in KB. The same URL serves
            // as media and thumbnail.
            media.put("media_size", 24000);
            m.put("media_info", media);
        }
        ref.setValue(m);
        return ref.getKey();
    }

    private static Object read(Firebase ref) throws Exception {
        final Object[] value = new Object[1];
        final boolean[] got = new boolean[1];
        // The listener stays attached and waits for the first snapshot. The arrays let the
        // anonymous class hand back the value and a flag.
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                got[0] = true;
            }

            // A cancelled read never sets got.
            @Override
            public void onCancelled(FirebaseError error) {
            }
        });
        TestHost.waitFor(() -> got[0]);
        return value[0];
    }

    private void broadcast(int state) {
        // The state travels as an int extra on the chat broadcast action.
        app().sendBroadcast(new Intent("com.nubo.symerix.chatbroadcast").putExtra("state", state));
        // Idling lets the receiver update the screen before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- what the screen shows

    private ListView list() {
        return (ListView) view(R.id.lv_chat);
    }

    private int lastPosition() {
        // This gives -1 when the list is empty.
        return list().getAdapter().getCount() - 1;
    }

    /** The newest message, as the list's cursor holds it. */
    private MessageChat lastRow() {
        ListAdapter adapter = list().getAdapter();
        // With one row or none, an empty MessageChat is returned, so any wait on its fields keeps
        // polling.
        Object item = adapter.getCount() > 1 ? adapter.getItem(lastPosition()) : null;
        return item == null ? new MessageChat() : new MessageChat((Cursor) item);
    }

    private View rowView(int position) {
        // A fresh row view is built by the adapter, not taken from the on-screen child.
        return list().getAdapter().getView(position, null, list());
    }

    private void assertMark(int drawable) {
        // Index 2 of the compound drawables is the right-hand drawable. Constant states are
        // compared because two drawables loaded from the same resource are different objects but
        // share one state.
        Drawable mark = ((TextView) rowView(lastPosition()).findViewById(R.id.row_chat_TV_date)).getCompoundDrawables()[2];
        assertEquals(app().getResources().getDrawable(drawable).getConstantState(), mark.getConstantState());
    }

    private static MessageChat stored(ChatDatabase db, String id) {
        // Scans the cursor returned for 100 messages for a matching idMessage. It returns null
        // when none matches and always closes the cursor.
        Cursor c = db.getLastMessages(100);
        try {
            while (c.moveToNext()) {
                if (id.equals(c.getString(c.getColumnIndex("idMessage")))) return new MessageChat(c);
            }
            return null;
        } finally {
            c.close();
        }
    }

    // ---- the servers

    private static String console(String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://chatserver.example:1338/console").openConnection();
        // setDoOutput turns the request into a POST, and reading the input stream sends it and
        // returns the console's reply.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
    }

    /** Uploads as the agent's console does; returns the URL the media server answers. */
    private static String upload(String name, byte[] data) throws Exception {
        // The body is one multipart part named "upload" carrying the file name and image/jpeg,
        // followed by the closing boundary. It is sent with a Basic Authorization header.
        String boundary = "agentconsole";
        HttpURLConnection c = (HttpURLConnection) new URL("https://media.example:1335/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("API_USER:API_PASSWORD".getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"" + name
                + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().write(body.toByteArray());
        // The media server answers with the URL of the stored file.
        return new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
    }

    private static byte[] get(String url) throws Exception {
        // Fetches a URL's bytes to compare uploaded or downloaded media.
        return readAll(new URL(url).openStream());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads 8 KB chunks until read returns -1. try-with-resources closes the stream even
            // when a read fails.
            for (int n; (n = s.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
