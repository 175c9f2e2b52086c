package com.tellafen.log.server.entity;

/**
 * A header row of the contact list: type 1 is a department heading, 2 a contact heading.
 */
public class ListTitle {

    private int type;
    private String text;

    public ListTitle(int type, String text) {
        this.type = type;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
