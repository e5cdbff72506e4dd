/*
 * Fluent builder around a single text/plain ACTION_SEND intent made in the constructor. Each
 * setter adds one extra and returns this. build hands back that same intent, so setters called
 * afterwards still change it.
 */
package com.tellalio.android.argus.utils;

import android.content.Intent;
import android.net.Uri;

public class ShareIntentBuilder {
    private final Intent mShareIntent;

    public ShareIntentBuilder() {
        mShareIntent = new Intent(Intent.ACTION_SEND);
        mShareIntent.setType("text/plain");
    }

    public ShareIntentBuilder setSubject(String subject) {
        mShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        return this;
    }

    public ShareIntentBuilder setMessage(String message) {
        mShareIntent.putExtra(Intent.EXTRA_TEXT, message);
        return this;
    }

    public ShareIntentBuilder setImageUri(Uri uri) {
        // The grant flag lets the receiving app read the URI put in EXTRA_STREAM.
        mShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mShareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        return this;
    }

    public Intent build() {
        return mShareIntent;
    }
}
