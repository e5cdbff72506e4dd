/*
 * Holds one process-wide Picasso configured with OkHttpsDownloader and a listener that logs failed
 * loads, plus helpers for avatar loads. init must run before getInstance or either
 * buildAvatarRequest, because instance stays null until then. Only the first init call builds the
 * instance, and it uses the application context so no activity is retained.
 */
package com.tellalio.android.argus.utils.picasso;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.OkHttpsDownloader;
import com.squareup.picasso.Picasso;

public class PicassoHttps {
    private static final String LOG_TAG = PicassoHttps.class.getSimpleName();
    private static PicassoHttps instance;
    private Picasso picasso;

    public static void init(Context context) {
        if (instance == null) {
            instance = new PicassoHttps(context.getApplicationContext());
        }
    }

    public static Picasso getInstance() {
        return instance.picasso;
    }

    /**
     * Loads at high priority, resized to the view's bounds and center-cropped, with the default
     * avatar shown while loading. The Uri overload below does the same for local or resource URIs.
     */
    public static void buildAvatarRequest(String imageUrl, ImageView imageView) {
        PicassoHttps.getInstance()
                .load(imageUrl)
                .priority(Picasso.Priority.HIGH)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.avatar_default_85x98)
                .into(imageView);
    }

    public static void buildAvatarRequest(Uri imageUri, ImageView imageView) {
        PicassoHttps.getInstance()
                .load(imageUri)
                .priority(Picasso.Priority.HIGH)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.avatar_default_85x98)
                .into(imageView);
    }

    public static Uri createUriForResourceId(int resourceId) {
        // Builds an android.resource URI from a fixed package name and the numeric resource id, so
        // Picasso can load a bundled resource.
        return Uri.parse("android.resource://com.tellalio.android.sleeptime/" + resourceId);
    }

    private PicassoHttps(Context context) {
        Picasso.Builder builder = new Picasso.Builder(context);
        builder.downloader(new OkHttpsDownloader(context));
        builder.listener(new Picasso.Listener() {
            @Override
            public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                Log.w(LOG_TAG, "Could not load image URL \"" + uri + '"', exception);
            }
        });
        picasso = builder.build();
    }
}
