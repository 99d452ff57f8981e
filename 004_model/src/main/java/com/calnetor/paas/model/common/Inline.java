package com.calnetor.paas.model.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

/**
 * An inline attachment identified by contentId, holding its bytes both raw and as Base64 text.
 */
public class Inline {
    // Email< base64encoded >,  Only work for Map<String, Inline> in an issue json

    private String       contentId;    // Inline cid
    private byte[]       content;
    private String       contentBase64;
    private String       contentType;

    public Inline() {
    }

    public Inline(String contentId, byte[] content, String type) {
        this.contentId = contentId;
        this.contentType = type;
        // Goes through the setter so the Base64 copy is filled in at construction.
        this.setContent(content);
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /**
     * Only the Base64 form is written to JSON; raw bytes are left out and rebuilt from
     * contentBase64 on read.
     */
    @JsonIgnore
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
        // The Base64 copy is rebuilt on every call, so content and contentBase64 stay in step;
        // passing null leaves no content to encode, and no Base64 copy.
        this.contentBase64 = this.content == null ? null : DatatypeConverter.printBase64Binary(this.content);
    }

    public String getContentBase64() {
        return contentBase64;
    }

    public void setContentBase64(String contentBase64) {
        this.contentBase64 = contentBase64;
        // Setting the Base64 text decodes it back into content, so a deserialized Inline carries
        // both forms without a separate call; null text leaves no content.
        this.content = this.contentBase64 == null ? null : DatatypeConverter.parseBase64Binary(this.contentBase64);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String toString() {
        return "Inline{" +
                "contentId='" + contentId + '\'' +
                ", content=" + Arrays.toString(content) +
                ", contentType='" + contentType + '\'' +
                '}';
    }
}
