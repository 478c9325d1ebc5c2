/*
 * Builds one newsletter entry from a JSON object and marks it enabled when its id appears in a
 * separate JSON array of subscribed ids. Name and id are set only through package-private setters
 * during fromJson, while the public setEnabled is what the activity's row toggle and its revert
 * later call.
 */
package com.symerix.account.newsletters;

import org.json.JSONArray;
import org.json.JSONObject;

public class Newsletter {

    private String name;
    private String id;
    private boolean enabled;

    /**
     * Instantiate the class by using the factory pattern
     */
    private Newsletter() {
    }

    /**
     * Ids must not be null, since its length is read unconditionally. optString turns a missing
     * "name" or "id" key into an empty string rather than null.
     */
    public static Newsletter fromJson(JSONObject newsletter, JSONArray Ids) {
        Newsletter instance = new Newsletter();
        instance.setName(newsletter.optString("name"));
        instance.setId(newsletter.optString("id"));

        // Get the enabled flag
        boolean enabled = false;

        // Linear scan that stops at the first match, so duplicate ids in the array change nothing.
        for (int i = 0; i < Ids.length(); i++) {
            // The id is matched as an exact string: id "12" matches "12" but not
            // "123".
            if (Ids.optString(i).equals(instance.getId())) {
                enabled = true;
                break;
            }
        }

        instance.setEnabled(enabled);

        return instance;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }
}
