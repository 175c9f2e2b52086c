/*
 * Holds one attendance entry parsed from a server JSON object: an integer type, a reformatted
 * time, an address, and a map coordinate built only when an address is present. Any failure that
 * parse does not catch inside is rethrown as ResponseDataException.
 */
package com.tellafen.log.server.entity;

import com.baidu.mapapi.model.LatLng;
import com.tellafen.crypto.enroll.server.ResponseDataException;
import com.tellafen.log.util.DateUtil;
import com.tellafen.log.util.StringUtil;

import org.json.JSONObject;

public class Attend {

    private int type;
    private String time;
    private LatLng latlng;
    private String address;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public LatLng getLatlng() {
        return latlng;
    }

    public void setLatlng(LatLng latlng) {
        this.latlng = latlng;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public static Attend parse(JSONObject obj) throws ResponseDataException {
        try {
            Attend attend = new Attend();
            attend.setType(obj.optInt("type"));
            String time = obj.optString("time");
            // DateUtil converts the time between the patterns kk:mm and yyyy-MM-dd kk:mm:ss. A
            // missing or empty time skips the conversion and is stored as it came.
            if (!StringUtil.isNullOrEmpty(time)) time = DateUtil.formatDate("kk:mm", "yyyy-MM-dd kk:mm:ss", time);
            attend.setTime(time);
            attend.setAddress(obj.optString("address"));
            // Coordinates are read only when an address exists. A missing or non-numeric longitude
            // or latitude is caught and printed, leaving latlng null rather than failing the whole
            // entry.
            if (!StringUtil.isNullOrEmpty(attend.getAddress())) {
                try {
                    double longitude = Double.parseDouble(obj.optString("longitude"));
                    double latitude = Double.parseDouble(obj.optString("latitude"));
                    // LatLng takes latitude first, the reverse of the order the values were
                    // parsed.
                    attend.setLatlng(new LatLng(latitude, longitude));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return attend;
        } catch (Exception e) {
            throw new ResponseDataException(e);
        }
    }
}
