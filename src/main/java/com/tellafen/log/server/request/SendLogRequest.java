/*
 * Builds a multipart form for posting a log entry with an optional image, and is the base that
 * SendMessageRequest extends by appending a receivers part. getForm adds the parts in a fixed
 * order and wraps any failure in an HttpException.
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

/**
 * Multipart form with an optional image file, like MoveCarRequest.
 */
public class SendLogRequest implements MultipartForm {

    private String userid;
    private String content;
    private String longitude;
    private String latitude;
    private String address;
    private String imagePath;

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public MultipartEntity getForm() throws HttpException {
        try {
            MultipartEntity form = new MultipartEntity();
            // The image part comes first and is added only for a non-empty path. The remaining
            // parts do not depend on it.
            if (!StringUtil.isNullOrEmpty(imagePath)) {
                form.addPart("image", new FileBody(new File(this.imagePath)));
            }
            // These three parts use StringBody's default charset, unlike content and address,
            // which are given UTF-8 explicitly.
            form.addPart("userid", new StringBody(this.userid));
            form.addPart("longitude", new StringBody(this.longitude));
            form.addPart("latitude", new StringBody(this.latitude));
            // content and address are optional and skipped when null. userid and both coordinates
            // are always added.
            if (this.content != null) {
                form.addPart("content", new StringBody(content, Charset.forName("UTF-8")));
            }
            if (address != null) {
                form.addPart("address", new StringBody(this.address, Charset.forName("UTF-8")));
            }
            return form;
        } catch (Exception e) {
            throw new HttpException(e.getMessage());
        }
    }

}
