/*
 * Drives the login, register, reset and sync screens through Robolectric against StubServer,
 * reading verification codes and the usage count from what the server prints to System.out.
 * Helpers build on each other: register opens the register screen from login, sends a code, fills
 * the form and confirms; login fills the login screen and returns the SyncActivity it starts.
 * Results arrive from background work, so every check waits through await, which idles the main
 * looper until a condition holds. Records are compared as a text dump of the four tables, and
 * replying reroutes one server path to a fixed reply for the length of an action.
 */
package site.lorbevan.bodydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static site.lorbevan.bodydiary.xuetang.RecordUi.holdTasks;
import static site.lorbevan.bodydiary.xuetang.RecordUi.runHeld;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import site.lorbevan.bodydiary.db.DatabaseHelper;
import site.lorbevan.bodydiary.db.TiZhongDBUtil;
import site.lorbevan.bodydiary.db.XueTangDBUtil;
import site.lorbevan.bodydiary.db.XueYaDBUtil;
import site.lorbevan.bodydiary.db.XueZhiDBUtil;
import site.lorbevan.bodydiary.net.NetUtil;
import site.lorbevan.bodydiary.sync.SyncActivity;
import stubserver.StubServer;

/**
 * Register, login, reset password, sync entry, upload, download and the start's usage count
 * through the app's screens against the server stand-in. Verification codes and counts are read
 * from the stand-in's console.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {
    /**
     * The tables dumped by tables and cleared before a download; their order fixes the order of
     * the dump.
     */
    private static final String[] TABLES = {"tizhong", "xueya", "xuetang2", "xuezhi"};

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void startPostsUsageCount() throws Exception {
        // Group 1 is the count the server printed while MainActivity started.
        String count = printed(() -> Robolectric.buildActivity(MainActivity.class).setup(), "使用计数 B : (\\d+)");
        assertTrue(Integer.parseInt(count) > 0);
    }

    @Test
    public void registerWithPrintedCode() throws Exception {
        String email = newEmail();
        RegisterActivity reg = open(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.btn_register,
                RegisterActivity.class);
        String code = sendCode(reg, email);
        // A wrong code must fail first; if the printed code is 0000, 1111 is used so the wrong
        // code really differs.
        fill(reg, "secret1", "secret1", code.equals("0000") ? "1111" : "0000");
        click(reg, R.id.btnRegister);
        // The failure shows only as a toast and leaves the register screen open.
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reg.isFinishing());

        fill(reg, "secret1", "secret1", code);
        click(reg, R.id.btnRegister);
        confirm("注册成功，请登录");
        assertTrue(reg.isFinishing());
        // Success stores the email under last_email in the data preferences.
        assertEquals(email, prefs().getString("last_email", ""));
    }

    @Test
    public void loginOpensSyncAndKeepsEmail() throws Exception {
        String email = register("secret1");
        prefs().edit().clear().commit(); // a fresh install: only the server knows the account
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, "secret2");
        click(login, R.id.btn_login);
        await(() -> "邮箱或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password shows a toast and starts no screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        login(email, "secret1");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The new login screen is prefilled with the email the successful login kept.
        assertEquals(email, ((EditText) again.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void resetPasswordThenLoginWithNewOne() throws Exception {
        String email = register("secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ResetPasswordActivity reset = open(login, R.id.tvResetPassword, ResetPasswordActivity.class);
        // The reset screen is prefilled with the last_email that registration stored.
        assertEquals(email, ((EditText) reset.findViewById(R.id.etEemail)).getText().toString());
        fill(reset, "newpass", "newpass", sendCode(reset, email));
        click(reset, R.id.btnResetPassword);
        confirm("已成功修改密码，请登录");
        assertTrue(reset.isFinishing());
        login(email, "newpass");
    }

    @Test
    public void syncEntryAsksServerForStoredSession() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_sync, 0);
        assertStarted(main, LoginActivity.class);

        login(register("secret1"), "secret1");
        nav.getMenu().performIdentifierAction(R.id.nav_sync, 0);
        assertStarted(main, SyncActivity.class);

        // The server rejects this unknown session id, and 同步 goes back to the login screen, so the
        // entry check asks the server rather than trusting the stored value.
        prefs().edit().putString("sessionid", "JSESSIONID=EXPIRED").commit();
        nav.getMenu().performIdentifierAction(R.id.nav_sync, 0);
        assertStarted(main, LoginActivity.class);
    }

    @Test
    public void uploadThenDownloadReplacesLocalTables() throws Exception {
        SyncActivity sync = login(register("secret1"), "secret1");
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int i = 1; i <= 7; i++) { // more than the 5 records of one request
            TiZhongDBUtil.insert(db, "2024-03-0" + i, "07:30", 60f + i / 10f);
        }
        XueYaDBUtil.insert(db, "2024-03-01", "08:00", 120, 80, 70);
        XueYaDBUtil.insert(db, "2024-03-01", "21:00", 130, 85, null);
        // The quotes and space in the note check that text survives the round trip unchanged.
        XueTangDBUtil.insert(db, "2024-03-01", "07:00", 5.6f, 1, "早饭前 \"测\"");
        XueTangDBUtil.insert(db, "2024-03-01", "09:00", 7.8f, 3, null);
        XueZhiDBUtil.insert(db, "2024-03-01", 4.5f, 1.2f, 1.1f, 2.9f);
        // Nulls in the middle of a record must come back as nulls, not zeros.
        XueZhiDBUtil.insert(db, "2024-03-02", 4.6f, null, 1.3f, null);
        // Dump taken before upload; after the download the tables must match it row for row.
        String uploaded = tables(db);

        View up = page(sync, 0);
        tickAll(up);
        click(up, R.id.btn_upload);
        await(() -> "已完成数据上传".equals(ShadowToast.getTextOfLatestToast()));
        ProgressBar weightBar = up.findViewById(R.id.up_progress_tizhong);
        // With 5 records per request, the 7 records take two requests, yet the bar's max and
        // progress count records: 7 and 7.
        assertEquals(7, weightBar.getMax());
        assertEquals(7, weightBar.getProgress());

        // Empties the local tables so the download must restore every row.
        for (String table : TABLES) {
            db.execSQL("delete from " + table);
        }
        // Rows the server does not hold; the exact comparison below requires the download to
        // remove them.
        TiZhongDBUtil.insert(db, "2024-04-01", "07:00", 70f);
        XueZhiDBUtil.insert(db, "2024-04-01", 5f, 1f, 1f, 1f);
        View down = page(sync, 1);
        tickAll(down);
        click(down, R.id.btn_download);
        await(() -> "已完成数据下载".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(uploaded, tables(db));
        db.close();
    }

    @Test
    public void nothingTickedIsRefused() {
        // Checked without await, so the refusal is shown at once, before any network work.
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        click(page(sync, 0), R.id.btn_upload);
        assertEquals("请选择上传的数据种类", ShadowToast.getTextOfLatestToast());
        click(page(sync, 1), R.id.btn_download);
        assertEquals("请选择下载的数据种类", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginReplyWithoutSessionCookieIsShownAsAFailure() throws Throwable {
        String email = register("secret1");
        // This reply has code 0 and a user id but sets no session cookie, so the login must fail
        // instead of opening sync.
        replying("/bodydiary/user/login.do", "{\"code\":\"0\",\"msg\":\"\",\"ret\":{\"user_id\":\"1\"}}", () -> {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            type(login, R.id.email, email);
            type(login, R.id.password, "secret1");
            click(login, R.id.btn_login);
            await(() -> "与服务器通讯失败，没有得到会话".equals(ShadowToast.getTextOfLatestToast()));
            assertNull(shadowOf(login).getNextStartedActivity());
        });
    }

    @Test
    public void progressDialogCancelledWithTheBackKeyIsNotReusedOnTheNextScreen() throws Exception {
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
        type(first.get(), R.id.email, newEmail());
        type(first.get(), R.id.password, "secret1");
        // The click runs between holdTasks and runHeld, so the back press lands while the login is
        // still pending.
        List<Runnable> held = holdTasks();
        click(first.get(), R.id.btn_login);
        ShadowDialog.getLatestDialog().onBackPressed();
        runHeld(held);
        // The first screen is destroyed before the next is built, so a dialog carried over would
        // show the wrong owner below.
        first.pause().stop().destroy();

        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(next, R.id.email, newEmail());
        type(next, R.id.password, "secret1");
        held = holdTasks();
        click(next, R.id.btn_login);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Unwraps ContextWrapper layers until the owning Activity is reached.
        Context owner = shown.getContext();
        while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        assertSame(next, owner);
        runHeld(held);
        // Running the held work closes the new screen's dialog.
        assertFalse(shown.isShowing());
    }

    @Test
    public void leavingRegisterWhileItRunsShowsNoResultThere() throws Exception {
        ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class).setup();
        fill(c.get(), "secret1", "secret1", sendCode(c.get(), newEmail()));
        List<Runnable> held = holdTasks();
        click(c.get(), R.id.btnRegister);
        // The screen is destroyed while registration is pending; the result arriving afterwards
        // must leave no dialog showing.
        c.pause().stop().destroy();
        runHeld(held);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void uploadAndDownloadLeftRunningFinishWithoutTheSyncScreen() throws Exception {
        login(register("secret1"), "secret1");
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Starts from an empty weight table so only these 7 rows are uploaded.
        db.execSQL("delete from tizhong");
        for (int i = 1; i <= 7; i++) {
            TiZhongDBUtil.insert(db, "2024-03-0" + i, "07:30", 60f + i / 10f);
        }
        String uploaded = tables(db);
        ActivityController<SyncActivity> c = Robolectric.buildActivity(SyncActivity.class).setup();
        click(page(c.get(), 0), R.id.cbTiZhong);
        click(page(c.get(), 0), R.id.btn_upload);
        // Destroyed right after the click; the upload must still finish without the screen.
        c.pause().stop().destroy();
        // Polls the server's own count until all 7 rows have arrived.
        await(() -> serverWeightCount() == 7);

        db.execSQL("delete from tizhong");
        TiZhongDBUtil.insert(db, "2024-04-01", "07:00", 70f);
        c = Robolectric.buildActivity(SyncActivity.class).setup();
        click(page(c.get(), 1), R.id.cbTiZhong);
        click(page(c.get(), 1), R.id.btn_download);
        c.pause().stop().destroy();
        // The download, also left running after destroy, must still restore the uploaded rows and
        // drop the local one.
        await(() -> uploaded.equals(tables(db)));
        db.close();
    }

    @Test
    public void aDownloadPageThatFailsKeepsTheLocalRecords() throws Throwable {
        SyncActivity sync = login(register("secret1"), "secret1");
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (int i = 1; i <= 7; i++) {
            TiZhongDBUtil.insert(db, "2024-05-0" + i, "07:30", 60f + i / 10f);
        }
        // Only weight is ticked, so only the weight table takes part.
        click(page(sync, 0), R.id.cbTiZhong);
        click(page(sync, 0), R.id.btn_upload);
        await(() -> "已完成数据上传".equals(ShadowToast.getTextOfLatestToast()));
        String kept = tables(db);
        // The weight download answers with code 1 and a message, and that message must be shown as
        // the toast.
        replying("/bodydiary/sync/downloadTiZhong.do", "{\"code\":\"1\",\"msg\":\"服务器忙\"}", () -> {
            click(page(sync, 1), R.id.cbTiZhong);
            click(page(sync, 1), R.id.btn_download);
            await(() -> "服务器忙".equals(ShadowToast.getTextOfLatestToast()));
        });
        // The failed download leaves the local rows as they were.
        assertEquals(kept, tables(db));
        db.close();
    }

    /** Runs action while the stand-in answers path with reply alone, as a server that misbehaves would. */
    private static void replying(String path, String reply, ThrowingRunnable action) throws Throwable {
        // Reads StubServer's private static server field by reflection so a context can be added
        // to it.
        Field field = StubServer.class.getDeclaredField("server");
        field.setAccessible(true);
        HttpsServer server = (HttpsServer) field.get(null);
        // HttpServer routes a request to the longest matching context path, so this context takes
        // path over from any broader one; createContext throws if path is already registered.
        server.createContext(path, exchange -> {
            // Drains the request body before answering.
            exchange.getRequestBody().readAllBytes();
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // Status 200 with the exact body length, then the body.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        try {
            action.run();
        } finally {
            // Removed in finally so later tests get StubServer's normal handling even when action
            // fails.
            server.removeContext(path);
        }
    }

    private static int serverWeightCount() {
        try {
            // Asks the server through NetUtil with the session the app stored, and takes the
            // returned number as the server's weight record count.
            return NetUtil.startDownloadTiZhong(RuntimeEnvironment.getApplication());
        } catch (SystemException e) {
            // Rethrown unchecked so the method can be called inside a BooleanSupplier.
            throw new AssertionError(e);
        }
    }

    /** Registers a new email through the login screen's 注册 with the code the stand-in printed. */
    private static String register(String password) throws Exception {
        String email = newEmail();
        RegisterActivity reg = open(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.btn_register,
                RegisterActivity.class);
        fill(reg, password, password, sendCode(reg, email));
        click(reg, R.id.btnRegister);
        confirm("注册成功，请登录");
        return email;
    }

    private static SyncActivity login(String email, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.btn_login);
        // Login must start SyncActivity and finish itself.
        SyncActivity sync = assertStarted(login, SyncActivity.class);
        assertTrue(login.isFinishing());
        return sync;
    }

    private static String sendCode(Activity screen, String email) throws Exception {
        type(screen, R.id.etEemail, email);
        // StubServer prints the email, " : " and a four-digit code; the email is quoted so its
        // dots match literally.
        String code = printed(() -> click(screen, R.id.btnSendCode), Pattern.quote(email) + " : (\\d{4})");
        // Also waits for the success toast, so the send has finished before the caller fills the
        // form.
        await(() -> "已成功发送验证码".equals(ShadowToast.getTextOfLatestToast()));
        return code;
    }

    /** Runs action with System.out captured until a line matching regex is printed; returns group 1. */
    private static String printed(Runnable action, String regex) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes each line reach buf at once; UTF-8 lets Chinese output such as 使用计数
        // match the regex.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        // A one-element array lets the lambda keep the matcher for use after await.
        Matcher[] m = new Matcher[1];
        try {
            action.run();
            // Re-matches the whole buffer on each poll, since the line may be printed from another
            // thread at any moment.
            await(() -> (m[0] = Pattern.compile(regex).matcher(buf.toString(StandardCharsets.UTF_8))).find());
        } finally {
            // System.out is put back even when action or the wait fails.
            System.setOut(out);
        }
        return m[0].group(1);
    }

    /** Runs the main looper, where the AsyncTasks post their results, until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // A 30 second limit; a slower result fails the test with timed out.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs work posted to the main looper, such as task results, then sleeps briefly so
            // background threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static <T extends Activity> T assertStarted(Activity from, Class<T> screen) throws Exception {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so each start can be checked only once.
        await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, next[0]).setup().get();
    }

    private static <T extends Activity> T open(Activity from, int button, Class<T> screen) throws Exception {
        click(from, button);
        return assertStarted(from, screen);
    }

    private static void confirm(String message) throws Exception {
        // Waits until the latest dialog is an AppCompat AlertDialog showing message, then presses
        // its positive button.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message.equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the button's handler, such as finishing the screen, has run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(Activity screen, String password, String confirmation, String code) {
        type(screen, R.id.etPassword, password);
        type(screen, R.id.etConfirmPassword, confirmation);
        type(screen, R.id.etCode, code);
    }

    private static View page(SyncActivity sync, int index) {
        // The callers use fragment 0 as the upload page and 1 as the download page.
        Fragment page = sync.getSupportFragmentManager().getFragments().get(index);
        return page.getView();
    }

    private static void tickAll(View page) {
        for (int id : new int[]{R.id.cbTiZhong, R.id.cbXueYa, R.id.cbXueTang, R.id.cbXueZhi}) {
            // Each click toggles a box, so this ticks all four only if all start unticked.
            page.findViewById(id).performClick();
        }
    }

    /** Every row of the four record tables, in key order. */
    private static String tables(SQLiteDatabase db) {
        StringBuilder all = new StringBuilder();
        for (String table : TABLES) {
            // Ordering by the first two columns gives equal text for equal tables whatever the
            // insertion order; a SQL NULL is appended as the text null.
            try (Cursor c = db.rawQuery("select * from " + table + " order by 1, 2", null)) {
                while (c.moveToNext()) {
                    all.append(table);
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        all.append(' ').append(c.getString(i));
                    }
                    all.append('\n');
                }
            }
        }
        return all.toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static void click(View page, int id) {
        page.findViewById(id).performClick();
    }

    private static String newEmail() {
        // nanoTime gives every call a new address, so registration never meets an existing
        // account.
        return "u" + System.nanoTime() + "@example.com";
    }

    private static android.content.SharedPreferences prefs() {
        // The preferences where the app keeps last_email and sessionid.
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
    }
}
