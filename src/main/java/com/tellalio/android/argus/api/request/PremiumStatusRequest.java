package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;

/**
 * Asks the server whether the session's user has premium.
 */
public class PremiumStatusRequest extends GetRequest<PremiumStatus> {

    public PremiumStatusRequest(Session session) {
        super(session, "v2/users/me/premium", PremiumStatus.class);
    }
}
