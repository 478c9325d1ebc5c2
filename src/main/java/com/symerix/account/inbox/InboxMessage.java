package com.symerix.account.inbox;

/**
 * One inbox list entry: id, subject, date and whether it has been read. Only the read flag
 * changes after creation, when the user opens the message.
 */
public class InboxMessage {

    private final String id;
    private final String subject;
    private final String date;
    private boolean read;

    public InboxMessage(String id, String subject, String date, boolean read) {
        this.id = id;
        this.subject = subject;
        this.date = date;
        this.read = read;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
