package com.tellafen.log.server.entity;

/**
 * A local reminder. The date is "yyyy年MM月dd日", or the weekdays (1 Monday .. 7 Sunday) joined by
 * commas when repeat is 1.
 */
public class Notify {

    private int id;
    private String time;
    private String content;
    private String date;
    private int repeat;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }
}
