// Stand-in for Play services' AdRequest (play-services-ads): the targeting of an ad request.
package com.google.android.gms.ads;

import java.util.Date;

public class AdRequest {
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    /**
     * Kept but never read back; Play services sends gender and birthday to target ads.
     */
    private final int mGender;
    private final Date mBirthday;

    private AdRequest(int gender, Date birthday) {
        mGender = gender;
        mBirthday = birthday;
    }

    public static final class Builder {
        private int mGender;
        private Date mBirthday;

        public Builder setGender(int gender) {
            mGender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            mBirthday = birthday;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(mGender, mBirthday);
        }
    }
}
