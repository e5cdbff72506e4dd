package com.tellalio.android.argus.reports;

/**
 * The apps that offer insight reports, each with the check-in type its reports cover.
 */
public enum App {
    HEARTRATE("heartrate"),
    SLEEPTIME("sleepreport");

    private final String mExpectedCheckinType;

    App(String expectedCheckinType) {
        mExpectedCheckinType = expectedCheckinType;
    }

    public String getExpectedCheckinType() {
        return mExpectedCheckinType;
    }
}
