/*
 * Value object for one catalog section. It can only be built through fromJson because the
 * constructor is private. The setters are package-private, so code outside the sections package
 * can read a section but not change it.
 */
package com.symerix.sections;

import org.json.JSONObject;

public class Section {

    private String name;
    private String id;
    private String imageUrl;
    private String description;

    private Section() {
    }

    /**
     * Maps section_name, section_id, image_url and description; optString turns any absent key
     * into an empty string.
     */
    public static Section fromJson(JSONObject response) {
        Section aux = new Section();

        aux.setName(response.optString("section_name"));
        aux.setId(response.optString("section_id"));
        aux.setImageUrl(response.optString("image_url"));
        aux.setDescription(response.optString("description"));

        return aux;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }
}
