package com.tellalio.android.argus.authentication;

import android.content.Intent;
import android.os.Bundle;

import com.tellalio.android.argus.api.model.UserProfile;

/**
 * Places a {@link UserProfileRetriever} can take a profile from: the signed-in user's, the one kept
 * without an account, or a profile passed in a Bundle or an Intent.
 */
public abstract class UserProfileSources {
    static final String USES_DEFAULT_PROFILE_SUFFIX = ":UsesDefaultProfile";

    public static final UserProfileSources LOGGED = new UserProfileSources() {
        @Override
        @SuppressWarnings("deprecation")
        UserProfile getUserProfile() {
            return SessionController.getDefaultSession() != null ? UserProfileManager.getLoggedUserProfile() : null;
        }

        @Override
        boolean isDefaultProfile() {
            return true;
        }
    };

    public static final UserProfileSources NOT_LOGGED = new UserProfileSources() {
        @Override
        UserProfile getUserProfile() {
            return UserProfileManager.getNonLoggedUserProfile();
        }

        @Override
        boolean isDefaultProfile() {
            return true;
        }
    };

    /**
     * The profile saved under key by {@link UserProfileRetriever#saveTo}; a null bundle gives none.
     */
    public static UserProfileSources from(final Bundle bundle, final String key) {
        return new UserProfileSources() {
            @Override
            UserProfile getUserProfile() {
                return bundle != null ? asUserProfile(bundle.get(key)) : null;
            }

            @Override
            boolean isDefaultProfile() {
                return bundle != null && bundle.getBoolean(key + USES_DEFAULT_PROFILE_SUFFIX, false);
            }
        };
    }

    public static UserProfileSources from(final Intent intent, final String key) {
        return new UserProfileSources() {
            @Override
            UserProfile getUserProfile() {
                return intent != null && intent.getExtras() != null ? asUserProfile(intent.getExtras().get(key)) : null;
            }

            @Override
            boolean isDefaultProfile() {
                return false;
            }
        };
    }

    private static UserProfile asUserProfile(Object value) {
        return value instanceof UserProfile ? (UserProfile) value : null;
    }

    abstract UserProfile getUserProfile();

    /**
     * Whether the profile is the user's own, so saving it stores and uploads it.
     */
    abstract boolean isDefaultProfile();
}
