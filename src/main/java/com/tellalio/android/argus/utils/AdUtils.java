/*
 * Builds an AdRequest carrying the user's gender and birthday. MALE and FEMALE map to the matching
 * AdRequest constants, while UNKNOWN or any other value leaves gender unset, and a null birthday
 * is left out. The profile must be non-null, since getGender is called on it directly.
 */
package com.tellalio.android.argus.utils;

import android.support.annotation.NonNull;

import com.tellalio.android.argus.api.model.Gender;
import com.tellalio.android.argus.api.model.UserProfile;
import com.google.android.gms.ads.AdRequest;

import java.util.Date;

public class AdUtils {

    public static AdRequest buildAdRequestForCurrentUser(UserProfile currentUserProfile) {
        return buildAdForUser(currentUserProfile).build();
    }

    private static AdRequest.Builder buildAdForUser(@NonNull UserProfile currentUserProfile) {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        Gender gender = currentUserProfile.getGender(Gender.UNKNOWN);

        if (gender == Gender.MALE) {
            adRequestBuilder.setGender(AdRequest.GENDER_MALE);
        } else if (gender == Gender.FEMALE) {
            adRequestBuilder.setGender(AdRequest.GENDER_FEMALE);
        }

        Date birthday = currentUserProfile.getBirthday();

        if (birthday != null)
            adRequestBuilder.setBirthday(birthday);

        return adRequestBuilder;
    }

}
