package com.tellalio.android.argus.check_ins.timeline.decorators;

/**
 * Restyles a formatted value.
 */
public interface Decorator {
    CharSequence decorate(CharSequence text);
}
