package site.lorbevan.bodydiary.tizhong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import site.lorbevan.bodydiary.Common;
import site.lorbevan.bodydiary.R;

/** Shared steps for the weight and blood pressure screen tests */
public final class Screens {
    private Screens() {}

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls (the AsyncTasks run on real threads) until the value equals expected, 5 s at most. */
    public static <T> T await(Supplier<T> value, T expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        T v;
        while (true) {
            idle();
            v = value.get();
            if (Objects.equals(v, expected) || System.currentTimeMillis() > end) return v;
            Thread.sleep(10);
        }
    }

    /** Today plus offset days, as yyyy-MM-dd. */
    public static String day(int offset) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(Common.fmtDate.parse(Common.today()));
        c.add(Calendar.DAY_OF_YEAR, offset);
        return Common.fmtDate.format(c.getTime());
    }

    /** The texts of the shown rows, each row's TextViews joined by a space. */
    public static List<String> rows(RecyclerView r) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < r.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            collect(r.getChildAt(i), sb);
            out.add(sb.toString().trim());
        }
        return out;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Starts the editor the host asked for (request code 1). */
    public static <A extends Activity> A editor(Activity host, Class<A> cls) {
        ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        assertEquals(1, next.requestCode);
        return Robolectric.buildActivity(cls, next.intent).setup().get();
    }

    /** Hands the finished editor's result back to the host, as the system does. */
    public static void back(Activity host, Activity editor) {
        assertEquals(true, editor.isFinishing());
        ShadowActivity se = shadowOf(editor);
        shadowOf(host).receiveResult(new Intent(editor, editor.getClass()), se.getResultCode(), se.getResultIntent());
    }

    /** Sets the shown date picker (month 1-12) and presses its OK. */
    public static void pickDate(String date) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(5, 7)) - 1,
                Integer.parseInt(date.substring(8)));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void pickTime(int hour, int minute) {
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The shown alert's message, after which its button is pressed. */
    public static String answerAlert(int button) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String msg = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.getButton(button).performClick();
        idle();
        return msg;
    }

    /** A finger drag over the list, then the list comes to rest. */
    public static void drag(RecyclerView r, boolean fingerUp) {
        float x = r.getWidth() / 2f, from = r.getHeight() * (fingerUp ? 0.9f : 0.1f);
        float to = r.getHeight() * (fingerUp ? 0.1f : 0.9f), y = from;
        long t = SystemClock.uptimeMillis();
        r.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            MotionEvent move = MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y, 0);
            y = from + (to - from) * i / 10;
            move.addBatch(t + 20 * i + 10, x, y, 1, 1, 0);
            r.dispatchTouchEvent(move);
        }
        r.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Where a chart view draws its reading dots: {x, -y} from the plot's bottom-left corner. */
    public static List<float[]> dots(View chart) {
        List<float[]> at = new ArrayList<>();
        Canvas c = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                at.add(new float[]{cx, -cy});
            }
        };
        chart.draw(c);
        return at;
    }

    /** The value of each dot of a chart whose axis tops out at max, rounded to 1/per. */
    public static List<Float> values(View chart, float max, int per) {
        List<Float> out = new ArrayList<>();
        for (float[] d : dots(chart)) out.add(Math.round(d[1] * max / (chart.getHeight() - 72) * per) / (float) per);
        return out;
    }

    /** The day column (0 = start date) of each dot of a chart showing dayCount days. */
    public static List<Integer> columns(View chart, int dayCount) {
        float stepX = (chart.getWidth() - 56f) / dayCount;
        List<Integer> out = new ArrayList<>();
        for (float[] d : dots(chart)) out.add((int) (d[0] / stepX));
        return out;
    }

    /** On a chart page at 30 days: the end date steps never pass today or go before 2000-01-01. */
    public static void stepEndDateWithinBounds(Activity a, TextView end) throws Exception {
        a.findViewById(R.id.txtThirtyDay).performClick();
        int[][] steps = {{R.id.txtAfterOneDay, 0}, {R.id.txtBeforeThirtyDay, -30},
                {R.id.txtAfterSevenDay, -23}, {R.id.txtAfterThirtyDay, 0}};
        for (int[] s : steps) {
            a.findViewById(s[0]).performClick();
            assertEquals(day(s[1]), end.getText().toString());
        }
        end.performClick();
        pickDate("2000-01-05");
        a.findViewById(R.id.txtBeforeSevenDay).performClick();
        assertEquals("2000-01-01", end.getText().toString());
        a.findViewById(R.id.txtBeforeOneDay).performClick();
        assertEquals("2000-01-01", end.getText().toString());
    }
}
