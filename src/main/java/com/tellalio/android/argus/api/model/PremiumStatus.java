/*
 * Jackson model of the server's premium answer; isPremium weighs the premium flag against the
 * expiration date and the current clock, so the same object can turn non-premium as time passes.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Premium state of the user as answered by the server; anything missing counts as not premium.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class PremiumStatus extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<PremiumStatus> CREATOR = JsonParcels.creator(PremiumStatus.class);

    @JsonProperty("premium")
    private Boolean mPremium;

    @JsonProperty("expirationDate")
    private Date mExpirationDate;

    /**
     * Null-safe entry point: a missing status counts as not premium.
     */
    public static boolean isPremium(PremiumStatus status) {
        return status != null && status.isPremium();
    }

    /**
     * True only when premium is exactly TRUE and the expiration is absent or still ahead; e.g.
     * premium true with an expiration one millisecond in the past gives false, and a null premium
     * gives false.
     */
    public boolean isPremium() {
        return Boolean.TRUE.equals(mPremium)
                && (mExpirationDate == null || mExpirationDate.getTime() > System.currentTimeMillis());
    }

    public Date getExpirationDate() {
        return mExpirationDate;
    }

    @Override
    public String toString() {
        return "PremiumStatus{premium=" + mPremium + ", expirationDate=" + mExpirationDate + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
