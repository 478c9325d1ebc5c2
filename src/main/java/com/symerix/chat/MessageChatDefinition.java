/*
 * Builds a Firebase-bound copy of a MessageChat. The message text is HTML-escaped, and the
 * timestamp is replaced by Firebase's server-time placeholder. For non-text MIME types, only the
 * attachment's size, thumbnail URL and media URL are carried over. The constructor leaves out
 * idMessage, userName, status and the attachment's local path, status, type and bitmap; the
 * getters and setters then expose the remaining fields.
 */
package com.symerix.chat;

import android.text.TextUtils;

import com.firebase.client.ServerValue;

public class MessageChatDefinition {

    private String agent_display_name;
    private String id_agent;
    private String message;
    private String origin;
    private boolean received;
    private Object timestamp;
    private String sent_time;
    private String received_time;
    private String mime_type;
    private AttachedFileDefinition media_info;

    /**
     * Reads chat's package-private fields directly; agent, origin, received and the two time
     * strings are copied unchanged.
     */
    public MessageChatDefinition(MessageChat chat){
        this.agent_display_name = chat.agent_display_name;
        this.id_agent = chat.id_agent;
        this.message = encodeString(chat.message); // Encode
        this.origin = chat.origin;
        this.received = chat.received;

        //Set server time
        this.timestamp = ServerValue.TIMESTAMP;

        this.sent_time = chat.sent_time;
        this.received_time = chat.received_time;
        this.mime_type = chat.mime_type;

        // A non-text MIME type, such as image/png, requires chat to carry media info, since its
        // getters are called with no null check; a text type or null mime_type leaves media_info
        // null.
        if(this.mime_type != null && ! this.mime_type.contains("text")){
            media_info = new AttachedFileDefinition();
            media_info.setMedia_size(chat.getMedia_info().getMedia_size());
            media_info.setMedia_thumb(chat.getMedia_info().getMedia_thumb());
            media_info.setMedia_url(chat.getMedia_info().getMedia_url());
        }


    }

    //--HTML-Encode---------------------------------------------------------------------------------
    private String encodeString(String text){
        // Escapes HTML special characters, so "a<b" becomes "a&lt;b". text must not be null.
        final String temp = TextUtils.htmlEncode(text);

        // Returns the escaped text, e.g. "Tom & Jerry" becomes "Tom &amp; Jerry".
        return temp;
    }

    //--Getter-Methods------------------------------------------------------------------------------
    public String getAgent_display_name() {
        return agent_display_name;
    }

    public String getId_agent() {
        return id_agent;
    }

    public String getMessage() {
        return message;
    }

    public String getOrigin() {
        return origin;
    }

    public boolean isReceived() {
        return received;
    }

    /**
     * Holds ServerValue.TIMESTAMP after construction, which Firebase replaces with the server's
     * write time, or a String once setTimestamp has run; hence the Object type.
     */
    public Object getTimestamp() {
        return timestamp;
    }

    public String getSent_time() {
        return this.sent_time;
    }

    public String getReceived_time() {
        return this.received_time;
    }

    public AttachedFileDefinition getMedia_info() {
        return media_info;
    }

    public void setMedia_info(AttachedFileDefinition media_info) {
        this.media_info = media_info;
    }

    public String getMime_type() {
        return mime_type;
    }

    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }

    //--Setter-Methods------------------------------------------------------------------------------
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

    public void setReceived(boolean received) {
        this.received = received;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setSent_time(String sent_time) {
        this.sent_time = sent_time;
    }

    public void setReceived_time(String received_time) {
        this.received_time = received_time;
    }

}
