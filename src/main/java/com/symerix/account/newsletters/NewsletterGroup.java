/*
 * Holds the newsletters of one section under the section's name. create builds each item from the
 * section's JSON array, checking it against the shared array of subscribed ids. getEnabledIds then
 * reads the current flags back out to build the save request body.
 */
package com.symerix.account.newsletters;

import java.util.ArrayList;

import org.json.JSONArray;

public class NewsletterGroup {

    private String name;
    private ArrayList<Newsletter> items;

    /**
     * Instantiate the class by using the factory pattern
     */
    private NewsletterGroup() {
    }

    /**
     * newsletters and Ids must both be non-null, and each element of newsletters must be a JSON
     * object, because optJSONObject yields null otherwise and fromJson would dereference it.
     */
    public static NewsletterGroup create(String groupName, JSONArray newsletters, JSONArray Ids) {
        NewsletterGroup newsletterGroup = new NewsletterGroup();
        newsletterGroup.setName(groupName);

        ArrayList<Newsletter> items = new ArrayList();

        for (int i = 0; i < newsletters.length(); i++) {
            items.add(Newsletter.fromJson(newsletters.optJSONObject(i), Ids));
        }

        newsletterGroup.setItems(items);

        return newsletterGroup;
    }

    /**
     * Keeps item order: items with ids "3" (on), "5" (off) and "7" (on) give ["3", "7"].
     */
    public ArrayList<String> getEnabledIds() {
        ArrayList<String> ids = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEnabled()) {
                ids.add(items.get(i).getId());
            }
        }

        return ids;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public ArrayList<Newsletter> getItems() {
        return items;
    }

    void setItems(ArrayList<Newsletter> items) {
        this.items = items;
    }
}
