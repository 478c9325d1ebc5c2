/*
 * Holds one row of the account settings list: a label, a drawable resource id for its icon, and a
 * badge count.
 */
package com.symerix.account;

class AccountOption {
    private String label;
    private int iconResId;
    /**
     * Stays 0 unless the three-argument constructor sets it; OptionsAdapter shows a badge only
     * when this is above 0.
     */
    private int badgeCount = 0;

    public AccountOption( String label, int iconResId ){
        this.label = label;
        this.iconResId = iconResId;
    }

    public AccountOption( String label, int iconResId, int badgeCount ){
        this.label = label;
        this.iconResId = iconResId;
        this.badgeCount = badgeCount;
    }

    public String getLabel() {
        return label;
    }

    public int getIconResId(){
        return this.iconResId;
    }

    public int getBadgeCount() {
        return badgeCount;
    }
}
