/*
 * Describes a referral link with another customer, parsed by fromJson according to a
 * caller-supplied type code. The type decides how much JSON is read: 0 keeps only the type, any
 * other value adds the other customer's identity and picture, and 1 further adds the lock flag,
 * bind id and both dates. Fields not read for a type keep Java defaults: null references and
 * false.
 */
package com.symerix.account.referrals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ReferralBinding {

    private int type;
    private String customerId;
    private String name;
    private String lastName;
    private String profileImage;
    private boolean unbindLock;
    private Date bindDate;
    private Date unbindDate;
    private String bindId;


    public static ReferralBinding fromJson(JSONObject json, int type) {

        ReferralBinding result = new ReferralBinding();

        result.setType(type);

        // With type 0 the json argument is never touched.
        if (type != 0) {

            result.setCustomerId(json.optString("customer_id"));
            result.setName(json.optString("name"));
            result.setLastName(json.optString("lastname"));
            result.setProfileImage(json.optString("profile_image"));

            if (type == 1) {

                result.setUnbindLock(json.optBoolean("unbind_lock"));
                result.setBindId(json.optString("bind_id"));

                // Dates are expected as day, month and four-digit year separated by dashes.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                // Both dates share one try: if bind_date fails to parse, unbind_date is not
                // attempted and both stay null; if only unbind_date fails, the bind date is kept.
                // A missing key gives an empty string, which fails to parse.
                try {
                    result.setBindDate(sdf.parse(json.optString("bind_date")));
                    result.setUnbindDate(sdf.parse(json.optString("unbind_date")));
                } catch (Exception ep) {

                }

            }

        }

        return result;

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public boolean isUnbindLock() {
        return unbindLock;
    }

    public void setUnbindLock(boolean unbindLock) {
        this.unbindLock = unbindLock;
    }

    public Date getBindDate() {
        return bindDate;
    }

    public void setBindDate(Date bindDate) {
        this.bindDate = bindDate;
    }

    public Date getUnbindDate() {
        return unbindDate;
    }

    public void setUnbindDate(Date unbindDate) {
        this.unbindDate = unbindDate;
    }

    public String getBindId() {
        return bindId;
    }

    public void setBindId(String bindId) {
        this.bindId = bindId;
    }

}
