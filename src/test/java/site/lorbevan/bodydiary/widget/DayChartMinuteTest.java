/*
 * Tests that the weight, blood pressure and blood sugar day charts place a reading's x from its
 * day and its minute within the hour. Each chart is built once per test with its Y maximum (and,
 * for weight, its limits) and is then given readings through setData(days, start date, times,
 * values). xs lays the chart out at a fixed size and reads the dot positions from Screens.dots.
 * The expected x values are worked out from a 240 px plot split into one column per day. The
 * clock-change test swaps the default time zone and the zone of Common.fmtDate, and puts both back
 * afterwards.
 */
package site.lorbevan.bodydiary.widget;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import site.lorbevan.bodydiary.Common;

import site.lorbevan.bodydiary.tizhong.Screens;

/**
 * Where the day charts put a reading: a column is one day, an hour 1/24 of it, a minute 1/60 of
 * an hour. The plot is 240 px wide (the view is 240 + 48 left + 8 right).
 */
@RunWith(RobolectricTestRunner.class)
public class DayChartMinuteTest {
    /**
     * The first reading is 8 h 45 min into the start date; the second is two days later at 12:30.
     */
    private static final ArrayList<String> AT = new ArrayList<>(asList("2024-01-10 08:45", "2024-01-12 12:30"));
    /**
     * The first reading sits exactly at 00:00 on the start date, so it falls on the left edge of
     * the plot, x = 0.
     */
    private static final ArrayList<String> MIDNIGHT = new ArrayList<>(asList("2024-01-10 00:00", "2024-01-12 12:30"));

    private TiZhongChartView tz;
    private XueYaChartView xy;
    private XueTangChartView xt;

    @Before
    public void charts() {
        Context c = RuntimeEnvironment.getApplication();
        tz = new TiZhongChartView(c);
        tz.setMaxY(100f);
        tz.setUpperLimit(80f);
        tz.setLowerLimit(50f);
        xy = new XueYaChartView(c);
        xy.setMaxY(200);
        xt = new XueTangChartView(c);
        xt.setMaxY(12f);
    }

    /**
     * A width of 296 leaves the 240 px plot (296 − 48 − 8). The view is laid out again on each
     * call so that the latest setData is measured. When there is only one dot, the second x is −1.
     */
    private static float[] xs(View chart) {
        chart.layout(0, 0, 296, 300);
        List<float[]> dots = Screens.dots(chart);
        return new float[]{dots.get(0)[0], dots.size() > 1 ? dots.get(1)[0] : -1};
    }

    /**
     * Both setups run on the same chart, one after the other, so the seven-day data replaces the
     * one-day data before the second set of checks.
     */
    private static void check(View chart, Runnable oneDay, Runnable sevenDays) {
        oneDay.run();
        // 08:45 is 8.75 h, so on a one-day chart x = 240 × 8.75 / 24 = 87.5 px.
        assertEquals(240 * 8.75f / 24, xs(chart)[0], 0.01f);
        sevenDays.run();
        // Each of the seven columns is 240 / 7 ≈ 34.29 px. The first reading is at 34.29 × 8.75 /
        // 24 ≈ 12.50 px; the second is at 34.29 × (2 + 12.5 / 24) ≈ 86.43 px.
        float column = 240 / 7f;
        assertEquals(column * 8.75f / 24, xs(chart)[0], 0.01f);
        assertEquals(column * (2 + 12.5f / 24), xs(chart)[1], 0.01f);
    }

    @Test
    public void weightBloodPressureAndBloodSugarChartsPlaceTheMinutesWithinTheHour() {
        ArrayList<Float> kg = new ArrayList<>(asList(65f, 66f));
        check(tz, () -> tz.setData(1, "2024-01-10", AT, kg), () -> tz.setData(7, "2024-01-10", AT, kg));

        ArrayList<Integer> mmHg = new ArrayList<>(asList(120, 130));
        check(xy, () -> xy.setData(1, "2024-01-10", AT, mmHg), () -> xy.setData(7, "2024-01-10", AT, mmHg));

        ArrayList<Float> mmol = new ArrayList<>(asList(5f, 6f));
        check(xt, () -> xt.setData(1, "2024-01-10", AT, mmol), () -> xt.setData(7, "2024-01-10", AT, mmol));
    }

    /** Whether the chart draws a line from its first dot to its second. */
    private static boolean joined(View chart) {
        chart.layout(0, 0, 296, 300);
        List<float[]> dots = Screens.dots(chart);
        // Fails unless the chart produced at least two dots.
        float[] a = dots.get(0), b = dots.get(1);
        // The flag is held in a one-element array so that the anonymous Canvas can set it.
        boolean[] seen = {false};
        chart.draw(new Canvas(Bitmap.createBitmap(296, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
                // Coordinates must match exactly as floats. The dot y values from Screens.dots are
                // compared negated against the line's y values.
                seen[0] |= x0 == a[0] && y0 == -a[1] && x1 == b[0] && y1 == -b[1];
            }
        });
        return seen[0];
    }

    @Test
    public void aReadingAtMidnightOnTheStartDateIsJoinedToTheNextReading() {
        tz.setData(7, "2024-01-10", MIDNIGHT, new ArrayList<>(asList(65f, 66f)));
        assertTrue(joined(tz));

        xy.setData(7, "2024-01-10", MIDNIGHT, new ArrayList<>(asList(120, 130)));
        assertTrue(joined(xy));

        xt.setData(7, "2024-01-10", MIDNIGHT, new ArrayList<>(asList(5f, 6f)));
        assertTrue(joined(xt));
    }

    @Test
    public void aDayShortenedByTheClockChangeStillCountsAsAWholeColumn() {
        // Both zones are saved, because the test changes the process default and the formatter
        // separately.
        TimeZone zone = Common.fmtDate.getTimeZone(), newYork = TimeZone.getTimeZone("America/New_York");
        TimeZone.setDefault(newYork); // its clocks went forward on 2024-03-10
        Common.fmtDate.setTimeZone(newYork);
        try {
            // 2024-03-10 has only 23 hours. Counting elapsed hours would put midnight on 03-11 at
            // 47/24 days after 03-09 instead of 2, so the expected x is exactly two columns: 240 /
            // 7 × 2 ≈ 68.57 px.
            ArrayList<String> at = new ArrayList<>(asList("2024-03-11 00:00"));
            tz.setData(7, "2024-03-09", at, new ArrayList<>(asList(65f)));
            xy.setData(7, "2024-03-09", at, new ArrayList<>(asList(120)));
            xt.setData(7, "2024-03-09", at, new ArrayList<>(asList(5f)));
            for (View chart : asList(tz, xy, xt)) {
                assertEquals(240 / 7f * 2, xs(chart)[0], 0.01f);
            }
        } finally {
            TimeZone.setDefault(zone);
            Common.fmtDate.setTimeZone(zone);
        }
    }
}
