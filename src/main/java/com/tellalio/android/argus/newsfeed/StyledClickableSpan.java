package com.tellalio.android.argus.newsfeed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.utils.Log;

/**
 * A link in the newsfeed colour, without underline, that opens its URL (a web page or one of the
 * app's deep links).
 */
public class StyledClickableSpan extends ClickableSpan {

    private final String mUrl;

    public StyledClickableSpan(String url) {
        mUrl = url;
    }

    @Override
    public void onClick(View widget) {
        if (mUrl == null) {
            return;
        }
        try {
            ContextUtils.startActivity(widget.getContext(), new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)), null);
        } catch (ActivityNotFoundException e) {
            Log.w("StyledClickableSpan", "Nothing opens " + mUrl, e);
        }
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setUnderlineText(false);
        paint.setColor(paint.linkColor);
    }
}
