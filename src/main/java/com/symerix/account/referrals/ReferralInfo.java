/*
 * Carries the referral program's display data parsed from one JSON object: the referrer's name,
 * rebate amounts kept as text, and a video id. Implementing Serializable lets it be placed whole
 * in a Bundle or intent extra.
 */
package com.symerix.account.referrals;

import java.io.Serializable;

import org.json.JSONObject;

public class ReferralInfo implements Serializable {

    private String refererName;
    private String firstOrderRebate;
    private String refererRebate;
    private String preferrerRebate;
    private String videoId;

    /**
     * Missing keys leave the fields as empty strings; firstOrderRebate is read from the
     * "first_order_referer_rebate" key, whose name differs from the field's.
     */
    public static ReferralInfo fromJson(JSONObject json) {

        ReferralInfo result = new ReferralInfo();

        result.setFirstOrderRebate(json.optString("first_order_referer_rebate"));
        result.setRefererName(json.optString("referer_name"));
        result.setPreferrerRebate(json.optString("preferrer_rebate"));
        result.setRefererRebate(json.optString("referer_rebate"));
        result.setVideoId(json.optString("video_id"));

        return result;
    }

    public String getRefererName() {
        return refererName;
    }

    public void setRefererName(String refererName) {
        this.refererName = refererName;
    }

    public String getFirstOrderRebate() {
        return firstOrderRebate;
    }

    public void setFirstOrderRebate(String firstOrderRebate) {
        this.firstOrderRebate = firstOrderRebate;
    }

    public void setRefererRebate(String refererRebate) {
        this.refererRebate = refererRebate;
    }

    public void setPreferrerRebate(String preferrerRebate) {
        this.preferrerRebate = preferrerRebate;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
