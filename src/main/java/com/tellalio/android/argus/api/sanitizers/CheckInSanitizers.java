package com.tellalio.android.argus.api.sanitizers;

import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Normalises check-ins before upload and after download, in place.
 */
public final class CheckInSanitizers {

    private CheckInSanitizers() {
    }

    /**
     * Gives the check-in a timestamp (from start or end when missing) and a time zone (the
     * device's offset at that time when missing), and drops empty and duplicate tags.
     *
     * @return the same check-in
     */
    public static <T extends ICheckIn> T sanitizeCheckIn(T checkIn) {
        if (checkIn instanceof CheckIn) {
            CheckIn editable = (CheckIn) checkIn;
            if (!editable.containsProperty(APIObject.PROPERTY_TIMESTAMP)) {
                Long time = editable.getStart() != null ? editable.getStart() : editable.getEnd();
                if (time != null) {
                    editable.setTimestamp(time);
                }
            }
            if (!editable.containsProperty(APIObject.PROPERTY_TIMEZONE)) {
                editable.setTimeZone(TimeZone.getDefault().getOffset(editable.getTimeStamp()) / 3600000f);
            }
            List<?> tags = editable.getPropertyAsList(APIObject.PROPERTY_TAGS);
            if (tags != null) {
                List<String> cleanTags = new ArrayList<>();
                for (Object tag : tags) {
                    String text = tag != null ? tag.toString().trim() : "";
                    if (!text.isEmpty() && !cleanTags.contains(text)) {
                        cleanTags.add(text);
                    }
                }
                editable.setTags(cleanTags);
            }
        }
        return checkIn;
    }
}
