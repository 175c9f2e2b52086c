/*
 * Holds one reply to a message, with a setter for every field. parse fills the fields from the
 * reply's JSON plus the owning message's id and type, which the caller passes in.
 */
package com.tellafen.log.server.entity;

import org.json.JSONObject;

public class Reply {

    private String id;
    private String userID;
    private String userName;
    private String content;
    private String time;
    /**
     * Id of the message this reply belongs to.
     */
    private String replyID;
    private int type;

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

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getReplyID() {
        return replyID;
    }

    public void setReplyID(String replyID) {
        this.replyID = replyID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The message id and type are not in the reply's JSON; they come from the message holding it.
     */
    public static Reply parse(JSONObject obj, String replyID, int type) {
        // Missing keys do not throw, because optString yields the empty string. A reply lacking
        // content therefore comes back with content "" rather than null, and parse declares no
        // exception.
        Reply reply = new Reply();
        reply.setId(obj.optString("id"));
        reply.setUserID(obj.optString("userid"));
        reply.setUserName(obj.optString("username"));
        reply.setContent(obj.optString("content"));
        reply.setTime(obj.optString("time"));
        // Both caller-supplied values are stored as given, so every reply parsed for one message
        // shares that message's id and type.
        reply.setReplyID(replyID);
        reply.setType(type);
        return reply;
    }
}
