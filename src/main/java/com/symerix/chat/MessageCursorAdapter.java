/*
 * Binds the chat's message cursor to five row layouts, chosen from each row's origin and MIME
 * type, and drives the upload of outgoing attachments. Binding an upload row whose media is
 * pending marks it transferring and starts uploadThumbnail. ThumbnailUploadListener then calls
 * uploadMedia, and MediaUploadListener marks the media ready. The next bind of a ready row passes
 * the message to ChatFragment.saveMessage. Each step writes a status to ChatDatabase, then swaps
 * in a fresh cursor of the last ChatFragment.pageSize messages. The swap rebinds the list, so the
 * stored status, not the in-memory objects, decides what each later bind does.
 */
package com.symerix.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symerix.R;
import com.symerix.chat.http.MultipartUploadTask;
import com.symerix.chat.database.ChatDatabase;
import com.symerix.prefs.AppPreferences;
import com.symerix.utils.text.TextCase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

class MessageCursorAdapter extends CursorAdapter {
    /**
     * The listener classes reach this context through the adapter to open the database, start
     * activities and show toasts.
     */
    final Context context;
    /**
     * Receives outgoing media messages once their upload is done, through saveMessage in
     * updateStatusIcon.
     */
    private ChatFragment chatFragment;
    private final AppPreferences preferences;

