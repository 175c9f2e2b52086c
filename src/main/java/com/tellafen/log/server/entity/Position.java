/*
 * Turns one position record from a server JSON reply into a read-only object with a time, a user
 * name and an optional map point. Fields are set only through parse.
 */
package com.tellafen.log.server.entity;

import com.baidu.mapapi.model.LatLng;
import com.tellafen.crypto.enroll.server.ResponseDataException;
import com.tellafen.log.util.StringUtil;

import org.json.JSONObject;

public class Position {

    private LatLng latlng;
    private String time;
    private String username;

    public LatLng getLatlng() {
        return latlng;
    }

    public String getTime() {
        return time;
    }

    public String getUsername() {
        return username;
    }

    /**
     * latlng stays null when the record has no coordinates.
     */
    public static Position parse(JSONObject obj) throws ResponseDataException {
        try {
            Position position = new Position();
            position.time = obj.optString("time");
            position.username = obj.optString("username");
            // A missing or empty coordinate on either side skips the point. A coordinate that is
            // present but not numeric makes getDouble throw, and the catch turns that into a
            // ResponseDataException.
            if (!StringUtil.isNullOrEmpty(obj.optString("longitude")) && !StringUtil.isNullOrEmpty(obj.optString("latitude"))) {
                position.latlng = new LatLng(obj.getDouble("latitude"), obj.getDouble("longitude"));
            }
            return position;
        } catch (Exception e) {
            throw new ResponseDataException(e);
        }
    }
}
