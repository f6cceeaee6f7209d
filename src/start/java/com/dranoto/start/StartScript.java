package com.dranoto.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.billing.playstore.PlayBilling;
import com.dranoto.sdk.fcm.PangSdkMessagingService;
import com.dranoto.stubs.server.SdkServer;
import com.elvavo.mylibrary.Unity2Android;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.nhn.android.naverlogin.OAuthLogin;
import com.onestore.extern.iap.InAppPurchaseService;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

/**
 * The start: runs the game in its host, Robolectric, for one store variant, with the SDK's server
 * stand-in on loopback and the store stand-ins the variant needs, and plays a script of what Unity,
 * the device and the player do (actions: see the README). Robolectric does not run activities that
 * the program starts: this class plays the system there. It launches the app's own activities (and
 * hands their results back), and keeps an outside screen (sign-in, store) open until `answer`.
 * Not a test: run it with the pom's profile "start" (mvn -q -B -Pstart test -Dvariant=google
 * -Dscript=src/start/example.script).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScript {
    private final Application app = RuntimeEnvironment.getApplication();
    /** The activities launched and not yet destroyed, the foreground one last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Activity started for a result -> {caller, intent}. */
    private final Map<Activity, Object[]> resultTo = new IdentityHashMap<>();
    /** Activities that reached onResume, and those of them paused under another one. */
    private final Set<Activity> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Activity> paused = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Object> senderRequestsSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Unity2Android plugin = new Unity2Android();
    /** The outside screen waiting for `answer`: {caller, intent, requestCode, sent by an IntentSender}. */
    private Object[] screen;
    private Notification lastNotification;
    /** The server stand-in's paths (network/Constants.URL) and how many requests each had when last looked at. */
    private final Map<String, Integer> served = new java.util.LinkedHashMap<>();
    private int toasts;

    private static final class Exit extends SecurityException {
        Exit(int status) {
            super("the program exited (System.exit(" + status + "))");
        }
    }

    @Test
    public void play() throws Exception {
        String variant = System.getProperty("start.variant", "google");
        String script = System.getProperty("start.script", "src/start/example.script");
        SdkServer server = SdkServer.shared();
        served.put("", 0);
        for (java.lang.reflect.Field f : Class.forName("com.dranoto.sdk.network.Constants$URL").getDeclaredFields()) {
            f.setAccessible(true);
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class && String.valueOf(f.get(null)).matches("/(?!api/).*")) {
                served.put((String) f.get(null), 0);
            }
        }
        System.out.println("Start: variant " + variant + ", package " + app.getPackageName() + ", server "
                + server.address() + ", script " + script);
        grantNormalPermissions();
        if (variant.equals("google")) {
            PlayBilling.install(app);
        } else {
            installOneStore();
        }
        List<String> lines = Files.readAllLines(Paths.get(script));
        int failed = 0;
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        try {
            launch(null, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class), -1);
            host();
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    run(line);
                    host();
                } catch (Throwable t) {
                    while ((t instanceof InvocationTargetException || t.getClass() == RuntimeException.class) && t.getCause() != null) {
                        t = t.getCause();
                    }
                    if (t instanceof Exit) {
                        System.out.println("  (" + t.getMessage() + "; the script ends here)");
                        break;
                    }
                    System.out.println("! " + t);
                    failed++;
                }
            }
        } finally {
            System.setSecurityManager(null);
        }
        if (failed > 0) throw new AssertionError(failed + " script line(s) failed (marked !)");
    }

    private void run(String line) throws Exception {
        String[] p = line.split("\\s+", 2);
        String rest = p.length > 1 ? p[1].trim() : "";
        String[] a = rest.split("\\s+");
        switch (p[0]) {
            case "call": invoke(UnityPlayer.currentActivity, rest, m -> true); break;
            case "plugin": invoke(plugin, rest, m -> true); break;
            case "tap": tap(rest); break;
            case "back": back(); break;
            case "screen": screen(); break;
            case "account":
                accounts.put(a[0], new String[]{a[1], a[2]});
                // the Naver stand-in's login screen answers at once with the device's account
                if (a[0].equals("naver")) OAuthLogin.deviceAccount = new JSONObject().put("id", a[1]).put("email", a[2]);
                break;
            case "answer": answer(rest.equals("ok")); break;
            case "push": push(new JSONObject(rest)); break;
            case "open-notification":
                if (lastNotification == null) throw new IllegalStateException("no notification was shown");
                launch(top(), shadowOf(lastNotification.contentIntent).getSavedIntent(), -1);
                break;
            case "web": web(a[0], rest.substring(a[0].length()).trim()); break;
            case "wait": await(); break;
            default: throw new IllegalArgumentException("unknown action " + p[0]);
        }
    }

    // ---- Unity and the page call methods by name

    /** Calls the method named first in the line; a single String parameter takes the rest of the line. */
    private void invoke(Object target, String line, Predicate<Method> allowed) throws Exception {
        if (target == null) throw new IllegalStateException("no Unity activity runs");
        String[] p = line.split("\\s+", 2);
        String args = p.length > 1 ? p[1] : "";
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] types = m.getParameterTypes();
                String[] words = types.length == 1 && types[0] == String.class ? new String[]{args}
                        : args.isEmpty() ? new String[0] : args.split("\\s+");
                if (!m.getName().equals(p[0]) || Modifier.isPrivate(m.getModifiers()) || !allowed.test(m)
                        || words.length != types.length) continue;
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) values[i] = convert(words[i], types[i]);
                m.setAccessible(true);
                Object result = m.invoke(target, values);
                if (m.getReturnType() != void.class) System.out.println("  = " + result);
                return;
            }
        }
        throw new NoSuchMethodException(target.getClass().getSimpleName() + "." + p[0] + " taking these arguments");
    }

    private static Object convert(String s, Class<?> type) {
        if (type == String.class) return s;
        if (type == int.class || type == Integer.class) return Integer.parseInt(s);
        if (type == long.class || type == Long.class) return Long.parseLong(s);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(s);
        if (type == float.class || type == Float.class) return Float.parseFloat(s);
        if (type == double.class || type == Double.class) return Double.parseDouble(s);
        throw new IllegalArgumentException("cannot pass \"" + s + "\" as " + type.getSimpleName());
    }

    private void web(String bridge, String call) throws Exception {
        for (View v : shownViews()) {
            Object object = v instanceof WebView ? shadowOf((WebView) v).getJavascriptInterface(bridge) : null;
            if (object != null) {
                invoke(object, call, m -> m.isAnnotationPresent(JavascriptInterface.class));
                return;
            }
        }
        throw new IllegalStateException("no shown WebView has the bridge " + bridge);
    }

    // ---- the player on the screen

    private Activity top() {
        if (stack.isEmpty()) throw new IllegalStateException("no activity runs");
        return stack.get(stack.size() - 1).get();
    }

    /** The shown windows: the foreground activity's, then shown dialogs'. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(top().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        }
        return roots;
    }

    private List<View> shownViews() {
        List<View> views = new ArrayList<>();
        for (View root : roots()) collect(root, views);
        return views;
    }

    private static void collect(View v, List<View> into) {
        if (!v.isShown()) return;
        into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
        }
    }

    private String idName(View v) {
        int id = v.getId();
        return id != View.NO_ID && (id >>> 24) == 0x7f ? app.getResources().getResourceEntryName(id) : null;
    }

    private void tap(String name) throws Exception {
        int id = com.dranoto.sdk.R.id.class.getField(name).getInt(null);
        View target = null;
        for (View v : shownViews()) {
            if (v.getId() == id) target = v; // the last one is the topmost
        }
        if (target == null) throw new IllegalStateException("no shown view with id " + name);
        target.performClick();
    }

    private void back() {
        if (screen != null) {
            answer(false);
            return;
        }
        Activity activity = top();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Prints the foreground activity, its SDK screens, and the shown texts and controls with their id names. */
    private void screen() {
        Activity activity = top();
        StringBuilder head = new StringBuilder("  -- " + activity.getClass().getSimpleName());
        android.app.FragmentManager fm = activity.getFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            android.app.Fragment f = fm.findFragmentByTag(fm.getBackStackEntryAt(i).getName());
            head.append(i == 0 ? ": " : " > ").append(f == null ? "?" : f.getClass().getSimpleName());
        }
        System.out.println(head);
        if (screen != null) System.out.println("  (over it, an outside screen waits for `answer`: " + describe((Intent) screen[1]) + ")");
        List<View> roots = roots();
        roots.set(0, activity.findViewById(android.R.id.content));
        for (View root : roots) print(root);
    }

    private void print(View v) {
        if (!v.isShown()) return;
        String id = idName(v);
        if (id != null && v.isClickable() || v instanceof TextView || v instanceof WebView) {
            List<View> inside = new ArrayList<>();
            collect(v, inside);
            StringBuilder text = new StringBuilder();
            for (View t : inside) {
                if (t instanceof TextView && ((TextView) t).getText().length() > 0) text.append(' ').append(((TextView) t).getText());
            }
            if (v instanceof WebView) text.append(" web page ").append(shadowOf((WebView) v).getLastLoadedUrl());
            String state = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [x]" : " [ ]") : "";
            String line = (v.isClickable() ? "[" + (id == null ? "-" : id) + "]" : (id == null ? "-" : id) + ":") + state + text;
            if (text.length() > 0 || v.isClickable()) System.out.println("    " + line.replace('\n', ' '));
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    // ---- the device

    /** Answers the open outside screen: ok runs a store stand-in's screen, or hands back the set sign-in account. */
    private void answer(boolean ok) {
        if (screen == null) throw new IllegalStateException("no sign-in or store screen is open");
        Activity caller = (Activity) screen[0];
        Intent intent = (Intent) screen[1];
        int requestCode = (Integer) screen[2];
        boolean sent = (Boolean) screen[3];
        screen = null;
        int code = Activity.RESULT_CANCELED;
        Intent data = null;
        if (ok) {
            ComponentName cn = intent.getComponent();
            Class<? extends Activity> screenClass = cn == null ? null : activityClass(cn.getClassName());
            if (screenClass != null) {
                // a store stand-in's screen decides the answer itself (unpaid)
                ActivityController<? extends Activity> c = Robolectric.buildActivity(screenClass, intent).setup();
                code = shadowOf(c.get()).getResultCode();
                data = shadowOf(c.get()).getResultIntent();
                c.pause().stop().destroy();
            } else if (GOOGLE_SIGN_IN.equals(intent.getAction())) {
                String[] account = account("google");
                data = GoogleSignIn.signInResult(new GoogleSignInAccount(account[0], account[1], account[0]));
                code = Activity.RESULT_OK;
            } else if (cn != null && cn.getClassName().equals("com.facebook.FacebookActivity")) {
                String[] account = account("facebook");
                data = com.facebook.login.LoginManager.loginResult(account[0], account[1]);
                code = Activity.RESULT_OK;
            } else {
                throw new IllegalStateException("no stand-in answers " + describe(intent));
            }
        }
        System.out.println("  (" + describe(intent) + " returns " + (code == Activity.RESULT_OK ? "OK" : code == Activity.RESULT_CANCELED ? "CANCELED" : code)
                + (data != null && data.getExtras() != null ? " " + data.getExtras() : "") + ")");
        if (sent) {
            try {
                Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                m.setAccessible(true);
                m.invoke(caller, requestCode, code, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
        } else {
            shadowOf(caller).receiveResult(intent, code, data);
        }
    }

    private static final String GOOGLE_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private String[] account(String platform) {
        String[] account = accounts.get(platform);
        if (account == null) throw new IllegalStateException("no " + platform + " account: add `account " + platform + " <id> <email>`");
        return account;
    }

    /** FCM delivers a data message: each pair becomes a string extra of the messaging event. */
    private void push(JSONObject message) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, String.valueOf(message.opt(key)));
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Set<Notification> before = Collections.newSetFromMap(new IdentityHashMap<>());
        before.addAll(shadowOf(manager).getAllNotifications());
        Robolectric.buildService(PangSdkMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        boolean shown = false;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (before.contains(n)) continue;
            lastNotification = n;
            shown = true;
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            System.out.println("  Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + (text != null ? text : n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        if (!shown) System.out.println("  (no notification shown)");
    }

    /** Lets pending requests and handlers finish: until the main looper, the request threads and Unity are quiet for a while. */
    private void await() {
        long end = System.currentTimeMillis() + 20_000;
        long quiet = System.currentTimeMillis();
        int heard = -1;
        ThreadPoolExecutor pool = AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor
                ? (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR : null;
        while (System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                    || pool != null && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
            host();
            int messages;
            synchronized (UnityPlayer.messages) {
                messages = UnityPlayer.messages.size();
            }
            if (busy || messages != heard) {
                quiet = System.currentTimeMillis();
                heard = messages;
            } else if (System.currentTimeMillis() - quiet > 500) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        System.out.println("  (still busy after 20 s)");
    }

    // ---- the system: what Robolectric does not do

    /** Runs the main looper, starts what the program started, ends finished activities, shows toasts. */
    private void host() {
        shadowOf(Looper.getMainLooper()).idle();
        if (stack.isEmpty()) return;
        ShadowActivity shadow = shadowOf(top());
        Object[] sender = null;
        for (ActivityController<? extends Activity> c : stack) {
            ShadowActivity.IntentSenderRequest request = shadowOf(c.get()).getLastIntentSenderRequest();
            if (request != null && senderRequestsSeen.add(request)) sender = new Object[]{c.get(), request.requestCode};
        }
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult s; (s = shadow.getNextStartedActivityForResult()) != null; ) started.add(0, s);
        while (shadow.getNextStartedActivity() != null) {
            // the same starts, listed twice by Robolectric
        }
        for (ShadowActivity.IntentForResult s : started) {
            ActivityInfo info = s.intent.resolveActivityInfo(app.getPackageManager(), 0);
            boolean own = info != null && info.packageName.equals(app.getPackageName()) && activityClass(info.name) != null;
            if (own) {
                launch(top(), s.intent, s.requestCode);
            } else if (s.requestCode >= 0 || sender != null) {
                if (screen != null) System.out.println("  (the open screen " + describe((Intent) screen[1]) + " is left unanswered)");
                screen = sender != null ? new Object[]{sender[0], s.intent, sender[1], true} : new Object[]{top(), s.intent, s.requestCode, false};
                sender = null;
                System.out.println("  (screen opened: " + describe(s.intent) + "; waits for `answer ok|cancel`)");
            } else {
                System.out.println("  (started outside the app: " + describe(s.intent) + ")");
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            stack.remove(i);
            Object[] to = resultTo.remove(c.get());
            if (to != null) shadowOf((Activity) to[0]).receiveResult((Intent) to[1], shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            if (shown.remove(c.get())) {
                if (!paused.remove(c.get())) c.pause();
                c.stop();
            }
            c.destroy();
            System.out.println("  (" + c.get().getClass().getSimpleName() + " finished)");
            if (i == stack.size() && !stack.isEmpty() && paused.remove(top())) stack.get(i - 1).resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (Map.Entry<String, Integer> path : served.entrySet()) {
            int n = SdkServer.shared().requests(path.getKey()).size();
            if (n > path.getValue()) System.out.println("  (server got " + (path.getKey().isEmpty() ? "the game information request" : path.getKey()) + (n - path.getValue() > 1 ? " x" + (n - path.getValue()) : "") + ")");
            path.setValue(n);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Starts an activity of the app as the system does: the caller pauses; a new intent for a running single task. */
    private void launch(Activity caller, Intent intent, int requestCode) {
        ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
        if (info == null) throw new IllegalStateException("no activity of the app for " + intent);
        for (ActivityController<? extends Activity> c : stack) {
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && c.get().getClass().getName().equals(info.name)) {
                c.newIntent(intent);
                return;
            }
        }
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() == caller && shown.contains(caller) && paused.add(caller)) c.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(info.name), intent).create();
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
            shown.add(c.get());
        }
        stack.add(c);
        if (caller != null && requestCode >= 0) resultTo.put(c.get(), new Object[]{caller, intent});
        System.out.println("  (" + c.get().getClass().getSimpleName() + " started)");
    }

    private static Class<? extends Activity> activityClass(String name) {
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    private static String describe(Intent intent) {
        ComponentName cn = intent.getComponent();
        String what = cn != null ? cn.getClassName().substring(cn.getClassName().lastIndexOf('.') + 1)
                : intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "");
        return what + (intent.getPackage() != null ? " (" + intent.getPackage() + ")" : "");
    }

    // ---- the device's set-up

    /** Platform permissions of protection level normal, for when Robolectric holds no PermissionInfo for them. */
    private static final List<String> NORMAL = java.util.Arrays.asList("android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE", "android.permission.WAKE_LOCK",
            "android.permission.VIBRATE", "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.FOREGROUND_SERVICE");

    /** Android grants the manifest's normal permissions at install; Robolectric does not. */
    private void grantNormalPermissions() throws Exception {
        PackageManager pm = app.getPackageManager();
        String[] requested = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        for (String name : requested == null ? new String[0] : requested) {
            boolean normal;
            try {
                normal = pm.getPermissionInfo(name, 0).getProtection() == PermissionInfo.PROTECTION_NORMAL;
            } catch (PackageManager.NameNotFoundException e) {
                normal = NORMAL.contains(name);
            }
            if (normal) shadowOf(app).grantPermissions(name);
        }
    }

    /** The ONE store app with its billing service, as the ONE store variants find it on the device. */
    private void installOneStore() {
        ComponentName cn = new ComponentName("com.skt.skaf.OA00018282", "com.onestore.extern.iap.InAppPurchaseService");
        PackageInfo pi = new PackageInfo();
        pi.packageName = cn.getPackageName();
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter("com.onestore.extern.iap.InAppBillingService.ACTION"));
        InAppPurchaseService store = Robolectric.setupService(InAppPurchaseService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(cn, store.onBind(null));
    }
}