    /**
     * n is passed to CursorAdapter unchanged as its flags.
     */
    public MessageCursorAdapter(final Context context, final Cursor cursor, final int n, final ChatFragment chatFragment) {
        super(context, cursor, n);
        this.context = context;
        this.chatFragment = chatFragment;
        this.preferences = new AppPreferences(context);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {
        // The holder caches the views of the inflated layout and is stored as the view's tag, so
        // bindView finds them without findViewById. Its fields stay null for views the layout does
        // not have.
        final ChatViewHolder chatViewHolder = new ChatViewHolder();
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        switch (this.getMessageViewType(cursor)) {
            case 0:
                view = layoutInflater.inflate(R.layout.row_chat_message, viewGroup, false);
                chatViewHolder.messageText = (TextView) view.findViewById(R.id.row_chat_TV_message);
                chatViewHolder.timeText = (TextView) view.findViewById(R.id.row_chat_TV_date);
                chatViewHolder.leftContainer = (LinearLayout) view.findViewById(R.id.row_chat_LL_wrapper);
                chatViewHolder.rightContainer = (LinearLayout) view.findViewById(R.id.row_chat_LL_comment);
                chatViewHolder.statusText = (TextView) view.findViewById(R.id.row_chat_B_UpDownload);
                break;
            case 1:
                // The download and upload layouts use the same view ids, so bindDownloadImage and
                // bindUploadImage fill the same holder fields.
                view = layoutInflater.inflate(R.layout.row_chat_image_download, viewGroup, false);
                chatViewHolder.timeText = (TextView) view.findViewById(R.id.row_chat_TV_date);
                chatViewHolder.leftContainer = (LinearLayout) view.findViewById(R.id.row_chat_LL_wrapper);
                chatViewHolder.rightImage = (ImageView) view.findViewById(R.id.row_chat_IV_image);
                chatViewHolder.statusText = (TextView) view.findViewById(R.id.row_chat_B_UpDownload);
                chatViewHolder.progressBar = (ProgressBar) view.findViewById(R.id.row_chat_PB_UpDownload);
                chatViewHolder.thumbImage = (ImageView) view.findViewById(R.id.row_chat_IV_Play);
                break;
            case 2:
                view = layoutInflater.inflate(R.layout.row_chat_image_upload, viewGroup, false);
                chatViewHolder.timeText = (TextView) view.findViewById(R.id.row_chat_TV_date);
                chatViewHolder.leftContainer = (LinearLayout) view.findViewById(R.id.row_chat_LL_wrapper);
                chatViewHolder.rightImage = (ImageView) view.findViewById(R.id.row_chat_IV_image);
                chatViewHolder.statusText = (TextView) view.findViewById(R.id.row_chat_B_UpDownload);
                chatViewHolder.progressBar = (ProgressBar) view.findViewById(R.id.row_chat_PB_UpDownload);
                chatViewHolder.thumbImage = (ImageView) view.findViewById(R.id.row_chat_IV_Play);
                break;
            case 3:
                view = layoutInflater.inflate(R.layout.row_chat_new_date, viewGroup, false);
                chatViewHolder.timeText = (TextView) view.findViewById(R.id.row_chat_TV_date);
                break;
            case 4:
                view = layoutInflater.inflate(R.layout.row_chat_new_conversation, viewGroup, false);
                chatViewHolder.messageText = (TextView) view.findViewById(R.id.row_chat_TV_message);
                chatViewHolder.leftImage = (ImageView) view.findViewById(R.id.row_chat_IV_AgentFace);
                break;
            default:
                view = null;
                break;
        }
        view.setTag(chatViewHolder);
        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final ChatViewHolder chatViewHolder = (ChatViewHolder) view.getTag();
        // A new MessageChat is built from the current row on every bind. It is switched on the
        // same type as newView, so the holder always matches the layout it came from.
        final MessageChat messageChat = new MessageChat(cursor);
        switch (this.getMessageViewType(cursor)) {
            case 0:
                this.bindTextMessage(chatViewHolder, messageChat);
                break;
            case 1:
                this.bindDownloadImage(chatViewHolder, messageChat);
                break;
            case 2:
                this.bindUploadImage(chatViewHolder, messageChat);
                break;
            case 3: {
                // The timestamp is read as epoch milliseconds and formatted in the device locale
                // before going through TextCase.capitalizeWords.
                final Locale locale = context.getResources().getConfiguration().locale;
                final String date = new SimpleDateFormat(" EEEE, dd MMMM, yyyy ", locale)
                        .format(new Date(Long.parseLong(messageChat.getTimestamp())));
                chatViewHolder.timeText.setText(TextCase.capitalizeWords(date));
                break;
            }
            case 4:
                chatViewHolder.messageText.setText(messageChat.getMessage());
                break;
            default:
                break;
        }
    }

    void bindTextMessage(final ChatViewHolder chatViewHolder, final MessageChat messageChat) {
        String sent_time = messageChat.getSent_time();
        // Only the first five characters are kept, so a time such as "14:32:10" shows as "14:32".
        if (sent_time.length() > 5) {
            sent_time = sent_time.substring(0, 5);
        }
        final String origin = messageChat.getOrigin();
        // Trailing non-breaking spaces leave room for the time label inside the bubble
        final String string2 = origin.equalsIgnoreCase("user")
                ? Html.fromHtml(messageChat.getMessage()
                + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;").toString()
                : Html.fromHtml(messageChat.getMessage() + " &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;")
                .toString();
        chatViewHolder.messageText.setText(string2);
        // Linkify runs after setText because it scans the text already set on the view and turns
        // URLs, emails and phone numbers into links.
        Linkify.addLinks(chatViewHolder.messageText, Linkify.ALL);
        chatViewHolder.statusText.setVisibility(View.GONE);
        // User messages sit on the right in a grey bubble with an 80 dp left margin and a delivery
        // icon. Other messages sit on the left in a pink bubble with the margin on the right.
        if (origin.equalsIgnoreCase("user")) {
            chatViewHolder.rightContainer.setBackgroundResource(R.drawable.bubble_grey);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(this.dpToPx(80), this.dpToPx(3), 0, this.dpToPx(3));
            chatViewHolder.rightContainer.setLayoutParams(layoutParams);
            chatViewHolder.leftContainer.setGravity(Gravity.RIGHT);
            chatViewHolder.timeText.setText(sent_time);
            switch (messageChat.getStatus()) {
                case MessageChat.STATUS_PENDING:
                    chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.timer, 0);
                    break;
                case MessageChat.STATUS_SENT:
                    chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.simple_tick, 0);
                    break;
                case MessageChat.STATUS_RECEIVED:
                    chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.double_tick, 0);
                    break;
                case MessageChat.STATUS_FAILED:
                    chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.error, 0);
                    break;
                default:
                    break;
            }
        } else {
            chatViewHolder.rightContainer.setBackgroundResource(R.drawable.bubble_pink);
            final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams2.setMargins(0, this.dpToPx(3), this.dpToPx(80), this.dpToPx(3));
            chatViewHolder.rightContainer.setLayoutParams(layoutParams2);
            chatViewHolder.leftContainer.setGravity(Gravity.LEFT);
            chatViewHolder.timeText.setText(sent_time);
            // Rows are recycled, so the icon a user row left on this view must be cleared here.
            chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so 80 dp on a screen of density 2.0 gives 160 px
     * after rounding.
     */
    private int dpToPx(final int n) {
        return Math.round(TypedValue.applyDimension(1, n, this.context.getResources().getDisplayMetrics()));
    }

    /**
     * Shows an outgoing image or video row and acts on its media status. Seeing PENDING here is
     * what starts the upload.
     */
    void bindUploadImage(final ChatViewHolder chatViewHolder, final MessageChat messageChat) {
        String sent_time = messageChat.getSent_time();
        if (sent_time.length() > 5) {
            sent_time = sent_time.substring(0, 5);
        }
        chatViewHolder.timeText.setText(messageChat.getSent_time());
        chatViewHolder.rightImage.setImageBitmap(messageChat.getMedia_info().getThumbImage());
        if (messageChat.getMedia_info().getMediaType() == AttachedFile.TYPE_VIDEO) {
            chatViewHolder.thumbImage.setVisibility(View.VISIBLE);
        } else {
            chatViewHolder.thumbImage.setVisibility(View.GONE);
        }
        // Tapping the thumbnail opens the local file through UploadedMediaClickListener, whatever
        // the upload status.
        chatViewHolder.rightImage.setOnClickListener(new UploadedMediaClickListener(this, messageChat));
        switch (messageChat.getMedia_info().getMediaStatus()) {
            // TRANSFERING is stored before the upload starts because changeCursor rebinds the
            // list. If the row still read PENDING, that rebind would start a second upload of the
            // same file.
            case AttachedFile.STATUS_ATTACH_PENDING: {
                chatViewHolder.progressBar.setVisibility(View.VISIBLE);
                final ChatDatabase chatDatabase = new ChatDatabase(this.context);
                chatDatabase.open();
                chatDatabase.updateMediaStatus(messageChat.getIdMessage(), AttachedFile.STATUS_ATTACH_TRANSFERING);
                this.changeCursor(chatDatabase.getLastMessages(ChatFragment.pageSize));
                chatDatabase.close();
                // The bar passed on is the one in this holder; uploadMedia later feeds it progress
                // through UploadProgressListener.
                this.uploadThumbnail(messageChat, chatViewHolder.progressBar);
                chatViewHolder.timeText.setText(sent_time);
                chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.timer, 0);
                chatViewHolder.statusText.setVisibility(View.GONE);
                break;
            }
            case AttachedFile.STATUS_ATTACH_TRANSFERING:
                chatViewHolder.progressBar.setVisibility(View.VISIBLE);
                chatViewHolder.statusText.setVisibility(View.GONE);
                chatViewHolder.timeText.setText(sent_time);
                chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.timer, 0);
                break;
            // Upload finished: the bar is hidden and reset, and updateStatusIcon picks the icon
            // from the message status, which may also send the message.
            case AttachedFile.STATUS_ATTACH_READY:
                chatViewHolder.timeText.setText(sent_time);
                chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.timer, 0);
                chatViewHolder.progressBar.setVisibility(View.GONE);
                chatViewHolder.statusText.setVisibility(View.GONE);
                chatViewHolder.progressBar.setProgress(0);
                this.updateStatusIcon(chatViewHolder, messageChat);
                break;
            case AttachedFile.STATUS_ATTACH_FAILED:
                chatViewHolder.progressBar.setVisibility(View.GONE);
                chatViewHolder.statusText.setVisibility(View.VISIBLE);
                chatViewHolder.timeText.setText(sent_time);
                chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.error, 0);
                // The retry label writes a new media status through RetryUploadClickListener, and
                // the bind after that decides what happens next.
                chatViewHolder.statusText.setOnClickListener(new RetryUploadClickListener(this, messageChat));
                break;
            default:
                break;
        }
    }

    private void updateStatusIcon(final ChatViewHolder chatViewHolder, final MessageChat messageChat) {
        // A message status of PENDING on a media-ready row means the file is on the server but the
        // message was never sent. That case rewrites the text with the media URL and saves it
        // through the fragment.
        switch (messageChat.getStatus()) {
            case MessageChat.STATUS_PENDING: {
                // Media is uploaded, so the message itself can now be sent
                messageChat.setMessage("Attached file -> " + messageChat.getMedia_info().getMedia_url());
                chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.timer, 0);
                final ChatDatabase chatDatabase = new ChatDatabase(this.context);
                chatDatabase.open();
                // STARTED is written before saveMessage, and the list is rebound, so later binds
                // take the STARTED case and do not send the message a second time.
                chatDatabase.updateStatus(messageChat.getIdMessage(), MessageChat.STATUS_STARTED);
                this.changeCursor(chatDatabase.getLastMessages(ChatFragment.pageSize));
                chatDatabase.close();
                this.chatFragment.saveMessage(messageChat);
                break;
            }
            case MessageChat.STATUS_STARTED:
                chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.timer, 0);
                break;
            case MessageChat.STATUS_SENT:
                chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.simple_tick, 0);
                break;
            case MessageChat.STATUS_RECEIVED:
                chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.double_tick, 0);
                break;
            case MessageChat.STATUS_FAILED:
                chatViewHolder.timeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.error, 0);
                break;
            default:
                break;
        }
    }

    /**
     * A message without media info is skipped, and the row keeps whatever views it had from its
     * last bind.
     */
    void bindDownloadImage(final ChatViewHolder chatViewHolder, final MessageChat messageChat) {
        if (messageChat.getMedia_info() != null) {
            final String sent_time = messageChat.getSent_time();
            final String substring = sent_time.length() > 5 ? sent_time.substring(0, 5) : sent_time;
            chatViewHolder.leftContainer.setGravity(Gravity.LEFT);
            chatViewHolder.timeText.setText(substring);
            chatViewHolder.rightImage.setImageBitmap(messageChat.getMedia_info().getThumbImage());
            if (messageChat.getMedia_info().getMediaType() == AttachedFile.TYPE_VIDEO) {
                chatViewHolder.thumbImage.setVisibility(View.VISIBLE);
            } else {
                chatViewHolder.thumbImage.setVisibility(View.GONE);
            }
            // Bytes are divided by 1000, not 1024. For example, 512,345 bytes gives 512.345, which
            // rounds to 512.35 KB. 2,345,678 bytes gives 2345.678, so 2.345678 rounds to 2.35 MB.
            final double n = messageChat.getMedia_info().getMedia_size() / 1000.0;
            if (n < 1000.0) {
                final double rounded = Math.round(n * 100.0) / 100.0;
                chatViewHolder.statusText.setText("Descargar " + String.valueOf(rounded) + " KB");
            } else {
                final double rounded = Math.round(n / 1000.0 * 100.0) / 100.0;
                chatViewHolder.statusText.setText("Descargar " + String.valueOf(rounded) + " MB");
            }
            // Both listeners are set on every bind, whatever the status.
            // DownloadedMediaClickListener ignores taps until the status is READY.
            chatViewHolder.statusText.setOnClickListener(new DownloadClickListener(this, chatViewHolder, messageChat));
            chatViewHolder.rightImage.setOnClickListener(new DownloadedMediaClickListener(this, messageChat));
            // PENDING and FAILED show the download label so the user can start or retry the
            // download. TRANSFERING shows only the bar, and READY shows neither.
            switch (messageChat.getMedia_info().getMediaStatus()) {
                case AttachedFile.STATUS_ATTACH_PENDING:
                    chatViewHolder.statusText.setVisibility(View.VISIBLE);
                    chatViewHolder.progressBar.setVisibility(View.GONE);
                    break;
                case AttachedFile.STATUS_ATTACH_TRANSFERING:
                    chatViewHolder.statusText.setVisibility(View.GONE);
                    chatViewHolder.progressBar.setVisibility(View.VISIBLE);
                    break;
                case AttachedFile.STATUS_ATTACH_READY:
                    chatViewHolder.statusText.setVisibility(View.GONE);
                    chatViewHolder.progressBar.setVisibility(View.GONE);
                    break;
                case AttachedFile.STATUS_ATTACH_FAILED:
                    chatViewHolder.statusText.setVisibility(View.VISIBLE);
                    chatViewHolder.progressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(final int n) {
        return this.getMessageViewType((Cursor) this.getItem(n));
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    /**
     * Reads origin and mime_type from the adapter's cursor at its current position. A null MIME
     * type, or one containing "text", gives 0. Otherwise "user" gives 2 and other origins give 1.
     * An origin of "control" gives 3 over all of these, so origin "agent" with "image/jpeg" gives
     * 1.
     */
    private int getMessageViewType(final Cursor cursor) {
        final String string = mCursor.getString(mCursor.getColumnIndex("origin"));
        final String string2 = mCursor.getString(mCursor.getColumnIndex("mime_type"));
        final int n = string2 != null && !string2.contains("text") ? string.equalsIgnoreCase("user") ? 2 : 1 : 0;
        return string.equalsIgnoreCase("control") ? 3 : n;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void uploadThumbnail(final MessageChat messageChat, final ProgressBar progressBar) {
        final String idMessage = messageChat.getIdMessage();
        final File cacheDir = this.context.getCacheDir();
        final File tempFile;
        final String absolutePath;
        try {
            tempFile = File.createTempFile("thumb", ".png", cacheDir);
            absolutePath = tempFile.getAbsolutePath();
            if (absolutePath == null) {
                return;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            this.markUploadFailed(idMessage);
            return;
        }
        try {
            final FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            try {
                // PNG is lossless, so the quality value of 90 does not change the output.
                messageChat.getMedia_info().getThumbImage().compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
            } finally {
                // Closing in finally releases the file even when compress throws; that exception
                // is then caught below.
                fileOutputStream.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.markUploadFailed(idMessage);
            return;
        }
        final HashMap<String, String> hashMap = new HashMap<>();
        // The single "upload" entry maps to the file path given to MultipartUploadTask. The
        // progress listener is null, so the bar only moves during the media upload.
        hashMap.put("upload", absolutePath);
        final MultipartUploadTask multipartUploadTask = new MultipartUploadTask(this.context, hashMap, new ThumbnailUploadListener(this, idMessage, messageChat, progressBar), null);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                multipartUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "https://media.example:1335/upload" });
            } else {
                multipartUploadTask.execute(new String[] { "https://media.example:1335/upload" });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores FAILED and reloads the cursor, so the row is rebound with its retry label.
     */
    private void markUploadFailed(final String idMessage) {
        final ChatDatabase chatDatabase = new ChatDatabase(this.context);
        chatDatabase.open();
        chatDatabase.updateMediaStatus(idMessage, AttachedFile.STATUS_ATTACH_FAILED);
        this.changeCursor(chatDatabase.getLastMessages(ChatFragment.pageSize));
        chatDatabase.close();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void uploadMedia(final MessageChat messageChat, final ProgressBar progressBar) {
        final HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("upload", messageChat.getMedia_info().getMediaPath());
        final long media_size = messageChat.getMedia_info().getMedia_size();
        final String idMessage = messageChat.getIdMessage();
        final UploadProgressListener progressListener = new UploadProgressListener(this, progressBar, media_size);
        final MultipartUploadTask multipartUploadTask = new MultipartUploadTask(this.context, hashMap, new MediaUploadListener(this, idMessage, messageChat), progressListener);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                multipartUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "https://media.example:1335/upload" });
            } else {
                multipartUploadTask.execute(new String[] { "https://media.example:1335/upload" });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
