/*
 * Holds one media entry as Gson fills it. The getters return fields that are also public.
 */
package com.pridalor.nm.model;

import java.io.Serializable;

/** One media of the media grid. JSON keys are the field names (Gson). */
public class MediaItem implements Serializable {
    public String mediaType;
    /**
     * Gson builds this class through its no-argument constructor, so an entry whose JSON lacks
     * isContent keeps this true. The other fields default to null, 0 or false.
     */
    public boolean isContent = true;
    public boolean hideShareAndPost;
    public String id;
    public String thumbnailUrl;
    public String title;
    public String lengthInSec;
    public String videoType;
    public String previewUrl;
    public String templateId;
    public String selfieMediaId;
    public int corporate;
    public String deleteImageUrl;
    public String plusImageUrl;
    public String editImageUrl;
    public String selfieVideoNewUrl;
    public String selfieVideoUrlOptions;
    public String selfieVideoUrl;
    public String selfieVideoCorporateUrl;
    /**
     * postDisabled and shareDisabled are ints rather than booleans, and callers read the raw
     * number through the getters.
     */
    public int postDisabled;
    public int shareDisabled;
    public String postText;
    public String postUrl;
    public String postMessage;
    public String postInstagramGraphicFile;
    public String postInstagramVideoFile;
    public String postInstagramNotAllowedMsg;
    public String postAwsS3FileName;

    public String getSelfieVideoUrl() {
        return selfieVideoUrl;
    }

    public String getSelfieVideoCorporateUrl() {
        return selfieVideoCorporateUrl;
    }

    public int getPostDisabled() {
        return postDisabled;
    }

    public int getShareDisabled() {
        return shareDisabled;
    }
}
