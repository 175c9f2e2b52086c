/*
 * Builds a multipart form that uploads a file as the value of one user setting. The user id, the
 * setting's key and a description travel with the file.
 */
package com.tellafen.log.server.request;

import com.tellafen.crypto.enroll.server.request.MultipartForm;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Stores one user setting whose value is a file, e.g. key "head" with the head image.
 */
public class SetUserConfigRequest implements MultipartForm {

    private String userid;
    private String key;
    private String attachment;
    private String description;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public MultipartEntity getForm() throws HttpException {
        try {
            MultipartEntity form = new MultipartEntity();
            // Every part is mandatory here. A null attachment path makes new File throw
            // NullPointerException, which the catch turns into an HttpException, so no form is
            // built without a file.
            form.addPart("attachment", new FileBody(new File(this.attachment)));
            form.addPart("userid", new StringBody(this.userid));
            form.addPart("key", new StringBody(this.key));
            // Only the description is sent as UTF-8; the id and key use StringBody's default
            // charset.
            form.addPart("description", new StringBody(this.description, Charset.forName("UTF-8")));
            return form;
        } catch (Exception e) {
            throw new HttpException(e.getMessage());
        }
    }

}
