// Stand-in for the Facebook SDK's app invite content builder (com.facebook.share.model, shrunk
// class name a).
package com.facebook.share.model;

public final class a_2 {

    private String appLinkUrl;
    private String previewImageUrl;

    public a_2() {
    }

    /** Sets the app link. */
    public a_2 a(String appLinkUrl) {
        this.appLinkUrl = appLinkUrl;
        return this;
    }

    /** Sets the preview image URL. */
    public a_2 b(String previewImageUrl) {
        this.previewImageUrl = previewImageUrl;
        return this;
    }

    /** Builds the content. */
    public AppInviteContent a() {
        return new AppInviteContent(appLinkUrl, previewImageUrl);
    }
}
