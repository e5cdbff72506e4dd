package com.tellalio.android.argus.check_ins;

import com.tellalio.android.argus.api.model.ICheckIn;

/**
 * Told when a check-in shown on a screen is added, edited or removed there.
 */
public interface ICheckInChangedListener {
    void onAddCheckIn(ICheckIn checkIn);

    void onUpdateCheckIn(ICheckIn checkIn);

    void onRemoveCheckIn(ICheckIn checkIn);

    void onInvalidate();
}
