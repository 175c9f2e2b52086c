/*
 * Builds a multipart form from a user ID, coordinates, optional text content, an address, an owner
 * car number and an optional image file read from a local path. Text parts are added as StringBody
 * and the image as FileBody. Any exception while building the parts is rethrown as HttpException
 * carrying only the original message.
 */
package com.tellafen.log.server.request;

import com.tellafen.crypto.enroll.server.request.MultipartForm;
import com.tellafen.log.util.StringUtil;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class MoveCarRequest implements MultipartForm {

    private String userid;
    private String content;
    private String longitude;
    private String latitude;
    private String address;
    private String costTime;
    private String imagePath;
    private String ownerCarNo;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCostTime() {
        return costTime;
    }

    public void setCostTime(String costTime) {
        this.costTime = costTime;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getOwnerCarNo() {
        return ownerCarNo;
    }

    public void setOwnerCarNo(String ownerCarNo) {
        this.ownerCarNo = ownerCarNo;
    }

    @Override
    public MultipartEntity getForm() throws HttpException {
        try {
            MultipartEntity form = new MultipartEntity();
            // The image part is added only for a non-null, non-empty path. The path is wrapped as
            // given, without checking here that the file exists.
            if (!StringUtil.isNullOrEmpty(imagePath)) {
                FileBody pic = new FileBody(new File(this.imagePath));
                form.addPart("image", pic);
            }

            // userid, longitude and latitude are added unconditionally and use StringBody's
            // default charset. The optional text parts below are encoded as UTF-8 instead.
            form.addPart("userid", new StringBody(this.userid));
            form.addPart("longitude", new StringBody(this.longitude));
            form.addPart("latitude", new StringBody(this.latitude));
            // content and address are sent whenever they are non-null, even when empty.
            // ownercarno, by contrast, is skipped for both null and empty strings.
            if (this.content != null) {
                form.addPart("content", new StringBody(content, Charset.forName("UTF-8")));
            }
            if (address != null) {
                form.addPart("address", new StringBody(this.address, Charset.forName("UTF-8")));
            }
            if (this.ownerCarNo != null && !this.ownerCarNo.equals("")) {
                form.addPart("ownercarno", new StringBody(this.ownerCarNo, Charset.forName("UTF-8")));
            }
            return form;
        } catch (Exception e) {
            // Only the message survives; the original exception is not attached to the
            // HttpException.
            throw new HttpException(e.getMessage());
        }
    }

}
