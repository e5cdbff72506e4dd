/*
 * Carries a Statistic plus a display title and value formatter through Android parcels:
 * writeToParcel writes the title, method name, type name, property and formatter in that order,
 * and CREATOR reads them back in exactly that order.
 */
package com.tellalio.android.argus.insights;

import android.os.Parcel;
import android.os.Parcelable;

import com.tellalio.android.argus.check_ins.timeline.formatters.NumberFormatter;
import com.tellalio.android.argus.db.Statistic;
import com.tellalio.android.argus.db.StatisticMethod;
import com.tellalio.android.argus.db.StatisticType;

/**
 * A statistic shown on the insights screen, with its title and the formatter of its value.
 */
public class InsightsStatistic extends Statistic implements Parcelable {

    public static final Creator<InsightsStatistic> CREATOR = new Creator<InsightsStatistic>() {
        @Override
        public InsightsStatistic createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, matching the write order; valueOf throws
            // on a name with no matching constant, and the formatter comes back through Java
            // serialization rather than as the same object.
            return new InsightsStatistic(source.readString(), StatisticMethod.valueOf(source.readString()),
                    StatisticType.valueOf(source.readString()), source.readString(), (NumberFormatter) source.readSerializable());
        }

        @Override
        public InsightsStatistic[] newArray(int size) {
            return new InsightsStatistic[size];
        }
    };

    private final String mTitle;
    private final NumberFormatter mValueFormatter;

    public InsightsStatistic(String title, StatisticMethod method, StatisticType type, String property, NumberFormatter valueFormatter) {
        super(method, type, property);
        mTitle = title;
        mValueFormatter = valueFormatter;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public NumberFormatter getValueFormatter() {
        return mValueFormatter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        // Enums travel by name(), so both sides must share the same StatisticMethod and
        // StatisticType constant names.
        dest.writeString(getMethod().name());
        dest.writeString(getType().name());
        dest.writeString(getProperty());
        dest.writeSerializable(mValueFormatter);
    }
}
