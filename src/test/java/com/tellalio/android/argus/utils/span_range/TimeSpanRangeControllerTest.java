/*
 * Checks the week, month and year span controllers through assertStepping, which starts at the
 * span holding now, steps back a given number of spans checking that they touch, hands each span's
 * start and the next span's start to a SpanCheck, and steps forward again to the current span.
 * setUp saves the default locale and zone and sets a zone with daylight saving; tearDown restores
 * both, since the tests change JVM-wide defaults.
 */
package com.tellalio.android.argus.utils.span_range;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The insights time spans: whole weeks, months and years in the local calendar, stepping back
 * through the past and forward no further than the current span.
 */
public class TimeSpanRangeControllerTest {

    private Locale mLocale;
    private TimeZone mTimeZone;

    @Before
    public void setUp() {
        mLocale = Locale.getDefault();
        mTimeZone = TimeZone.getDefault();
        // A zone with daylight saving, so some weeks and months are an hour short or long.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
        TimeZone.setDefault(mTimeZone);
    }

    /**
     * The Calendar uses the current default zone and locale, so its fields follow whatever the
     * test set.
     */
    private static Calendar at(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        return calendar;
    }

    private static void assertMidnight(Calendar calendar) {
        assertEquals(0, calendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, calendar.get(Calendar.MINUTE));
        assertEquals(0, calendar.get(Calendar.SECOND));
        assertEquals(0, calendar.get(Calendar.MILLISECOND));
    }

    /**
     * Starts at the span holding now, cannot go forward from it, and steps back through
     * contiguous spans (each ends 1 ms before the next starts) and forward again to the start.
     */
    private static void assertStepping(TimeSpanRangeController controller, int steps, SpanCheck check) {
        long now = System.currentTimeMillis();
        TimeSpanRange current = controller.getSpanRange();
        // The current span must contain the moment the check starts.
        assertTrue(current.getFromTimestamp() <= now && now <= current.getToTimestamp());
        assertFalse(controller.hasNextSpanRange());
        assertFalse(controller.moveToNextSpanRange());
        // A refused forward move leaves the span unchanged.
        assertEquals(current.getFromTimestamp(), controller.getSpanRange().getFromTimestamp());

        // later is the span just after the one being checked; contiguity is measured against it.
        TimeSpanRange later = current;
        for (int i = 0; i < steps; i++) {
            assertTrue(controller.hasPrevSpanRange());
            assertTrue(controller.moveToPrevSpanRange());
            TimeSpanRange range = controller.getSpanRange();
            // Spans leave no gap: the earlier span ends 1 ms before the later one starts.
            assertEquals(later.getFromTimestamp() - 1, (long) range.getToTimestamp());
            // The check gets the span's start and the next span's start, which is the end plus 1
            // ms.
            check.check(at(range.getFromTimestamp()), at(range.getToTimestamp() + 1));
            assertTrue(controller.hasNextSpanRange());
            later = range;
        }
        // Stepping forward as many times as back must land exactly on the starting span, with both
        // bounds equal.
        for (int i = 0; i < steps; i++) {
            assertTrue(controller.moveToNextSpanRange());
        }
        assertEquals(current.getFromTimestamp(), controller.getSpanRange().getFromTimestamp());
        assertEquals(current.getToTimestamp(), controller.getSpanRange().getToTimestamp());
        assertFalse(controller.hasNextSpanRange());
    }

    private interface SpanCheck {
        void check(Calendar from, Calendar nextFrom);
    }

    @Test
    public void weeksRunFromTheLocaleFirstDayAtMidnightForSevenCalendarDays() {
        // Runs the week checks for a locale whose week starts on Sunday and one whose week starts
        // on Monday.
        for (final Locale locale : new Locale[]{Locale.US, Locale.GERMANY}) {
            Locale.setDefault(locale);
            final int firstDay = locale == Locale.US ? Calendar.SUNDAY : Calendar.MONDAY;
            // Sixty weeks cover more than a year, so both daylight-saving changes fall inside the
            // checked spans.
            assertStepping(new WeekSpanRangeController(), 60, new SpanCheck() {
                @Override
                public void check(Calendar from, Calendar nextFrom) {
                    assertEquals(firstDay, from.get(Calendar.DAY_OF_WEEK));
                    assertMidnight(from);
                    // Adding seven calendar days rather than 7 × 24 h lets a week with a clock
                    // change last 167 or 169 hours and still match the next span's start.
                    from.add(Calendar.DAY_OF_MONTH, 7);
                    assertEquals(from.getTimeInMillis(), nextFrom.getTimeInMillis());
                }
            });
        }
    }

    @Test
    public void monthsRunFromTheFirstToTheLastDayAcrossYearEnds() {
        // Twenty-six months cross at least two year ends.
        assertStepping(new MonthSpanRangeController(), 26, new SpanCheck() {
            @Override
            public void check(Calendar from, Calendar nextFrom) {
                assertEquals(1, from.get(Calendar.DAY_OF_MONTH));
                assertMidnight(from);
                assertEquals(1, nextFrom.get(Calendar.DAY_OF_MONTH));
                // The modulo wraps December (11) to January (0) across a year end.
                assertEquals((from.get(Calendar.MONTH) + 1) % 12, nextFrom.get(Calendar.MONTH));
            }
        });
    }

    @Test
    public void yearsRunFromFirstOfJanuaryBackToTheEpoch() {
        // In UTC a year's first instant matches the millisecond count, so the earliest span starts
        // at timestamp 0.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        YearSpanRangeController controller = new YearSpanRangeController();
        // Stepping back this many years from the current year reaches the span that starts at
        // timestamp 0.
        int years = Calendar.getInstance().get(Calendar.YEAR) - 1970;
        assertStepping(controller, years, new SpanCheck() {
            @Override
            public void check(Calendar from, Calendar nextFrom) {
                assertEquals(Calendar.JANUARY, from.get(Calendar.MONTH));
                assertEquals(1, from.get(Calendar.DAY_OF_MONTH));
                assertMidnight(from);
                assertEquals(from.get(Calendar.YEAR) + 1, nextFrom.get(Calendar.YEAR));
            }
        });
        // assertStepping returned the controller to the current span, so this steps back to the
        // earliest year again.
        for (int i = 0; i < years; i++) {
            controller.moveToPrevSpanRange();
        }
        // The earliest span starts at 0, nothing comes before it, a further move back is refused,
        // and it is formatted as its year alone.
        assertEquals(0L, (long) controller.getSpanRange().getFromTimestamp());
        assertFalse(controller.hasPrevSpanRange());
        assertFalse(controller.moveToPrevSpanRange());
        assertEquals("1970", controller.formatSpanRange(controller.getSpanRange()).toString());
    }
}
