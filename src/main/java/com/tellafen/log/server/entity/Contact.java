/*
 * Holds one contact from a server response, built by parse from a JSON object, with a selection
 * flag used only by the picker.
 */
package com.tellafen.log.server.entity;

import org.json.JSONObject;

public class Contact {

    private String userID;
    private String userName;
    private String mobilePhone;
    /**
     * Picker state only; a contact starts unselected.
     */
    private Boolean selected = Boolean.FALSE;

    public String getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    /**
     * Returns a Boolean, so it can be null if setSelected(null) was called.
     */
    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public static Contact parse(JSONObject obj) {
        Contact contact = new Contact();
        // optString returns "" rather than null for a missing key, so these fields are empty
        // strings when absent.
        contact.userID = obj.optString("userid");
        contact.userName = obj.optString("username");
        contact.mobilePhone = obj.optString("mobilephone");
        return contact;
    }
}
