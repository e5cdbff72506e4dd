package com.tellalio.android.argus.check_ins.timeline.formatters;

import com.tellalio.android.argus.api.model.UnitsType;

/**
 * A formatter whose output depends on the user's unit system (values come in SI units).
 */
public abstract class UnitDependantNumberFormatter extends NumberFormatter {

    private static final long serialVersionUID = 1L;

    protected UnitsType mUnitsType = UnitsType.DEFAULT;

    public void setUnitsType(UnitsType unitsType) {
        mUnitsType = unitsType != null ? unitsType : UnitsType.DEFAULT;
    }

    protected boolean isImperial() {
        return mUnitsType == UnitsType.IMPERIAL;
    }
}
