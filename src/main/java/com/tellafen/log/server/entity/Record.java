/*
 * Represents one day's record from the server: date, worktime text, a bad flag and its attendance
 * entries. parse builds it from a JSON object, handing each entry to Attend.parse. Any parsing
 * error, including one from an entry, surfaces as ResponseDataException.
 */
package com.tellafen.log.server.entity;

import com.tellafen.crypto.enroll.server.ResponseDataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Record {
    private String date;
    private String worktime;
    private boolean isBad;
    private List<Attend> attendList;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getWorktime() {
        return worktime;
    }

    public void setWorktime(String worktime) {
        this.worktime = worktime;
    }

    public boolean isBad() {
        return isBad;
    }

    public void setBad(boolean isBad) {
        this.isBad = isBad;
    }

    public List<Attend> getAttendList() {
        return attendList;
    }

    public void setAttendList(List<Attend> attendList) {
        this.attendList = attendList;
    }

    public static Record parse(JSONObject obj) throws ResponseDataException {
        try {
            Record record = new Record();
            record.setDate(obj.optString("date"));
            record.setWorktime(obj.optString("worktime"));
            record.setBad(obj.optBoolean("isbad"));
            
            // The list is created before reading the array, so a parsed record never has a null
            // attendList, and an empty attendlist gives an empty list.
            record.attendList = new ArrayList<Attend>();
            // org.json's getJSONArray throws when attendlist is absent or not an array, so such a
            // record fails with ResponseDataException instead of getting an empty list.
            JSONArray jsonArray = obj.getJSONArray("attendlist");
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries keep the server's array order, and one unparsable entry aborts the
                    // whole record.
                    record.attendList.add(Attend.parse(jsonArray.getJSONObject(i)));
                }
            }
            return record;
        } catch (Exception e) {
            throw new ResponseDataException(e);
        }
    }
}
