/*
 * Builds a department tree from JSON, where each node has an id, a name, and optional lists of
 * sub-departments and contacts. parse calls itself for every nested department and Contact.parse
 * for every contact, and turns any failure into a ResponseDataException.
 */
package com.tellafen.log.server.entity;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A department of the contacts tree; sub-departments and contacts stay null when it has none.
 */
public class Dept {

    private String depID;
    private String depName;
    private List<Dept> depts;
    private List<Contact> contacts;
    /**
     * Has a setter but no getter.
     */
    private Boolean selected;

    public String getDepID() {
        return depID;
    }

    public void setDepID(String depID) {
        this.depID = depID;
    }

    public String getDepName() {
        return depName;
    }

    public void setDepName(String depName) {
        this.depName = depName;
    }

    public List<Dept> getDepts() {
        return depts;
    }

    public void setDepts(List<Dept> depts) {
        this.depts = depts;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    /**
     * Recursion depth follows the nesting of depts in the JSON, with one stack frame per level.
     */
    public static Dept parse(JSONObject obj) throws ResponseDataException {
        try {
            Dept dept = new Dept();
            dept.setDepID(obj.optString("depid"));
            dept.setDepName(obj.optString("depname"));
            JSONArray jsonArray = obj.optJSONArray("depts");
            // A missing or empty array leaves the list null rather than empty, so callers must
            // check for null.
            if (jsonArray != null && jsonArray.length() > 0) {
                dept.depts = new ArrayList<Dept>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getJSONObject throws if an element is not an object, and the catch below
                    // wraps that.
                    dept.depts.add(parse(jsonArray.getJSONObject(i)));
                }
            }
            jsonArray = obj.optJSONArray("contacts");
            if (jsonArray != null && jsonArray.length() > 0) {
                dept.contacts = new ArrayList<Contact>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    dept.contacts.add(Contact.parse(jsonArray.getJSONObject(i)));
                }
            }
            return dept;
        } catch (Exception e) {
            throw new ResponseDataException(e);
        }
    }
}
