/*
 * Describes one row of the main drawer: either a header with an icon and a title, or an element
 * with a title and an optional subtitle. Rows are built only through static factory methods, and
 * each factory fixes the type.
 */
package com.symerix;

/**
 * Elemento simple del Drawer principal.
 */
public class DrawerItem {
    // 0: cabecera, 1: elemento
    private int type;
    /**
     * Drawable resource id shown to the left of a header title; the default 0 draws no icon.
     */
    private int icon = 0;
    private String title = null;
    private String subtitle = null;
    private String extraText = null;

    public static DrawerItem createHeader(int icon, String title) {
        DrawerItem item = new DrawerItem();
        item.type = 0;
        item.title = title;
        item.icon = icon;
        return (item);
    }

    /**
     * Element factories leave the icon at 0, since the adapter reads the icon only for type 0
     * headers.
     */
    public static DrawerItem createItem(String title) {
        DrawerItem item = new DrawerItem();
        item.type = 1;
        item.title = title;
        return (item);
    }

    public static DrawerItem createItemWithSubtitle(String title, String subtitle) {
        DrawerItem item = new DrawerItem();
        item.type = 1;
        item.title = title;
        item.subtitle = subtitle;
        return (item);
    }

    public static DrawerItem createItemWithExtra(String title, String subtitle, String extraText) {
        DrawerItem item = new DrawerItem();
        item.type = 1;
        item.title = title;
        item.subtitle = subtitle;
        item.extraText = extraText;
        return (item);
    }

    public int getType() {
        return (type);
    }

    public String getTitle() {
        return (title);
    }

    public String getSubtitle() {
        return (subtitle);
    }

    public int getIcon() {
        return (icon);
    }
}
