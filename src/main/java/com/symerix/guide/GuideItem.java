/*
 * Serializable pair of a title and a URL; toString gives the title, which the list and spinner
 * adapters display.
 */
package com.symerix.guide;

import java.io.Serializable;

public class GuideItem implements Serializable {

    private String title;
    private String url;

    public GuideItem(String title, String url){
        this.title = title;
        this.url = url;
    }

    @Override
    public String toString() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
