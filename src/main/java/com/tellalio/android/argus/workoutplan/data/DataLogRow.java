package com.tellalio.android.argus.workoutplan.data;

import android.content.ContentValues;

import java.util.Date;

/**
 * A stored log row: its uuid and the dates every log keeps.
 */
public abstract class DataLogRow implements Database.Row {
    public String uuid;
    public Date readingOn;
    public Date readingOnUtc;
    public Date createdOn;
    public Date updatedOn;
    public Date deletedOn;

    /**
     * The uuid and the dates; a subclass adds its own columns.
     */
    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("reading_on", Database.time(readingOn));
        values.put("reading_on_utc", Database.time(readingOnUtc));
        values.put("created_on", Database.time(createdOn));
        values.put("updated_on", Database.time(updatedOn));
        values.put("deleted_on", Database.time(deletedOn));
        return values;
    }
}
