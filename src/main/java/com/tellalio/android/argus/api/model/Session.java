/*
 * Holds a user id and an access token as a Jackson model; Jackson fills it through the private
 * constructor and annotated fields, callers through the public constructor. The static
 * getDefaultSession hands out SessionController's current session, and equals and hashCode compare
 * both fields so sessions can serve as map keys.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.tellalio.android.argus.authentication.SessionController;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The signed-in user: user id and OAuth access token, as answered by the sign-in requests.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class Session extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<Session> CREATOR = JsonParcels.creator(Session.class);

    @JsonProperty(PROPERTY_USER_ID)
    private String mUserId;

    @JsonProperty(PROPERTY_ACCESS_TOKEN)
    private String mAccessToken;

    private Session() {
    }

    public Session(String userId, String accessToken) {
        mUserId = userId;
        mAccessToken = accessToken;
    }

    public static Session getDefaultSession() {
        // Delegates to SessionController, which owns the current session.
        return SessionController.getDefaultSession();
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Changing the id changes equals and hashCode, so a session already stored in a hash-based
     * collection would no longer be found there.
     */
    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Session)) {
            return false;
        }
        Session other = (Session) o;
        return (mUserId != null ? mUserId.equals(other.mUserId) : other.mUserId == null)
                && (mAccessToken != null ? mAccessToken.equals(other.mAccessToken) : other.mAccessToken == null);
    }

    @Override
    public int hashCode() {
        // Combines both fields as equals does, with 0 for null; e.g. both null gives 0, and equal
        // sessions always hash alike.
        return 31 * (mUserId != null ? mUserId.hashCode() : 0) + (mAccessToken != null ? mAccessToken.hashCode() : 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
