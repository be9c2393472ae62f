/*
 * Robolectric tests of MainActivity that drive it only through the texts and hints it displays,
 * checking dialogs, toasts, the "gumiauth" preferences and the intents it starts. Before each test
 * an HTTPS MirrorServer serves a temporary folder holding fresh copies of usrinfo.json and
 * update.json, and a test may delete or rewrite them to steer what the app fetches. Sessions and
 * authorized apps are seeded straight into the preferences, and later requests reach the running
 * activity through controller.newIntent. Work on background threads is awaited by idling the main
 * looper until a condition holds.
 */
package authorize.gumi.megpoid.zhangyichen.supervisor.plus.gumiauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import mirror.MirrorServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Prefix of the request actions, used as MP + "AUTH_REQ" for login and MP + "AUTH_LOGOUT" for
     * logout.
     */
    private static final String MP = "metroplayer.megpoid.gumi.music.sampledev.supervisor.plus.";
    /**
     * Package of the requesting app; the tests set it as the calling package when a request must
     * be accepted.
     */
    private static final String CLIENT = "com.example.client";

    // The mirror stand-in serves a copy of stubs/mirror/site that each test may change. It starts
    // lazily: a JDK SSLContext made before Robolectric installs Conscrypt fails its handshakes.
    private static HttpsServer server;
    /**
     * Temporary folder shared by every test in the class; serveMirror refills it before each one.
     */
    private static Path site;

    /**
     * Controller from the latest start call, used to send newIntent to the activity that is
     * already running.
     */
    private ActivityController<MainActivity> controller;

    @Before public void serveMirror() throws Exception {
        if (server == null) {
            site = Files.createTempDirectory("mirror");
            // The build has to supply the system properties mirror.keystore, mirror.password and
            // mirror.site.
            server = MirrorServer.start(site, Paths.get(System.getProperty("mirror.keystore")),
                    System.getProperty("mirror.password"));
        }
        // Copied before every test so files that an earlier test deleted or rewrote are restored.
        for (String name : new String[] {"usrinfo.json", "update.json"}) {
            Files.copy(Paths.get(System.getProperty("mirror.site"), name), site.resolve(name),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @AfterClass public static void stopMirror() {
        // Nulled after stopping, so a later run of the class starts the server again.
        if (server != null) server.stop(0);
        server = null;
    }

    /**
     * With empty preferences and no intent, every one of these texts is expected to be visible,
     * each matched by prefix or by hint.
     */
    @Test public void opensWithVersionStatusAndEmptyList() {
        MainActivity a = start(null);
        for (String s : new String[] {"GumiAuth", "v1.0", "用户名", "密码", "登录", "退出登录", "检查更新",
                "未登录", "已授权App：无"}) {
            assertTrue(s, view(a, s).isShown());
        }
    }

    @Test public void logsInWithUserFromMirror() {
        // Relies on the copied usrinfo.json accepting gumi/megpoid with nickname Gumi.
        MainActivity a = login(start(null), "gumi", "megpoid");
        assertTrue(view(a, "已登录：Gumi").isShown());
        assertFalse(view(a, "用户名").isShown());
        assertEquals("gumi", prefs().getString("logged_user", null));
    }

    /**
     * After one wrong password, 4 attempts are left, so the limit is 5. An unknown user shows the
     * same count, and once gumi is locked even the right password and another user, rin, get the
     * lock dialog.
     */
    @Test public void loginFailuresCountAndLock() {
        MainActivity a = start(null);
        login(a, "gumi", "");
        assertDialog("请输入用户名和密码", "请输入用户名和密码");
        login(a, "gumi", "wrong");
        assertDialog("密码错误", "剩余尝试次数：4");
        login(a, "nobody", "wrong");
        assertDialog("密码错误", "剩余尝试次数：4");
        // Seeds 4 earlier failures, so the next wrong password is the 5th and locks the account.
        prefs().edit().putInt("fail_gumi", 4).commit();
        login(a, "gumi", "wrong");
        assertDialog("账户已锁定", "已锁定");
        login(a, "gumi", "megpoid");
        assertDialog("账户已锁定", "已锁定");
        login(a, "rin", "orange");
        assertDialog("账户已锁定", "已锁定");
        assertNull(prefs().getString("logged_user", null));
    }

    @Test public void loginWithoutMirrorWarns() throws Exception {
        // With the file gone the server answers 404, which has to end in the network warning.
        Files.delete(site.resolve("usrinfo.json"));
        login(start(null), "gumi", "megpoid");
        assertDialog("无法获取用户信息，请检查网络", null);
    }

    @Test public void logoutRefusedWhileAppsAuthorized() {
        // Client is recorded as authorized, so logout has to be refused with a list naming "1.
        // Client".
        loggedIn(true);
        view(start(null), "退出登录").performClick();
        assertDialog("无法退出登录", "1. Client");
    }

    @Test public void logoutAfterThreeConfirmations() {
        loggedIn(false);
        MainActivity a = start(null);
        view(a, "退出登录").performClick();
        // Three dialogs in turn; clickDialog idles the looper so the next dialog exists before it
        // is checked.
        for (String title : new String[] {"退出登录", "再次确认", "最后确认"}) {
            assertDialog(title, null);
            clickDialog(AlertDialog.BUTTON_POSITIVE);
        }
        assertNull(prefs().getString("logged_user", null));
        assertTrue(view(a, "未登录").isShown());
        assertTrue(view(a, "用户名").isShown());
    }

    @Test public void loginRequestWithoutLoginToasts() {
        // No user is logged in, so only a toast is expected and no dialog.
        start(loginRequest());
        assertEquals("请先在 GumiAuth 中登录，稍后再试", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void allowedLoginRequestRecordsAppAndCallsBack() {
        loggedIn(false);
        MainActivity a = start(null);
        // The calling package differs from req_package, so no dialog may appear; the dialog
        // appears only once the caller is CLIENT.
        shadowOf(a).setCallingPackage("com.example.other");
        controller.newIntent(loginRequest());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(a).setCallingPackage(CLIENT);
        controller.newIntent(loginRequest());
        assertDialog("登录申请", "「Client」申请登录你的账号 gumi");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The callback goes to CLIENT with the req_callback action and carries the stored user,
        // password and nickname as extras.
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CLIENT + ".LOGGED_IN", back.getAction());
        assertEquals(CLIENT, back.getPackage());
        assertEquals("gumi", back.getStringExtra("auth_user"));
        assertEquals("megpoid", back.getStringExtra("auth_pass"));
        assertEquals("Gumi", back.getStringExtra("auth_nick"));
        // The new entry in the authorized list starts with the display name followed by "（".
        assertTrue(view(a, "Client（").isShown());
    }

    @Test public void logoutRequestChecksAccountAndRecord() {
        loggedIn(true);
        MainActivity a = start(null);
        // req_user miku is not the logged-in gumi, so the request is refused and the record kept.
        controller.newIntent(logoutRequest(CLIENT, "miku"));
        assertDialog("拒绝退出", "当前登录账号：gumi");
        assertEquals(CLIENT, prefs().getString("authorized_apps", null));
        // The package is not in authorized_apps, so a state error naming it is expected.
        controller.newIntent(logoutRequest("com.example.other", "gumi"));
        assertDialog("状态异常", "com.example.other");
        // Right package and user, but the caller is another app, so the record has to stay.
        shadowOf(a).setCallingPackage("com.example.other");
        controller.newIntent(logoutRequest(CLIENT, "gumi"));
        assertEquals(CLIENT, prefs().getString("authorized_apps", null));
        shadowOf(a).setCallingPackage(CLIENT);
        controller.newIntent(logoutRequest(CLIENT, "gumi"));
        assertEquals("Client 已注销授权", ShadowToast.getTextOfLatestToast());
        // A successful logout leaves authorized_apps as an empty string rather than removing the
        // key.
        assertEquals("", prefs().getString("authorized_apps", null));
    }

    @Test public void kickSendsAuthKickAndRemovesRecord() {
        loggedIn(true);
        // The kick has to start an AUTH_KICK intent for CLIENT naming the logged-in user, and the
        // list has to become empty.
        MainActivity a = kick(start(null));
        Intent kick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CLIENT + ".AUTH_KICK", kick.getAction());
        assertEquals(CLIENT, kick.getPackage());
        assertEquals("gumi", kick.getStringExtra("auth_user"));
        assertTrue(view(a, "已授权App：无").isShown());
    }

    @Test public void kickWithoutReceiverKeepsRecord() {
        loggedIn(true);
        MainActivity a = start(null);
        // With checkActivities on, Robolectric throws for an intent that no activity resolves, so
        // the kick cannot be delivered and the record has to remain.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        kick(a);
        assertDialog("无法退出", "Client");
        assertEquals(CLIENT, prefs().getString("authorized_apps", null));
    }

    @Test public void silentCheckOffersNewerVersion() throws Exception {
        String url = "https://sampledev.example/gumiauth-1.0.1.apk";
        // 1.0.1 is newer than the installed 1.0 shown on screen, so the check at startup should
        // offer it.
        Files.write(site.resolve("update.json"), ("{\"version\":\"1.0.1\",\"url\":\"" + url
                + "\",\"changelog\":\"修复\"}").getBytes(StandardCharsets.UTF_8));
        start(null);
        // The check at startup runs on a background thread, so the test polls for up to 10 s until
        // the dialog shows.
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertDialog("发现新版本 v1.0.1", "修复");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test public void manualCheckWithSameVersionSaysLatest() {
        MainActivity a = start(null);
        // With equal versions the check at startup stays silent for 2 s, and only the manual check
        // reports that the app is up to date.
        assertFalse(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));
        view(a, "检查更新").performClick();
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertDialog("已是最新版本", null);
    }

    @Test public void manualCheckWithoutMirrorFails() throws Exception {
        // Without update.json the server answers 404, raceFetch throws and onError is expected to
        // show the failure dialog.
        Files.delete(site.resolve("update.json"));
        view(start(null), "检查更新").performClick();
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        assertDialog("检查更新失败", null);
    }

    // ── helpers ──
    private MainActivity start(Intent intent) {
        // setup() moves the activity through creation to resumed and visible, so its views can be
        // searched right away.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static Intent loginRequest() {
        // Extras give the requesting package, the callback action, the display name, the reason
        // and the request time.
        return new Intent(MP + "AUTH_REQ").putExtra("req_package", CLIENT)
                .putExtra("req_callback", CLIENT + ".LOGGED_IN").putExtra("req_name", "Client")
                .putExtra("req_reason", "同步歌单").putExtra("req_time", System.currentTimeMillis());
    }

    private static Intent logoutRequest(String pkg, String user) {
        return new Intent(MP + "AUTH_LOGOUT").putExtra("req_package", pkg).putExtra("req_user", user);
    }

    /**
     * The preference file the activity is expected to read and write.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gumiauth", Context.MODE_PRIVATE);
    }

    /**
     * Seeds a logged-in session as gumi; withClient also authorizes CLIENT and stores its display
     * name under "name_" plus the package.
     */
    private static void loggedIn(boolean withClient) {
        SharedPreferences.Editor ed = prefs().edit().putString("logged_user", "gumi")
                .putString("logged_pass", "megpoid").putString("logged_nick", "Gumi");
        if (withClient) ed.putString("authorized_apps", CLIENT).putString("name_" + CLIENT, "Client");
        // commit writes synchronously, so an activity started afterwards sees these values.
        ed.commit();
    }

    private static MainActivity login(MainActivity a, String user, String pass) {
        view(a, "用户名").setText(user);
        view(a, "密码").setText(pass);
        view(a, "登录").performClick();
        // Waits until the "正在验证…" text is gone, meaning the background login has finished; view
        // returns null when nothing matches.
        assertTrue(await(() -> view(a, "正在验证…") == null, 10000));
        return a;
    }

    private static MainActivity kick(MainActivity a) {
        // A prefix match on "Client" finds the list entry, and clicking it should open the revoke
        // dialog.
        view(a, "Client").performClick();
        assertDialog("解除授权", "Client");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        return a;
    }

    // The first TextView (button, field) whose text starts with, or whose hint is, the given text.
    private static TextView view(MainActivity a, String text) {
        return find(a.findViewById(android.R.id.content), text);
    }

    /**
     * Depth-first search in layout order that returns the first match or null. A null hint becomes
     * "null" through String.valueOf.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A prefix match lets "Client" find an entry such as "Client（…".
            if (t.getText().toString().startsWith(text) || text.equals(String.valueOf(t.getHint()))) return t;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void assertDialog(String title, String inMessage) {
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(title, d.getTitle().toString());
        // The message check is a substring test and is skipped when inMessage is null.
        if (inMessage != null) assertTrue(d.getMessage().toString(), d.getMessage().toString().contains(inMessage));
    }

    private static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idles the main looper so work posted by the click, such as the next dialog, runs before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Idles the main looper, so that background threads' results arrive, until done or ms pass.
    private static boolean await(BooleanSupplier done, long ms) {
        // Polls every 20 ms until the deadline; returning false lets callers assert that something
        // did not appear.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            // An interrupt fails the test with an AssertionError.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return false;
    }
}
