/*
 * Extends the log form by one part. getForm takes the parent's multipart entity, appends the
 * receivers part and returns it, so every log field and its rules still apply.
 */
package com.tellafen.log.server.request;

import org.apache.http.HttpException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * A log's form plus the receivers, user ids joined by commas.
 */
public class SendMessageRequest extends SendLogRequest {

    private String receivers;

    public void setReceivers(String receivers) {
        this.receivers = receivers;
    }

    @Override
    public MultipartEntity getForm() throws HttpException {
        MultipartEntity form = super.getForm();
        try {
            form.addPart("receivers", new StringBody(this.receivers));
        } catch (Exception e) {
            throw new HttpException(e.getMessage());
        }
        return form;
    }

}
