// Stand-in for the Facebook SDK's app invite content (com.facebook.share.model.AppInviteContent):
// the app link and the preview image URL.
package com.facebook.share.model;

public final class AppInviteContent {

    private final String appLinkUrl;
    private final String previewImageUrl;

    AppInviteContent(String appLinkUrl, String previewImageUrl) {
        this.appLinkUrl = appLinkUrl;
        this.previewImageUrl = previewImageUrl;
    }

    public String getAppLinkUrl() {
        return appLinkUrl;
    }
}
