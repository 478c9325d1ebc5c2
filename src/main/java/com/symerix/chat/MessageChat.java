/*
 * Models one chat message: who sent it (origin is user, agent or control), its text, agent
 * details, timestamps, delivery status and, for non-text MIME types, an attached file. An instance
 * comes either from the constructors that take field values directly, where status is STATUS_SENT
 * unless one is given, or from a database Cursor row. The Cursor constructor reads each known
 * column only if it is present and builds an AttachedFile when mime_type is non-text.
 * MessageChatDefinition reads the package-private fields straight from an instance to build its
 * own copy.
 */
package com.symerix.chat;

import android.database.Cursor;
import android.graphics.BitmapFactory;

public class MessageChat {

    /**
     * Allowed values for origin, naming who produced the message.
     */
    public static final String ORIGIN_USER = "user";
    public static final String ORIGIN_AGENT = "agent";
    public static final String ORIGIN_CONTROL = "control";
    /**
     * Values for status; 0 is also what the cursor constructor leaves when the row lacks a status
     * column, while the constructors without a status argument use STATUS_SENT.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_SENT = 2;
    public static final int STATUS_RECEIVED = 3;
    public static final int STATUS_FAILED = 4;

    /**
     * Fields without private are read directly by MessageChatDefinition in the same package, so
     * renaming them breaks that copy.
     */
    String message;
    String agent_display_name;
    String id_agent;
    String origin;
    boolean received;
    private String idMessage;
    private String timestamp;
    private String userName;
    private int status;
    /**
     * sent_time and received_time hold the constructors' sent and prints arguments as given.
     */
    String sent_time;
    String received_time;
    String mime_type;
    private AttachedFile media_info;

    public MessageChat(){

    }

    /**
     * received is parsed as text: only "true", in any case, gives true, and the string must not be
     * null. status starts at STATUS_SENT, while idMessage and userName stay null.
     */
    public MessageChat(String agent_display_name, String id_agent, String message, String origin, String received, String timestamp, String sent, String prints) {
        this.agent_display_name = agent_display_name;
        this.id_agent = id_agent;
        this.message = message;
        this.origin = origin;
        this.received = received.equalsIgnoreCase("true");
        this.timestamp = timestamp;
        this.sent_time = sent;
        this.received_time = prints;
        this.status = STATUS_SENT;
    }

    /**
     * Same as the string form but takes received as a boolean.
     */
    public MessageChat(String agent_display_name, String id_agent, String message, String origin, boolean received, String timestamp, String sent, String prints) {
        this.agent_display_name = agent_display_name;
        this.id_agent = id_agent;
        this.message = message;
        this.origin = origin;
        this.received = received;
        this.timestamp = timestamp;
        this.sent_time = sent;
        this.received_time = prints;
        this.status = STATUS_SENT;
    }

    /**
     * Like the string-received constructor but stores the given status instead of STATUS_SENT.
     */
    public MessageChat(String agent_display_name, String id_agent, String message, String origin, String received, String timestamp, String sent, String prints, int status) {
        this.agent_display_name = agent_display_name;
        this.id_agent = id_agent;
        this.message = message;
        this.origin = origin;
        this.received = received.equalsIgnoreCase("true");
        this.timestamp = timestamp;
        this.sent_time = sent;
        this.received_time = prints;
        this.status = status;
    }

    public MessageChat(String agent_display_name, String id_agent, String message, String origin, boolean received, String timestamp, String sent, String prints, int status) {
        this.agent_display_name = agent_display_name;
        this.id_agent = id_agent;
        this.message = message;
        this.origin = origin;
        this.received = received;
        this.timestamp = timestamp;
        this.sent_time = sent;
        this.received_time = prints;
        this.status = status;
    }

