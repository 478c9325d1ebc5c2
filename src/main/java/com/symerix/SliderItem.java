/*
 * Describes one slide of the home slider: a type code, a title, an image URL and a payload. Slides
 * are built through fromJson, which also turns types that need a payload into type 0 when no
 * usable payload exists. Slides are Serializable so they can be serialized inside HomeData.
 */
package com.symerix;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Información de un solo slider
 *
 */
public class SliderItem implements Serializable {
    private int type;
    private String title;
    private String imageUrl;
    private String payload;

    private SliderItem() {

    }

    public int getType() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPayload() {
        return payload;
    }

    void setPayload(String payload) {
        this.payload = payload;
    }

    public static SliderItem fromJson(JSONObject json) {
        SliderItem item = new SliderItem();

        // A missing type_code gives 0, which the gesture listener's tap handling ignores.
        item.setType(json.optInt("type_code"));
        item.setTitle(json.optString("type_name"));
        item.setImageUrl(json.optString("image_url"));
        item.setPayload(json.optString("payload"));
        // Sin payload, los tipos 1, 2 y 3 no tienen destino
        if (item.getPayload() == null || item.getPayload().matches("")
                || item.getPayload().matches("null")) {
            if (item.getType() == 1 || item.getType() == 2 || item.getType() == 3)
                item.setType(0);
        }

        return item;
    }

}
