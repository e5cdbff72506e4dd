/*
 * Holds the fields of a received push message as final values set once by the constructor; only
 * the URL and the aps part can be read back, and toString lists every field except aps.
 */
package com.tellalio.android.argus.api.model;

import java.util.List;

/**
 * A push message as received: what it is about, who sent it, the deep link to open and the
 * text to show (aps).
 */
public class Notification {

    private final String mType;
    private final String mSubtype;
    private final String mFrom;
    private final long mTimestamp;
    private final String mUrl;
    private final List<String> mTags;
    private final long mTimeout;
    private final List<String> mImages;
    private final Aps mAps;

    public Notification(String type, String subtype, String from, long timestamp, String url,
                        List<String> tags, long timeout, List<String> images, Aps aps) {
        mType = type;
        mSubtype = subtype;
        mFrom = from;
        mTimestamp = timestamp;
        mUrl = url;
        mTags = tags;
        mTimeout = timeout;
        mImages = images;
        mAps = aps;
    }

    public String getURL() {
        return mUrl;
    }

    public Aps getAps() {
        return mAps;
    }

    /**
     * Prints the tags and images lists through their own toString and leaves out the aps object,
     * so it never depends on how Aps formats itself.
     */
    @Override
    public String toString() {
        return "Notification{type=" + mType + ", subtype=" + mSubtype + ", from=" + mFrom + ", ts=" + mTimestamp
                + ", url=" + mUrl + ", tags=" + mTags + ", timeout=" + mTimeout + ", images=" + mImages + "}";
    }
}
