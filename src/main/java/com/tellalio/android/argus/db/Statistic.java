/*
 * Holds which aggregation to apply, how to read the property and the property's name; all three
 * are final, set once in the constructor and only read afterwards.
 */
package com.tellalio.android.argus.db;

/**
 * One aggregate to compute over a property of stored objects.
 */
public class Statistic {

    private final StatisticMethod mMethod;
    private final StatisticType mType;
    private final String mProperty;

    public Statistic(StatisticMethod method, StatisticType type, String property) {
        mMethod = method;
        mType = type;
        mProperty = property;
    }

    public StatisticMethod getMethod() {
        return mMethod;
    }

    public StatisticType getType() {
        return mType;
    }

    public String getProperty() {
        return mProperty;
    }
}
