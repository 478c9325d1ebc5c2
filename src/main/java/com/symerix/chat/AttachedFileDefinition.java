package com.symerix.chat;

/**
 * Outgoing form of AttachedFile as written to Firebase inside MessageChatDefinition: only the size,
 * the thumbnail URL and the media URL, with getters and setters for the Jackson mapping.
 */
public class AttachedFileDefinition {

    private int media_size;
    private String media_thumb;
    private String media_url;

    public AttachedFileDefinition() {

    }

    public int getMedia_size() {
        return media_size;
    }

    public void setMedia_size(int media_size) {
        this.media_size = media_size;
    }

    public String getMedia_thumb() {
        return media_thumb;
    }

    public void setMedia_thumb(String media_thumb) {
        this.media_thumb = media_thumb;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }
}
