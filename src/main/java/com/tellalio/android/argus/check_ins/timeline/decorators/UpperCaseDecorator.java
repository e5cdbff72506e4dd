package com.tellalio.android.argus.check_ins.timeline.decorators;

import java.util.Locale;

/**
 * Writes a formatted value in capitals (e.g. "7h 05m" becomes "7H 05M").
 */
public class UpperCaseDecorator implements Decorator {

    @Override
    public CharSequence decorate(CharSequence text) {
        return text != null ? text.toString().toUpperCase(Locale.getDefault()) : null;
    }
}
