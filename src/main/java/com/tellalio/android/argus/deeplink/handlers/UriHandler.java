package com.tellalio.android.argus.deeplink.handlers;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One kind of deep link: returns true when it took the uri and started what it names.
 */
public interface UriHandler {

    boolean handleUri(@NonNull Context context, @NonNull Uri uri, @Nullable Bundle options);
}
