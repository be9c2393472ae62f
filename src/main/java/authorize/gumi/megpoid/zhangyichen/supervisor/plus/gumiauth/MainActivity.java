/*
 * Runs a single-screen Android activity that logs a user in against a remotely fetched user list,
 * keeps the credentials in the private "gumiauth" preferences, and hands them to other apps on
 * request. Incoming intents, from onCreate on first creation only and from onNewIntent, go through
 * dispatchIncoming to a login-request handler and a logout-request handler. Granting a login
 * records the caller's package in a comma-joined list plus per-package name_ and time_ keys, and
 * refreshStatus redraws the status text and the clickable app list from those preferences after
 * each change. Logging out of this app is blocked while any authorized app remains, and kicking an
 * app needs its kick intent to start.
 */
package authorize.gumi.megpoid.zhangyichen.supervisor.plus.gumiauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    // ── 常量 ─────────────────────────────────────────────
    private static final String PREFS              = "gumiauth";
    /**
     * Keys for the logged-in account. refreshStatus treats the nick key alone as the logged-in
     * state, while handleLoginRequest needs both user and pass.
     */
    private static final String KEY_LOGGED_USER    = "logged_user";
    private static final String KEY_LOGGED_PASS    = "logged_pass";
    private static final String KEY_LOGGED_NICK    = "logged_nick";
    /**
     * Stored as one comma-joined string. getAuthorizedApps drops empty pieces, so the empty
     * default gives an empty set.
     */
    private static final String KEY_AUTHORIZED_APPS = "authorized_apps";

    /**
     * Per-username failure counter key, such as fail_<username>. It is counted on this device and
     * reset to 0 on a successful login.
     */
    private static final String KEY_FAIL_PREFIX = "fail_";

    // 每个授权记录同时存名字和授权时间，格式：name_<包名> / time_<包名>
    private static final String KEY_NAME_PREFIX = "name_";
    private static final String KEY_TIME_PREFIX = "time_";

    /**
     * Lockout threshold. With 5, a fresh username sees 4, 3, 2 and then 1 remaining attempts, and
     * the fifth failure locks it.
     */
    private static final int MAX_FAILS = 5;

    // IPC
    private static final String ACTION_LOGIN_REQUEST  = "metroplayer.megpoid.gumi.music.sampledev.supervisor.plus.AUTH_REQ";
    /**
     * Default result action that sendAuthResult uses when the request carries no req_callback
     * extra.
     */
    private static final String ACTION_AUTH_RESULT    = "metroplayer.megpoid.gumi.music.sampledev.supervisor.plus.AUTH";
    private static final String ACTION_LOGOUT_REQUEST = "metroplayer.megpoid.gumi.music.sampledev.supervisor.plus.AUTH_LOGOUT";
    /**
     * Last fallback for the callback package in handleLoginRequest, used when neither req_package
     * nor the calling package is known.
     */
    private static final String MP_PKG                = "metroplayer.megpoid.gumi.music.sampledev.supervisor.plus";
    // 踢出注销的 action：被授权 App 包名 + ".AUTH_KICK"
    private static String kickActionOf(String pkg) { return pkg + ".AUTH_KICK"; }

    /**
     * Base URLs passed to Updater.raceFetch together with a file name when the user list is
     * fetched.
     */
    static final String[] MIRRORS = {
            "https://sampledev.example/",
            "https://cdn.jsdelivr.net/gh/sampledev/gumi-box@main/",
            "https://fastly.jsdelivr.net/gh/sampledev/gumi-box@main/",
            "https://raw.githubusercontent.com/sampledev/gumi-box/main/",
            "https://ghproxy.net/https://raw.githubusercontent.com/sampledev/gumi-box/main/",
            "https://gh-proxy.com/https://raw.githubusercontent.com/sampledev/gumi-box/main/",
            "https://ghfast.top/https://raw.githubusercontent.com/sampledev/gumi-box/main/"
    };
    private static final String USERS_RAW =
            "https://raw.githubusercontent.com/sampledev/gumi-box/main/usrinfo.json";

    // ── UI 引用 ───────────────────────────────────────────
    private EditText etUser, etPass;
    /**
     * These view references are created in buildLayout. refreshStatus writes into tvStatus,
     * loginBox and llAuthorized, so buildLayout must run before it.
     */
    private Button   btnLogin, btnLogout, btnCheckUpdate;
    private TextView tvStatus, tvTitle, tvVer;
    private LinearLayout loginBox, llAuthorized;

    // ── 用户数据类 ────────────────────────────────────────
    private static class User {
        /**
         * Filled by fetchUsers from the remote JSON. fails is the server-side count, checked in
         * addition to the device's own counter.
         */
        String username, password, nickname;
        int fails;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built first because refreshStatus and the handlers write into its views.
        setContentView(buildLayout());
        refreshStatus();
        // The automatic check passes false, so errors and "up to date" results stay silent. Only
        // an available update shows a dialog.
        checkUpdate(false);
        // 重建（如屏幕旋转）时请求已处理过，不再重复处理
        if (savedInstanceState == null) dispatchIncoming(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent pointing at the newest request.
        setIntent(intent);
        dispatchIncoming(intent);
    }

    /**
     * Both handlers run on every intent. Each returns at once unless its action matches, so at
     * most one of them acts.
     */
    private void dispatchIncoming(Intent intent) {
        handleLoginRequest(intent);
        handleLogoutRequest(intent);
    }

    // 处理对端 App 主动发来的注销请求，验证通过后解除授权
    private void handleLogoutRequest(Intent intent) {
        if (intent == null || !ACTION_LOGOUT_REQUEST.equals(intent.getAction())) return;

        // 请求方包名，缺省时取调用方包名；系统给出调用方时，请求方包名须与之一致
        String clientPkg = intent.getStringExtra("req_package");
        // getCallingPackage is non-null only when the sender started this activity for a result. A
        // plain startActivity request therefore depends on req_package alone.
        String caller = getCallingPackage();
        if (clientPkg == null) {
            clientPkg = caller;
        }
        // Example: with no req_package and no caller, clientPkg is null and the request is
        // ignored. With req_package set and a different caller, it is dropped as well.
        if (clientPkg == null || (caller != null && !caller.equals(clientPkg))) return;

        String reqUser = intent.getStringExtra("req_user");
        String loggedUser = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(KEY_LOGGED_USER, null);

        // The saved name_ record wins over the system label, so messages show the name recorded at
        // grant time.
        String authName = authNameOf(clientPkg);
        if (loggedUser == null || reqUser == null || !reqUser.equals(loggedUser)) {
            // 本机未登录 或 申请退出的账号与本机当前账号不一致：
            // 此类注销申请一律拒绝，不做任何解除授权
            warn("拒绝退出",
                    authName + " 申请退出的账号与当前登录账号不符，已拒绝退出。\n\n"
                    + "申请退出账号：" + (reqUser == null ? "（未提供）" : reqUser)
                    + "\n当前登录账号：" + (loggedUser == null ? "（未登录）" : loggedUser));
            return;
        }

        // 校验通过：账号与当前登录一致
        if (!getAuthorizedApps().contains(clientPkg)) {
            // 本机本就没有该客户端的授权记录，无可解除。

            warn("状态异常", authName + " 没有登录记录却申请退出登录，状态异常。\n"
                    + "已将该异常 App 退出登录。");
            removeAuthorizedApp(clientPkg);
        } else {
            // 解除授权并清理记录，GumiAuth 本机不退出
            removeAuthorizedApp(clientPkg);

            Toast.makeText(this, authName + " 已注销授权", Toast.LENGTH_SHORT).show();
        }
    }

    // 获取包名对应的应用显示名
    private String appNameOf(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            // getApplicationInfo throws for a package that is not installed. The catch then
            // returns the package name itself, which handleLoginRequest compares against to detect
            // a missing label.
            return (String) pm.getApplicationLabel(ai);
        } catch (Exception e) { return pkg; }
    }

    // ── 已授权 App 管理 ───────────────────────────────────
    private Set<String> getAuthorizedApps() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String raw = sp.getString(KEY_AUTHORIZED_APPS, "");
        // LinkedHashSet keeps insertion order, so the status list and the logout warning show apps
        // in grant order, and duplicate entries collapse.
        Set<String> set = new LinkedHashSet<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pkg : raw.split(","))
                if (!pkg.isEmpty()) set.add(pkg);
        }
        return set;
    }
    private void saveAuthorizedApps(Set<String> apps) {
        StringBuilder sb = new StringBuilder();
        // Joins with no trailing comma. For example, {a.b, c.d} is stored as "a.b,c.d", and an
        // empty set is stored as the empty string.
        for (String p : apps) { if (sb.length() > 0) sb.append(','); sb.append(p); }
        getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit().putString(KEY_AUTHORIZED_APPS, sb.toString()).apply();
    }
    private void addAuthorizedApp(String pkg, String appName) {
        if (pkg == null) return;
        Set<String> apps = getAuthorizedApps();
        // The list is rewritten only when the package is new, so a repeated grant keeps its
        // original position.
        if (apps.add(pkg)) saveAuthorizedApps(apps);
        // 无论是否新增，都覆盖最新的名字与授权时间
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString(KEY_NAME_PREFIX + pkg, appName != null ? appName : pkg)
                .putLong(KEY_TIME_PREFIX + pkg, System.currentTimeMillis())
                .apply();
        refreshStatus();
    }
    // 取授权时记录的应用名；没有记录时回退为系统取名
    private String authNameOf(String pkg) {
        String saved = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(KEY_NAME_PREFIX + pkg, null);
        // Falls back to the live system label, or to the package name itself, when no name was
        // recorded.
        return saved != null ? saved : appNameOf(pkg);
    }

    // 取授权时间（毫秒时间戳），0 表示无记录
    private long authTimeOf(String pkg) {
        // Returns 0 when no time was recorded, and refreshStatus then omits the time suffix.
        return getSharedPreferences(PREFS, MODE_PRIVATE)
                .getLong(KEY_TIME_PREFIX + pkg, 0);
    }

    // 移除某个授权 App，并清理其名字与时间记录
    private void removeAuthorizedApp(String pkg) {
        Set<String> apps = getAuthorizedApps();
        // For a package not in the list, this returns early and leaves its name_ and time_ keys
        // and the on-screen list untouched.
        if (!apps.remove(pkg)) return;
        saveAuthorizedApps(apps);
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .remove(KEY_NAME_PREFIX + pkg)
                .remove(KEY_TIME_PREFIX + pkg)
                .apply();
        refreshStatus();
    }

    // ── 登录请求处理 ──────────────────────────────────────
    private void handleLoginRequest(Intent intent) {
        if (intent == null || !ACTION_LOGIN_REQUEST.equals(intent.getAction())) return;

        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        final String user     = sp.getString(KEY_LOGGED_USER, null);
        final String nick     = sp.getString(KEY_LOGGED_NICK, null);
        final String pass     = sp.getString(KEY_LOGGED_PASS, null);
        // Both the stored user and password are required. Without them the request ends with a
        // toast and no reply is sent to the requester.
        if (user == null || pass == null) {
            Toast.makeText(this, "请先在 GumiAuth 中登录，稍后再试", Toast.LENGTH_LONG).show();
            return;
        }

        final String  callBackAction  = intent.getStringExtra("req_callback");
        String  callBackPackage = intent.getStringExtra("req_package");
        final String reqName= intent.getStringExtra("req_name");
        final String  reqReason = intent.getStringExtra("req_reason");
        // req_time defaults to 0, which later suppresses the request-time line in the dialog.
        long          reqTime   = intent.getLongExtra("req_time", 0);

        String caller = getCallingPackage();
        // The package is resolved in this order: req_package, then the calling package, then
        // MP_PKG.
        if (callBackPackage == null) callBackPackage = caller;
        if (callBackPackage == null) callBackPackage = MP_PKG;
        // 系统给出调用方时，请求方包名须与之一致
        if (caller != null && !caller.equals(callBackPackage)) return;

        // 显示名以系统中该包的应用名为准，系统查不到时才使用请求方提供的名字
        final String callerName;
        String label = appNameOf(callBackPackage);
        // The label equals the package when appNameOf found no installed app or the app's label is
        // its own package name. Only then is the requester-supplied req_name shown.
        if (reqName != null && label.equals(callBackPackage)) {
            callerName = reqName;
        } else {
            callerName = label;
        }

        // An effectively final copy, so the dialog listener can capture the resolved package.
        final String appKey = callBackPackage;

        StringBuilder msg = new StringBuilder();
        msg.append("「").append(callerName).append("」申请登录你的账号 ").append(user);
        if (reqTime > 0) {
            // The time is shown as MM-dd HH:mm in the device's default time zone.
            SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            msg.append("\n申请时间：").append(fmt.format(new Date(reqTime)));
        }
        if (reqReason != null && !reqReason.isEmpty())
            msg.append("\n登录理由：").append(reqReason);
        msg.append("\n\n是否允许？");

        // The negative button has no listener, so rejecting only closes the dialog. Nothing is
        // recorded or sent.
        new AlertDialog.Builder(this)
                .setTitle("登录申请")
                .setMessage(msg.toString())
                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // 记录授权App Name
                        addAuthorizedApp(appKey, callerName);
                        // The nickname falls back to the username when no nick was stored.
                        sendAuthResult(user, pass,
                                nick != null ? nick : user,
                                callBackAction, appKey, callerName);
                    }
                })
                .setNegativeButton("拒绝", null)
                .show();
    }

    private void sendAuthResult(String user, String pass, String nick,
                                String callBackAction, String callBackPackage, String appName) {
        try {
            // An explicit callback action replaces the default AUTH action. setPackage limits
            // delivery to the resolved package.
            String action = callBackAction != null ? callBackAction : ACTION_AUTH_RESULT;
            Intent result = new Intent(action);
            if (callBackPackage != null) result.setPackage(callBackPackage);
            result.putExtra("auth_user", user);
            result.putExtra("auth_pass", pass);
            result.putExtra("auth_nick", nick);
            // Starts the target activity in a new task instead of stacking it on this activity's
            // task.
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity throws when no activity in that package handles the action. The catch
            // shows the error in a toast instead of crashing.
            startActivity(result);
            Toast.makeText(this, "已允许授权，请返回 " + appName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "无法回传授权: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // ── UI 构建 ───────────────────────────────────────────
    private View buildLayout() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels. For example, a density of 2.0 gives 32 px.
        int pad = (int)(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        tvTitle = new TextView(this);
        tvTitle.setText("GumiAuth");
        tvTitle.setTextSize(24);
        root.addView(tvTitle);

        tvVer = new TextView(this);
        tvVer.setTextSize(12);
        // If the version lookup fails, the version text stays empty.
        try {
            tvVer.setText("v" + getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception ignored) {}
        root.addView(tvVer);

        loginBox = new LinearLayout(this);
        loginBox.setOrientation(LinearLayout.VERTICAL);
        etUser = new EditText(this); etUser.setHint("用户名"); loginBox.addView(etUser);
        etPass = new EditText(this); etPass.setHint("密码");   loginBox.addView(etPass);
        btnLogin = new Button(this); btnLogin.setText("登录");  loginBox.addView(btnLogin);
        root.addView(loginBox);

        btnLogout = new Button(this); btnLogout.setText("退出登录");
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { confirmLogout1(); }
        });
        root.addView(btnLogout);

        btnCheckUpdate = new Button(this); btnCheckUpdate.setText("检查更新");
        btnCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Toast.makeText(MainActivity.this, "正在检查更新…", Toast.LENGTH_SHORT).show();
                checkUpdate(true);
            }
        });
        root.addView(btnCheckUpdate);

        tvStatus = new TextView(this); tvStatus.setText(""); tvStatus.setTextSize(14);
        tvStatus.setPadding(0, pad, 0, 0);
        root.addView(tvStatus);

        llAuthorized = new LinearLayout(this);
        llAuthorized.setOrientation(LinearLayout.VERTICAL);
        root.addView(llAuthorized);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { attemptLogin(); }
        });

        return root;
    }

    // ── 登录 ─────────────────────────────────────────────
    private void attemptLogin() {
        // The username is trimmed, but the password is taken exactly as typed, so spaces in it
        // count.
        final String username = etUser.getText().toString().trim();
        final String password = etPass.getText().toString();

        if (username.isEmpty() || password.isEmpty()) {
            warn("请输入用户名和密码", null);
            return;
        }
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The lock is checked before any network request. The counter is kept per entered
        // username, so other names can still be tried on this device.
        int localFails = sp.getInt(KEY_FAIL_PREFIX + username, 0);
        if (localFails >= MAX_FAILS) {
            warn("账户已锁定", "密码错误次数过多（" + MAX_FAILS + "次），账户已锁定。\n请联系管理员处理。");
            return;
        }

        tvStatus.setText("正在验证…");

        // The fetch runs on a background thread. All handling is posted back to the UI thread
        // because it touches views and shows dialogs.
        new Thread(new Runnable() {
            @Override public void run() {
                final List<User> users = fetchUsers();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // 验证期间界面已销毁（旋转、返回）时，不再向其弹窗
                        if (isDestroyed()) return;
                        tvStatus.setText("");

                        if (users == null) {
                            warn("无法获取用户信息，请检查网络", null);
                            return;
                        }

                        // Linear search with an exact, case-sensitive match. The first matching
                        // entry wins.
                        User u = null;
                        for (User x : users) {
                            if (x.username.equals(username)) { u = x; break; }
                        }

                        // An unknown username also increments the failure counter for the entered
                        // name, with the same lock and remaining-attempt messages.
                        if (u == null) {
                            int fails = incFail(username);
                            if (fails >= MAX_FAILS) {
                                warn("账户已锁定", "密码错误次数过多，账户已锁定。\n请联系管理员处理。");
                            } else {
                                warn("密码错误", "用户名或密码错误！剩余尝试次数：" +
                                        (MAX_FAILS - fails) + "\n连续错误 " + MAX_FAILS + " 次将锁定账户。");
                            }
                            return;
                        }

                        // Remote lock: a fails value of 5 or more in the fetched record blocks
                        // login even when the device's counter is low.
                        if (u.fails >= MAX_FAILS) {
                            warn("账户已锁定", "密码错误次数过多（" + MAX_FAILS + "次），账户已锁定。\n请联系管理员处理。");
                            return;
                        }

                        if (!u.password.equals(password)) {
                            int fails = incFail(username);
                            if (fails >= MAX_FAILS) {
                                warn("账户已锁定", "密码错误次数过多，账户已锁定。\n请联系管理员处理。");
                            } else {
                                warn("密码错误", "密码错误！剩余尝试次数：" +
                                        (MAX_FAILS - fails) + "\n连续错误 " + MAX_FAILS + " 次将锁定账户。");
                            }
                            return;
                        }

                        // ── 登录成功 ──
                        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                                .putInt(KEY_FAIL_PREFIX + u.username, 0)
                                .putString(KEY_LOGGED_PASS, password)
                                .putString(KEY_LOGGED_USER, u.username)
                                .putString(KEY_LOGGED_NICK, u.nickname != null ? u.nickname : u.username)
                                .apply();

                        // nick is now stored, so refreshStatus shows the nickname and hides the
                        // login box.
                        refreshStatus();
                    }
                });
            }
        }).start();
    }

    /**
     * Read, increment, write. apply updates the in-memory preferences at once, so the next read
     * already sees the new count.
     */
    private int incFail(String username) {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        int fails = sp.getInt(KEY_FAIL_PREFIX + username, 0) + 1;
        sp.edit().putInt(KEY_FAIL_PREFIX + username, fails).apply();
        return fails;
    }

    // ── 三阶段退出登录 ────────────────────────────────────
    private void confirmLogout1() {
        // Stage one of three. It refuses while any authorized app remains and lists them numbered
        // from 1 by their recorded names. Those apps must be kicked or must log out first.
        Set<String> authorized = getAuthorizedApps();
        if (!authorized.isEmpty()) {
            StringBuilder msg = new StringBuilder();
            msg.append("以下 App 仍在使用你的登录状态，需先在对应 App 内退出登录后，才能退出 GumiAuth：\n\n");
            int i = 1;
            for (String pkg : authorized) msg.append(i++).append(". ").append(authNameOf(pkg)).append('\n');
            warn("无法退出登录", msg.toString());
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("确定要退出登录吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { confirmLogout2(); }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Stage two. Cancelling at any stage leaves everything unchanged.
     */
    private void confirmLogout2() {
        new AlertDialog.Builder(this)
                .setTitle("再次确认")
                .setMessage("退出后需要重新输入密码登录。\n仍然继续？")
                .setPositiveButton("继续退出", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { confirmLogout3(); }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Final stage. Only its positive button reaches doLogout.
     */
    private void confirmLogout3() {
        new AlertDialog.Builder(this)
                .setTitle("最后确认")
                .setMessage("这是最后一次确认机会。\n确定退出登录？")
                .setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) { doLogout(); }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void doLogout() {
        // 清除登录凭据与已授权记录
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // The editor is not applied yet, so getAuthorizedApps below still reads the old list. Its
        // name_ and time_ keys can then be removed in the same batch.
        SharedPreferences.Editor ed = sp.edit()
                .remove(KEY_LOGGED_USER)
                .remove(KEY_LOGGED_NICK)
                .remove(KEY_LOGGED_PASS)
                .remove(KEY_AUTHORIZED_APPS);

        for (String pkg : getAuthorizedApps()) ed.remove(KEY_NAME_PREFIX + pkg).remove(KEY_TIME_PREFIX + pkg);
        ed.apply();

        // The input fields are cleared because loginBox becomes visible again after refreshStatus.
        etUser.setText("");
        etPass.setText("");
        refreshStatus();
        Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
    }

    // ── 踢出某个已授权 App（下线）────────────────────────
    private void confirmKick(final String pkg) {
        // The name is resolved once and reused for the dialog, the kick message and the toast.
        final String name = authNameOf(pkg);
        new AlertDialog.Builder(this)
                .setTitle("解除授权")
                .setMessage("是否退出 " + name + " 的登录状态？\n"
                        + "该 App 将同时退出此账号，授权记录将被删除。")
                .setPositiveButton("解除", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        kickApp(pkg, name);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    // 向目标 App 发送下线指令；指令无法送达时保留授权记录，拒绝该 App 登出
    private void kickApp(String pkg, String name) {
        // The kick carries the current username, which is null when no one is logged in.
        String user = getSharedPreferences(PREFS, MODE_PRIVATE)
                .getString(KEY_LOGGED_USER, null);
        try {
            // The action is the target package plus ".AUTH_KICK", for example
            // com.example.app.AUTH_KICK, sent only to that package.
            Intent kick = new Intent(kickActionOf(pkg));
            kick.setPackage(pkg);
            kick.putExtra("auth_user", user);
            kick.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(kick);
        } catch (Exception e) {
            warn("无法退出", name + " 无法接收注销指令（可能未安装或版本过旧）。\n"
                    + "\n为避免状态异常，已拒绝退出该 App 的登录状态，授权记录已保留。\n"
                    + "请先安装/更新该 App 后再解除授权。");
            return;
        }
        // Reached only when startActivity succeeded. The early return in the catch keeps the
        // record.
        removeAuthorizedApp(pkg);
        Toast.makeText(this, "已通知 " + name + " 退出登录，授权记录已删除", Toast.LENGTH_SHORT).show();
    }

    // ── 警告对话框 ────────────────────────────────────────
    private void warn(String title, String msg) {
        // A null message reuses the title, so short warnings need only a title.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg != null ? msg : title)
                .setPositiveButton("好的", null)
                .show();
    }

    // ── 状态刷新 ──────────────────────────────────────────
    private void refreshStatus() {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String nick = sp.getString(KEY_LOGGED_NICK, null);
        // Only the nick key decides the logged-in state here.
        boolean loggedIn = nick != null;

        if (loggedIn) {
            tvStatus.setText("已登录：" + nick);
        } else {
            tvStatus.setText("未登录");
        }
        loginBox.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        int pad = (int)(16 * getResources().getDisplayMetrics().density);

        // The list is rebuilt from preferences on every call. removeAllViews prevents duplicate
        // rows.
        llAuthorized.removeAllViews();

        TextView tvAuth = new TextView(this);
        tvAuth.setTextSize(14);
        tvAuth.setPadding(0, pad, 0, 0);
        Set<String> apps = getAuthorizedApps();
        tvAuth.setText(apps.isEmpty() ? "已授权App：无" : "已授权App（点击可退出该App）：");
        llAuthorized.addView(tvAuth);

        for (final String pkg : apps) {
            TextView item = new TextView(this);
            item.setTextSize(14);
            item.setPadding(pad, pad / 2, 0, 0);
            String name  = authNameOf(pkg);
            long   ts    = authTimeOf(pkg);
            // When no time was recorded (ts is 0), the row shows only the name.
            String suffix = ts > 0
                    ? "（" + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ts)) + "）"
                    : "";
            item.setText(name + suffix);
            // The underline marks each row as clickable. A click opens confirmKick for that
            // package.
            item.setPaintFlags(item.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
            item.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { confirmKick(pkg); }
            });
            llAuthorized.addView(item);
        }
    }

    // ── 网络 ──────────────────────────────────────────────
    private List<User> fetchUsers() {
        try {
            // Expects a top-level object with a "users" array. Any exception, including a missing
            // username or password field, returns null, and attemptLogin reports that as a network
            // failure.
            String raw = Updater.raceFetch(MIRRORS, "usrinfo.json");
            JSONArray arr = new JSONObject(raw).getJSONArray("users");
            List<User> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                User u = new User();
                u.username = o.getString("username");
                u.password = o.getString("password");
                // nickname defaults to the username and fails defaults to 0 when absent.
                u.nickname = o.optString("nickname", u.username);
                u.fails    = o.optInt("fails", 0);
                list.add(u);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }

    // ── 更新 ──────────────────────────────────────────────
    private void checkUpdate(final boolean manual) {
        // Errors and "no update" results are shown only for a manual check.
        Updater.checkUpdate(this, new Updater.Callback() {
            @Override public void onResult(boolean hasUpdate, String version, String url, String changelog) {
                // An available update always leads to the update prompt, even during the automatic
                // check from onCreate.
                if (hasUpdate) Updater.confirmAndUpdate(MainActivity.this, version, url, changelog);
                else if (manual) new AlertDialog.Builder(MainActivity.this)
                        .setTitle("已是最新版本")
                        .setMessage("当前版本无可用更新。")
                        .setPositiveButton("好的", null).show();
            }
            @Override public void onError(String msg) {
                if (manual) new AlertDialog.Builder(MainActivity.this)
                        .setTitle("检查更新失败")
                        .setMessage("无法连接更新服务器，请检查网络后重试。\n\n" + msg)
                        .setPositiveButton("好的", null).show();
            }
        });
    }
}
