/*
 * Holds one message, log or meeting entry and its replies, as parsed from a JSON object of a list
 * response. parse fills every field with lenient opt reads, sets the location only when both
 * coordinates are present, and parses each reply with this entry's id and type. Any failure comes
 * out as a ResponseDataException.
 */
package com.tellafen.log.server.entity;

import com.baidu.mapapi.model.LatLng;
import com.tellafen.crypto.enroll.server.ResponseDataException;
import com.tellafen.log.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A message (type 4), log (type 2) or meeting (type 6) with its replies.
 */
public class Message {

    private String id;
    private String userID;
    private String userName;
    private String content;
    private String imageUrl;
    /**
     * Kept as the string the server sent, with no date parsing.
     */
    private String time;
    /**
     * Meeting participants.
     */
    private String meetingman;
    /**
     * These counts default to 0 when missing from the JSON.
     */
    private int signcount;
    private int leavecount;
    /**
     * Null unless both latitude and longitude are present and non-empty.
     */
    private LatLng latlng;
    private String address;
    private int type;
    /**
     * Starts empty, so an entry with no replies has an empty list, not null.
     */
    private List<Reply> replies = new ArrayList<Reply>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMeetingman() {
        return meetingman;
    }

    public void setMeetingman(String meetingman) {
        this.meetingman = meetingman;
    }

    public int getSigncount() {
        return signcount;
    }

    public void setSigncount(int signcount) {
        this.signcount = signcount;
    }

    public int getLeavecount() {
        return leavecount;
    }

    public void setLeavecount(int leavecount) {
        this.leavecount = leavecount;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<Reply> getReplies() {
        return replies;
    }

    public void setReplies(List<Reply> replies) {
        this.replies = replies;
    }

    /**
     * The type is not in the JSON; the caller names it (4 message, 2 log, 6 meeting) and every
     * reply gets it too, with this message's id as its replyID.
     */
    public static Message parse(JSONObject obj, int type) throws ResponseDataException {
        try {
            Message message = new Message();
            message.setType(type);
            message.setId(obj.optString("id"));
            message.setUserID(obj.optString("userid"));
            message.setUserName(obj.optString("username"));
            message.setContent(obj.optString("content"));
            message.setImageUrl(obj.optString("imageurl"));
            message.setTime(obj.optString("time"));
            // The field name and the JSON key differ: meetingman is read from joinman.
            message.setMeetingman(obj.optString("joinman"));
            message.setSigncount(obj.optInt("signcount"));
            message.setLeavecount(obj.optInt("leavecount"));
            message.setAddress(obj.optString("address"));
            // optString also renders numeric values as text, so this only checks that both keys
            // exist with a non-empty value. getDouble then throws on non-numeric text, which is
            // wrapped below.
            if (!StringUtil.isNullOrEmpty(obj.optString("longitude")) && !StringUtil.isNullOrEmpty(obj.optString("latitude"))) {
                // LatLng takes latitude first, then longitude.
                message.setLatlng(new LatLng(obj.getDouble("latitude"), obj.getDouble("longitude")));
            }
            JSONArray jsonArray = obj.optJSONArray("replies");
            // A missing replies array leaves the list empty.
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The id passed here was set above, so every reply refers to this entry.
                    message.replies.add(Reply.parse(jsonArray.getJSONObject(i), message.getId(), type));
                }
            }
            return message;
        } catch (Exception e) {
            // Wraps both JSON errors and failures from reply parsing.
            throw new ResponseDataException(e);
        }
    }
}
