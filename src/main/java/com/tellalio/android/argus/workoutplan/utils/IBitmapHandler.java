/*
 * Callback that receives either a loaded bitmap with its image URL, or an error.
 */
package com.tellalio.android.argus.workoutplan.utils;

import android.graphics.Bitmap;

public interface IBitmapHandler {
	void onSuccess(Bitmap bitmap, String fullBackgroundImageUrl);
	void onFailure(Error error);
}
