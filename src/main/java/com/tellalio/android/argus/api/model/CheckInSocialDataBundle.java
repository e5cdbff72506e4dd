/*
 * Collects the extra data a user adds after finishing a check-in and writes it into a CheckIn in
 * one call to addCheckInSocialData, which also raises the check-in's version. Between screens it
 * travels as a Parcelable written field by field, so writeToParcel and the private parcel
 * constructor must keep the same field order.
 */
package com.tellalio.android.argus.api.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.utils.ObjectMapperProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user adds to a check-in on the completion screen: privacy, note, photo, place, tags and
 * tagged friends.
 */
public class CheckInSocialDataBundle implements Parcelable {

    public static final Creator<CheckInSocialDataBundle> CREATOR = new Creator<CheckInSocialDataBundle>() {
        @Override
        public CheckInSocialDataBundle createFromParcel(Parcel source) {
            return new CheckInSocialDataBundle(source);
        }

        @Override
        public CheckInSocialDataBundle[] newArray(int size) {
            return new CheckInSocialDataBundle[size];
        }
    };

    /**
     * Starts as public, so a bundle the user never changes still sets public privacy on the
     * check-in.
     */
    private int mPrivacy = Privacy.PUBLIC.getIntValue();
    private String mNote;
    private Uri mImageUri;
    private Place mPlace;
    private ArrayList<UserPointer> mTaggedUsers = new ArrayList<>();
    private ArrayList<String> mServerTags;

    public CheckInSocialDataBundle() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding or moving a field in only one of the
     * two breaks every later read.
     */
    private CheckInSocialDataBundle(Parcel source) {
        ClassLoader classLoader = getClass().getClassLoader();
        mPrivacy = source.readInt();
        mNote = source.readString();
        mImageUri = source.readParcelable(classLoader);
        mPlace = source.readParcelable(classLoader);
        mTaggedUsers = source.createTypedArrayList(UserPointer.CREATOR);
        mServerTags = source.createStringArrayList();
    }

    /**
     * Writes the social data into the check-in as a new version of it.
     */
    public void addCheckInSocialData(CheckIn checkIn) {
        // The version counts up from the stored value, and a missing version reads as 0, so the
        // first edit gives version 1.
        checkIn.setVersion(checkIn.getVersion() + 1);
        checkIn.setPrivacy(mPrivacy);
        // A null note leaves the check-in's existing note as it was; a note of "  run  " is stored
        // as "run".
        if (mNote != null) {
            // A note cleared on the completion screen leaves the check-in.
            checkIn.setNote(mNote.trim().isEmpty() ? null : mNote.trim());
        }
        if (mImageUri != null) {
            checkIn.setProperty(APIObject.PROPERTY_PHOTOS, APIObjectUtils.createPhotoJsonObject(mImageUri));
        }
        if (mPlace != null) {
            // Jackson turns the place into plain JSON values, so the check-in holds maps and lists
            // rather than a Place object, like its other properties.
            checkIn.setProperty(APIObject.PROPERTY_PLACE, ObjectMapperProvider.getSharedJsonInstance().convertValue(mPlace, Object.class));
        }
        // Tags replace the check-in's list whenever they are set, even to an empty list; null
        // leaves the check-in's tags untouched.
        if (mServerTags != null) {
            checkIn.setTags(mServerTags);
        }
        // Tagged users are stored only as their pointer ids; an empty or null list leaves any
        // existing value under this key in place.
        if (mTaggedUsers != null && !mTaggedUsers.isEmpty()) {
            ArrayList<String> userIds = new ArrayList<>();
            for (UserPointer user : mTaggedUsers) {
                userIds.add(user.getPointerId());
            }
            checkIn.setProperty(APIObject.PROPERTY_WITH, userIds);
        }
    }

    /** One of the {@link Privacy} int values. */
    public int getPrivacy() {
        return mPrivacy;
    }

    public void setPrivacy(int privacy) {
        mPrivacy = privacy;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public Uri getImageUri() {
        return mImageUri;
    }

    public void setImageUri(Uri imageUri) {
        mImageUri = imageUri;
    }

    public Place getPlace() {
        return mPlace;
    }

    public void setPlace(Place place) {
        mPlace = place;
    }

    public ArrayList<UserPointer> getTaggedUsers() {
        return mTaggedUsers;
    }

    public void setTaggedUsers(ArrayList<UserPointer> taggedUsers) {
        mTaggedUsers = taggedUsers;
    }

    public ArrayList<String> getServerTags() {
        return mServerTags;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this bundle.
     */
    public void setServerTags(List<String> serverTags) {
        mServerTags = serverTags != null ? new ArrayList<>(serverTags) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPrivacy);
        dest.writeString(mNote);
        dest.writeParcelable(mImageUri, flags);
        dest.writeParcelable(mPlace, flags);
        dest.writeTypedList(mTaggedUsers);
        dest.writeStringList(mServerTags);
    }
}
