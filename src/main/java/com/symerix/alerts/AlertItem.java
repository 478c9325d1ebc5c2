package com.symerix.alerts;

/**
 * One account alert row. type is the code shared by AlertsActivity and AlertAdapter: 0 mail,
 * 1 phone, 2 address, 3 birth date, 4 card PIN.
 */
class AlertItem {

    private final int type;
    private final String title;
    private final String text;

    AlertItem(int type, String title, String text) {
        this.type = type;
        this.title = title;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
