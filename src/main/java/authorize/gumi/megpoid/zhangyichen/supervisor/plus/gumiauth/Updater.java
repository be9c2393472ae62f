/*
 * Checks the update mirrors for a newer release and offers to install it. raceFetch starts one
 * daemon thread per mirror, each calling fetch on mirror + path, and returns the first body that
 * arrives. checkUpdate runs that on its own thread for update.json, compares its version field
 * with the installed versionName and posts exactly one Callback call to the UI thread.
 * confirmAndUpdate is then used to show a dialog whose positive button hands the url to the system
 * with ACTION_VIEW.
 */
package authorize.gumi.megpoid.zhangyichen.supervisor.plus.gumiauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Updater {

    // ── 常量 ─────────────────────────────────────────────
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * The sum of both timeouts, 15000 ms, is also how long raceFetch waits for each next result
     * from its worker threads.
     */
    private static final int READ_TIMEOUT    = 10000;
    private static final String UPDATE_FILE  = "update.json";

    /**
     * checkUpdate calls exactly one of these per check, on the UI thread, and calls neither if the
     * activity has been destroyed by then.
     */
    public interface Callback {
        void onResult(boolean hasUpdate, String version, String url, String changelog);
        void onError(String msg);
    }

    // ── 网络 ──────────────────────────────────────────────
    // 同时向所有镜像请求 mirror + path，返回最先成功应答的内容；全部失败时抛出异常
    static String raceFetch(String[] mirrors, final String path) throws Exception {
        // Shared by all worker threads; each adds exactly one item, either the String body or the
        // Exception, so the loop below takes at most mirrors.length items.
        final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        for (final String mirror : mirrors) {
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    try { results.add(fetch(mirror + path)); }
                    catch (Exception e) { results.add(e); }
                }
            });
            // Daemon threads, so fetches still running after a winner has returned do not keep the
            // process from exiting.
            t.setDaemon(true);
            t.start();
        }
        Exception last = null;
        // The first String wins and the rest are ignored. Exceptions are only remembered: with
        // three mirrors where two fail fast and the third answers, the third poll returns its
        // body.
        for (int i = 0; i < mirrors.length; i++) {
            // Each poll waits up to 15000 ms, so when results trickle in the whole race can take
            // up to mirrors.length times that long.
            Object r = results.poll(CONNECT_TIMEOUT + READ_TIMEOUT, TimeUnit.MILLISECONDS);
            // Null means a poll timed out; the loop stops and the method throws with the last
            // error seen.
            if (r == null) break;
            if (r instanceof String) return (String) r;
            last = (Exception) r;
        }
        // The cause is null when nothing failed before the timeout, or when mirrors is empty and
        // no poll ran at all.
        throw new IOException("所有镜像均无法获取 " + path, last);
    }

    /**
     * A status other than 200 becomes an IOException, which raceFetch counts as that mirror's
     * failure.
     */
    private static String fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        try {
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException(url + " 返回 " + code);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies the body in 8 KB chunks for as long as read returns a positive count.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            in.close();
            // Decodes the body as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            // In finally so the connection is released on the error paths too.
            conn.disconnect();
        }
    }

    // ── 检查更新 ──────────────────────────────────────────
    // 后台读取镜像上的 update.json，与已安装版本逐段比较，结果回到 UI 线程（界面已销毁时丢弃）
    static void checkUpdate(final Activity activity, final Callback cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Any failure here ends in the catch below and reaches onError, including a
                    // network error, a missing "version" or "url" key, or a non-numeric version
                    // segment.
                    JSONObject o = new JSONObject(raceFetch(MainActivity.MIRRORS, UPDATE_FILE));
                    final String version   = o.getString("version");
                    final String url       = o.getString("url");
                    // changelog is optional; an empty one makes confirmAndUpdate show its generic
                    // question.
                    final String changelog = o.optString("changelog", "");
                    String installed = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionName;
                    // Only a strictly newer remote version counts: "1.0.1" against installed "1.0"
                    // gives 1 and so true, while an equal or older version gives false.
                    final boolean hasUpdate = compareVersions(version, installed) > 0;
                    activity.runOnUiThread(new Runnable() {
                        // Runs the callback only while the activity is still alive; otherwise the
                        // result is dropped.
                        @Override public void run() { if (!activity.isDestroyed()) cb.onResult(hasUpdate, version, url, changelog); }
                    });
                } catch (final Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() { if (!activity.isDestroyed()) cb.onError(e.toString()); }
                    });
                }
            }
        }).start();
    }

    // 按数字逐段比较版本号，缺少的段视为 0
    private static int compareVersions(String a, String b) {
        // Splits on literal dots after trimming the ends. For "1.0" against "1.0.0", the missing
        // third segment becomes 0 and the result is 0.
        String[] pa = a.trim().split("\\."), pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // parseInt throws NumberFormatException on a segment such as "1-beta", which
            // checkUpdate reports through onError.
            int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    // ── 更新确认 ──────────────────────────────────────────
    static void confirmAndUpdate(final Activity activity, String version, final String url, String changelog) {
        // The message falls back to a plain install question when changelog is empty.
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本 v" + version)
                .setMessage(changelog.isEmpty() ? "是否下载并安装新版本？" : "更新内容：\n" + changelog)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // 交给系统下载并安装 apk
                        try {
                            // If starting the activity throws, for example because no app handles
                            // the URL, a toast shows the error instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            Toast.makeText(activity, "无法打开下载链接: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("稍后", null)
                .show();
    }
}
