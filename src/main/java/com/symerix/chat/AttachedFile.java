/*
 * Holds one chat attachment: its local path, size, media type, transfer status, remote thumbnail
 * and media URLs, and a decoded thumbnail bitmap. The four-argument constructor sets up a local
 * file, leaving status at 0 (STATUS_ATTACH_PENDING) and both URLs null. MessageChat's cursor
 * constructor rebuilds one from a database row through the empty constructor and setters.
 */
package com.symerix.chat;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class AttachedFile {

    /**
     * Values for mediaType; the int default 0 means an image when nothing sets it.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int STATUS_ATTACH_PENDING = 0;
    public static final int STATUS_ATTACH_TRANSFERING = 1;
    public static final int STATUS_ATTACH_READY = 2;
    public static final int STATUS_ATTACH_FAILED = 3;


    /**
     * Jackson skips this property when mapping to or from JSON, so the bitmap exists only in
     * memory.
     */
    @JsonIgnore
    private Bitmap thumbImage;
    private String mediaPath;
    private int mediaStatus;
    private int mediaType;
    private String media_thumb;
    private String media_url;
    private int media_size;

    public AttachedFile(String mediaPath, int media_size, int mediaType, Bitmap thumb) {
        this.mediaPath = mediaPath;
        this.media_size = media_size;
        this.mediaType = mediaType;
        this.thumbImage = thumb;
    }

    /**
     * Leaves every field at its default, so a caller such as MessageChat's cursor constructor
     * fills it field by field.
     */
    public AttachedFile(){

    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public int getMediaStatus() {
        return mediaStatus;
    }

    public void setMediaStatus(int mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public Bitmap getThumbImage() {
        return thumbImage;
    }

    public void setThumbImage(Bitmap thumbImage) {
        this.thumbImage = thumbImage;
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
