package site.lorbevan.bodydiary.widget;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import site.lorbevan.bodydiary.tizhong.Screens;

/**
 * Where the day charts put a reading: a column is one day, an hour 1/24 of it, a minute 1/60 of
 * an hour. The plot is 240 px wide (the view is 240 + 48 left + 8 right).
 */
@RunWith(RobolectricTestRunner.class)
public class DayChartMinuteTest {
    private static final ArrayList<String> AT = new ArrayList<>(asList("2024-01-10 08:45", "2024-01-12 12:30"));

    private static float[] xs(View chart) {
        chart.layout(0, 0, 296, 300);
        List<float[]> dots = Screens.dots(chart);
        return new float[]{dots.get(0)[0], dots.size() > 1 ? dots.get(1)[0] : -1};
    }

    private static void check(View chart, Runnable oneDay, Runnable sevenDays) {
        oneDay.run();
        assertEquals(240 * 8.75f / 24, xs(chart)[0], 0.01f);
        sevenDays.run();
        float column = 240 / 7f;
        assertEquals(column * 8.75f / 24, xs(chart)[0], 0.01f);
        assertEquals(column * (2 + 12.5f / 24), xs(chart)[1], 0.01f);
    }

    @Test
    public void weightBloodPressureAndBloodSugarChartsPlaceTheMinutesWithinTheHour() {
        Context c = RuntimeEnvironment.getApplication();
        TiZhongChartView tz = new TiZhongChartView(c);
        tz.setMaxY(100f);
        tz.setUpperLimit(80f);
        tz.setLowerLimit(50f);
        ArrayList<Float> kg = new ArrayList<>(asList(65f, 66f));
        check(tz, () -> tz.setData(1, "2024-01-10", AT, kg), () -> tz.setData(7, "2024-01-10", AT, kg));

        XueYaChartView xy = new XueYaChartView(c);
        xy.setMaxY(200);
        ArrayList<Integer> mmHg = new ArrayList<>(asList(120, 130));
        check(xy, () -> xy.setData(1, "2024-01-10", AT, mmHg), () -> xy.setData(7, "2024-01-10", AT, mmHg));

        XueTangChartView xt = new XueTangChartView(c);
        xt.setMaxY(12f);
        ArrayList<Float> mmol = new ArrayList<>(asList(5f, 6f));
        check(xt, () -> xt.setData(1, "2024-01-10", AT, mmol), () -> xt.setData(7, "2024-01-10", AT, mmol));
    }
}