    /* MessageChat constructor from a database cursor row */
    public MessageChat(Cursor cursor) {

        // getColumnIndex returns -1 when the row has no such column, so each field is read only if
        // present and otherwise keeps its default: null for strings, 0 for status, false for
        // received.
        int index = cursor.getColumnIndex("idMessage");
        if(index != -1){
            this.idMessage = cursor.getString(index);
        }

        index = cursor.getColumnIndex("userName");
        if(index != -1){
            this.userName = cursor.getString(index);
        }

        index = cursor.getColumnIndex("status");
        if(index != -1){
            this.status = cursor.getInt(index);
        }

        int nameIndex = cursor.getColumnIndex("agent_display_name");
        if (nameIndex != -1) {
            this.agent_display_name = cursor.getString(nameIndex);
        }

        int agentIndex = cursor.getColumnIndex("id_agent");
        if (agentIndex != -1) {
            this.id_agent = cursor.getString(agentIndex);
        }

        int messageIndex = cursor.getColumnIndex("message");
        if (messageIndex != -1) {
            this.message = cursor.getString(messageIndex);
        }

        int originIndex = cursor.getColumnIndex("origin");
        if (originIndex != -1) {
            this.origin = cursor.getString(originIndex);
        }

        int receivedIndex = cursor.getColumnIndex("received");
        if (receivedIndex != -1) {
            // Boolean.parseBoolean gives true only for "true" ignoring case; null or any other
            // value gives false.
            this.received = Boolean.parseBoolean(cursor.getString(receivedIndex));
        }

        index = cursor.getColumnIndex("timestamp");
        if(index != -1){
            this.timestamp = cursor.getString(index);
        }

        index = cursor.getColumnIndex("sent_time");
        if(index != -1){
            this.sent_time = cursor.getString(index);
        }

        index = cursor.getColumnIndex("received_time");
        if(index != -1){
            this.received_time = cursor.getString(index);
        }

        index = cursor.getColumnIndex("mime_type");
        // mime_type stays null when the column is absent, which skips the attachment block below.
        if(index != -1)
            mime_type = cursor.getString(index);

        // An attachment is built for any mime_type not containing "text": "image/jpeg" builds one,
        // "text/plain" does not.
        if((mime_type != null) && (!mime_type.contains("text"))) {

            AttachedFile media_info = new AttachedFile();

            // mediaPath
            index = cursor.getColumnIndex("mediaPath");
            if (index != -1)
                media_info.setMediaPath(cursor.getString(index));

            // mediaSize
            index = cursor.getColumnIndex("mediaSize");
            if (index != -1)
                media_info.setMedia_size(cursor.getInt(index));

            // mediaStatus
            index = cursor.getColumnIndex("mediaStatus");
            if (index != -1)
                media_info.setMediaStatus(cursor.getInt(index));

            // thumbImage
            index = cursor.getColumnIndex("thumbImage");
            if (index != -1) {
                // The thumbnail is stored as image bytes; a null or empty blob leaves thumbImage
                // null, and BitmapFactory returns null for bytes it cannot decode.
                byte[] imgByte = cursor.getBlob(index);
                if (imgByte != null && imgByte.length > 0)
                    media_info.setThumbImage(BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length));
            }

            // media_thumb
            index = cursor.getColumnIndex("thumbURL");
            // Column names differ from the setters here: thumbURL feeds media_thumb and mediaURL
            // feeds media_url.
            if (index != -1)
                media_info.setMedia_thumb(cursor.getString(index));

            // media_type
            index = cursor.getColumnIndex("mediaType");
            if (index != -1)
                media_info.setMediaType(cursor.getInt(index));

            // media_url
            index = cursor.getColumnIndex("mediaURL");
            if (index != -1)
                media_info.setMedia_url(cursor.getString(index));

            // Absent media columns leave the matching AttachedFile fields at defaults, e.g.
            // mediaStatus 0 (STATUS_ATTACH_PENDING) and mediaType 0 (TYPE_IMAGE).
            this.setMedia_info(media_info);
        }
    }

    public void setAgent_display_name(String agent_display_name) {
        this.agent_display_name = agent_display_name;
    }

    public void setId_agent(String id_agent) {
        this.id_agent = id_agent;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public String getAgent_display_name() {
        return agent_display_name;
    }

    public String getId_agent() {
        return id_agent;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getOrigin() {
        return origin;
    }

    public boolean isReceived() {
        return received;
    }

    public String getIdMessage() {
        return idMessage;
    }

    public void setIdMessage(String idMessage) {
        this.idMessage = idMessage;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSent_time() {
        return this.sent_time;
    }

    public String getReceived_time() {
        return this.received_time;
    }

    public void setSent_time(String sent_time) {
        this.sent_time = sent_time;
    }

    public void setReceived_time(String received_time) {
        this.received_time = received_time;
    }

    /**
     * Null unless set here or built by the cursor constructor for a non-text mime_type.
     */
    public AttachedFile getMedia_info() {
        return media_info;
    }

    public void setMedia_info(AttachedFile media_info) {
        this.media_info = media_info;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }
}
