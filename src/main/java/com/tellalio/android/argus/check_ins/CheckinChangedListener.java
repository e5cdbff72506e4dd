/*
 * Callback contract through which listeners hear that a check-in was added, updated or removed, or
 * that all check-ins were invalidated.
 */
package com.tellalio.android.argus.check_ins;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.ICheckIn;

/**
 * Interface for check-in changes modifications.
 */
public interface CheckinChangedListener {
    void onAddCheckin(CheckIn checkIn);
    void onUpdateCheckin(CheckIn checkIn);
    void onRemoveCheckin(ICheckIn checkIn);
    void onInvalidate();
}
