package site.lorbevan.bodydiary.xuetang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the blood sugar and blood lipid screen tests. */
public final class RecordUi {
    private RecordUi() {}

    /** AsyncTasks run their background part at once; their results still go through the main looper. */
    public static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** From now on AsyncTasks wait in the returned list, as loads still running, until runHeld. */
    public static List<Runnable> holdTasks() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the held tasks in order (later ones inline) and delivers their results. */
    public static void runHeld(List<Runnable> held) {
        runTasksInline();
        for (Runnable task : held) task.run();
        idle();
    }

    /** Runs what is due on the main looper, letting a few frames pass so lists lay out their rows. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps a view, then picks yyyy-MM-dd in the date picker it opens and taps OK. */
    public static void pickDate(View trigger, String date) {
        trigger.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] p = date.split("-");
        d.updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void pickTime(View trigger, String time) {
        trigger.performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        String[] p = time.split(":");
        d.updateTime(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Starts the editor the host just asked for (by a tap) and returns its controller. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startedEditor(Activity host) throws Exception {
        Intent i = shadowOf(host).getNextStartedActivityForResult().intent;
        Class<T> cls = (Class<T>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** Hands the editor's result back to the host (if it finished) and closes the editor. */
    public static void closeEditor(Activity host, ActivityController<? extends Activity> editor) {
        Activity e = editor.get();
        idle();
        if (e.isFinishing()) {
            shadowOf(host).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        }
        editor.pause().stop().destroy();
        idle();
    }

    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** A finger drag on the list from y0 to y1, with the move history the list reads. */
    public static void drag(RecyclerView rv, float y0, float y1) {
        long t = SystemClock.uptimeMillis();
        float x = rv.getWidth() / 2f, y = y0;
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        for (int k = 1; k <= 5; k++) {
            float ny = y0 + (y1 - y0) * k / 5f;
            MotionEvent m = MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x, y, 0);
            m.addBatch(t + k * 10 + 5, x, ny, 1f, 1f, 0);
            rv.dispatchTouchEvent(m);
            y = ny;
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y1, 0));
        idle();
    }

    /** The text of view id in each shown row, top to bottom (the footer has none). */
    public static List<String> column(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(id);
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    public static View row(RecyclerView rv, int id, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(id);
            if (t != null && t.getText().toString().equals(text)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** The view of the host's page fragment of the given class. */
    public static View page(FragmentActivity host, Class<? extends Fragment> cls) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + cls);
    }

    /** "x=y" for each point a chart was given a value for. */
    public static List<String> plotted(View chart) throws Exception {
        List<String> out = new ArrayList<>();
        List<?> xs = (List<?>) field(chart, "xData"), ys = (List<?>) field(chart, "yData");
        for (int i = 0; xs != null && i < xs.size(); i++) {
            if (ys.get(i) != null) out.add(xs.get(i) + "=" + ys.get(i));
        }
        return out;
    }

    public static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
