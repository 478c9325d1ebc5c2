/*
 * Plain holder for one card's number, expiry month and year, CVV and owner name, returned by the
 * card form and passed to PayTpvManager. Every field is an unvalidated string.
 */
package com.symerix.paytpv;

public class CardData {
    private String card, month, year, cvv, owner;

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
