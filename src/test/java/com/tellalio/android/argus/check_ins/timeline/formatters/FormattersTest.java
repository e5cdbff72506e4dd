/*
 * Checks the text the value formatters produce for fixed inputs. The inputs are durations in
 * seconds, time offsets in milliseconds, distances in metres, speeds in metres per second and
 * weights in kilograms, rendered in metric or imperial units as set on each formatter. It also
 * checks that FormatterFactory returns a formatter by unit name, and null for an unknown name.
 */
package com.tellalio.android.argus.check_ins.timeline.formatters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.check_ins.timeline.decorators.UpperCaseDecorator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The display rules of the value formatters: SI values in, the user's units out.
 */
@RunWith(RobolectricTestRunner.class)
public class FormattersTest {

    /**
     * Formats with a null decorator and returns the plain string.
     */
    private static String text(NumberFormatter formatter, double value) {
        return formatter.format(value, null).toString();
    }

    @Test
    public void timesAndDurations() {
        // 27300 s is 7 h (25200 s) plus 2100 s, which is 35 min. Below an hour, only minutes are
        // shown.
        assertEquals("7h 35m", text(new HourAndMinutesDurationFormatter(), 27300));
        assertEquals("45m", text(new HourAndMinutesDurationFormatter(), 2700));
        assertEquals("7H 05M", new HourAndMinutesDurationFormatter().format(25500, new UpperCaseDecorator()).toString());
        // 725 s is 12 min 5 s. An hour or more, or the flag set, adds the hour field.
        assertEquals("12:05", text(new DurationFormatter(), 725));
        assertEquals("1:02:05", text(new DurationFormatter(), 3725));
        assertEquals("0:12:05", text(new DurationFormatter(true), 725));
        // An offset of -1.5 h wraps to 22:30 on a 24-hour clock.
        assertEquals("22:30", text(new RelativeTimeOffsetFormatter(), -5400000));
        assertEquals("01:00", text(new RelativeTimeOffsetFormatter(), 3600000));
        assertEquals("87%", text(new PercentageFormatter(), 86.6));
    }

    @Test
    public void distancesSpeedsAndPacesFollowTheUnits() {
        DistanceFormatter distance = new DistanceFormatter();
        // 5234 m is 5.23 km, or about 3.25 mi.
        assertEquals("5.23 km", text(distance, 5234));
        distance.setUnitsType(UnitsType.IMPERIAL);
        assertEquals("3.25 mi", text(distance, 5234));
        DynamicDistanceFormatter dynamic = new DynamicDistanceFormatter(UnitsType.METRIC, true);
        assertEquals("850 m", text(dynamic, 850));
        assertEquals("1.50 km", dynamic.format(1500d).toString());
        dynamic.setIncludeUnits(false);
        dynamic.setUnitsType(UnitsType.IMPERIAL);
        // Imperial without units: 100 m is about 328 ft.
        assertEquals("328", text(dynamic, 100));
        // 2.5 m/s is 9.0 km/h, or about 5.6 mph. Infinity prints as the infinity sign.
        assertEquals("9.0 km/h", text(new ShortSpeedFormatter(true, UnitsType.METRIC), 2.5));
        assertEquals("5.6", text(new ShortSpeedFormatter(false, UnitsType.IMPERIAL), 2.5));
        assertEquals("\u221E", text(new ShortSpeedFormatter(false, UnitsType.METRIC), Double.POSITIVE_INFINITY));
        ShortPaceFormatter pace = new ShortPaceFormatter(UnitsType.METRIC, false);
        // Pace is time per distance. At 2 m/s a kilometre takes 500 s (8:20) and a mile about 805
        // s (13:25). Zero speed gives infinity.
        assertEquals("8:20", text(pace, 2.0));
        assertEquals("/km", pace.getUnit());
        assertEquals("\u221E", text(pace, 0));
        assertEquals("13:25 /mi", text(new ShortPaceFormatter(UnitsType.IMPERIAL, true), 2.0));
    }

    @Test
    public void weightsAndTheFactory() {
        WeightFormatter weight = new WeightFormatter();
        // The default weight format rounds to whole kilograms. The precise imperial format turns
        // 72.5 kg into about 159.8 lb.
        assertEquals("73 kg", text(weight, 72.5));
        weight.setPreciseFormat(true);
        weight.setUnitsType(UnitsType.IMPERIAL);
        assertEquals("159.8 lb", text(weight, 72.5));
        assertEquals("lb", weight.getUnit().toString());
        assertEquals("1234.6", text(new NumberFormatter(), 1234.56));
        assertEquals("12", new NumberFormatter().format(12).toString());

        // The factory's speed formatter is a UnitDependantNumberFormatter, so its units can be
        // switched to show mph.
        NumberFormatter speed = FormatterFactory.getInstance().get("speed");
        ((UnitDependantNumberFormatter) speed).setUnitsType(UnitsType.IMPERIAL);
        assertEquals("5.6 mph", text(speed, 2.5));
        assertEquals("12:05", text(FormatterFactory.getInstance().get("activeDuration"), 725));
        assertNull(FormatterFactory.getInstance().get("no such unit"));
    }
}
