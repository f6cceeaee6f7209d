/*
 * Reads the script file one action per line and dispatches each to run, then calls host after
 * every action. host drains the main looper, launches or finishes the app's activities and routes
 * their results. It turns starts outside the app into a pending screen that answer later settles.
 * It also prints what changed: server requests, analytics events, clipboard and toasts. The fields
 * stack, resultTo, shown, paused and screen are shared by launch, host and answer and must be
 * updated together. A failing line is printed and counted without ending the script. System.exit
 * is caught through a security manager and ends the script early.
 */
package com.dranoto.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belvavik.forceage.xrhy.MainActivity;
import com.dranoto.sdk.billing.playstore.PlayBilling;
import com.dranoto.sdk.fcm.PangSdkMessagingService;
import com.dranoto.stubs.server.SdkServer;
import com.elvavo.mylibrary.Unity2Android;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.analytics.FirebaseAnalytics;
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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start (not a test; the pom's profile "start" runs it): the game in its host, Robolectric, for one
 * store variant, with the server stand-in on loopback and the variant's store stand-ins, playing a script
 * of what Unity, the device and the player do (actions: README). Robolectric runs no activity the program
 * starts, so this class plays the system there: it launches the app's own activities and hands back their
 * results, and keeps an outside screen (sign-in, store) open until `answer`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScript {
    /**
     * The Robolectric application: the source of the package manager, the system services and the
     * shadow that records activity starts and permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** Launched activities not yet destroyed, the foreground one last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Maps each activity launched for a result to its caller, intent and request code. host
     * removes the entry when that activity finishes and hands its result code and data to the
     * caller. The map is keyed by instance identity.
     */
    private final Map<Activity, Screen> resultTo = new IdentityHashMap<>();
    /**
     * Activities that went through start, resume and visible. One that finishes inside onCreate
     * never gets here, so host never pauses or stops it.
     */
    private final Set<Activity> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Activities paused because launch put another activity over them. host resumes one only if it
     * is in this set, and never pauses it a second time.
     */
    private final Set<Activity> paused = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * IntentSenderRequest objects already turned into screens. getLastIntentSenderRequest keeps
     * returning the latest request, and this identity set keeps host from opening that screen
     * again on every pass.
     */
    private final Set<Object> sendersSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Platform key to id and email, filled by account lines. answer reads the google and facebook
     * entries when it answers a sign-in with ok.
     */
    private final Map<String, String[]> accounts = new HashMap<>();
    /** The server stand-in's paths (network/Constants.URL; "" is the game information) -> requests seen. */
    private final Map<String, Integer> served = new LinkedHashMap<>();
    /**
     * The target of plugin lines; call lines instead go to UnityPlayer.currentActivity.
     */
    private final Unity2Android plugin = new Unity2Android();
    /** The outside screen waiting for `answer`. */
    private Screen screen;
    /**
     * The newest notification that push saw appear. It is what open-notification launches.
     */
    private Notification lastNotification;
    /**
     * How many toasts and events host has already printed, so that each pass prints only the new
     * ones.
     */
    private int toasts, facebookEvents, firebaseEvents;
    /**
     * The clipboard text last printed. host prints the clipboard only when its text differs from
     * this.
     */
    private CharSequence clipboardText;
    /**
     * Set by the security manager's checkExit. Once it is non-null, the script loop reports the
     * exit and stops reading lines.
     */
    private Integer exitStatus;

    /** A started activity: who started it with which request code (sent: through an IntentSender). */
    private record Screen(Activity caller, Intent intent, int requestCode, boolean sent) {}

    /** The bytes of the app's signing certificate (a fixed value: nothing checks it, the SDK sends its hash). */
    private static final byte[] DEVICE_CERTIFICATE = "start: the app's signing certificate".getBytes(StandardCharsets.US_ASCII);

    /** Platform permissions of protection level normal (Robolectric holds no PermissionInfo for them). */
    private static final List<String> NORMAL_PERMISSIONS = Arrays.asList("android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE",
            "android.permission.WAKE_LOCK", "android.permission.VIBRATE", "android.permission.FOREGROUND_SERVICE");

    /**
     * Runs the whole script and fails at the end with an AssertionError when any line failed.
     * Nothing after an exit runs.
     */
    @Test
    public void play() throws Exception {
        // A start.variant property overrides the default. Otherwise a package name ending in
        // "google" picks the google variant and any other name picks the other store.
        String variant = System.getProperty("start.variant", app.getPackageName().endsWith("google") ? "google" : "onestore");
        String script = System.getProperty("start.script", "src/start/example.script");
        System.out.println("Start: variant " + variant + ", package " + app.getPackageName() + ", server "
                + SdkServer.shared().address() + ", script " + script);
        // The empty path stands for the root request and is reported as game information.
        served.put("", 0);
        // Every static String constant of the URL class that starts with "/" but not "/api/"
        // becomes a tracked path with a count of 0. A value of "/api/login" or a full URL is
        // skipped. setAccessible also reaches private constants.
        for (Field f : Class.forName("com.dranoto.sdk.network.Constants$URL").getDeclaredFields()) {
            f.setAccessible(true);
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class && String.valueOf(f.get(null)).matches("/(?!api/).*")) {
                served.put((String) f.get(null), 0);
            }
        }
        // Runs before the first launch, so the signature, storage, permissions and store service
        // already exist when MainActivity's onCreate runs.
        installDevice(variant);
        int failed = 0;
        // Allows every permission check, but turns System.exit into a recorded status plus a
        // thrown SecurityException. The exit then unwinds into the catch below instead of ending
        // the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            // No caller and request code -1, so no result is routed back from the launcher
            // activity.
            launch(null, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class), -1);
            // Runs what onCreate posted and launches whatever it started before the first script
            // line.
            host();
            // Lines are trimmed; blank lines and lines starting with # are skipped, and every
            // other line is echoed after "> ".
            for (String line : Files.readAllLines(Paths.get(script))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    run(line);
                    host();
                } catch (Throwable t) {
                    // An exit is not counted as a failure. The loop prints any activities started
                    // just before the exit, then stops reading the script.
                    if (exitStatus != null) {
                        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                            System.out.println("  (the app started " + describe(i) + " just before it exited)");
                        }
                        System.out.println("  (the program exited with status " + exitStatus + "; the script ends here)");
                        break;
                    }
                    // Unwraps reflection wrappers and plain RuntimeException wrappers, but not
                    // their subclasses, down to the cause. For example, an
                    // InvocationTargetException around an IllegalStateException prints the
                    // IllegalStateException.
                    while ((t instanceof InvocationTargetException || t.getClass() == RuntimeException.class) && t.getCause() != null) {
                        t = t.getCause();
                    }
                    System.out.println("! " + t);
                    // The failure is only counted, and the next line still runs.
                    failed++;
                }
            }
        } finally {
            // Restores the default in finally, so a later exit behaves normally even when reading
            // the script throws.
            System.setSecurityManager(null);
        }
        if (failed > 0) throw new AssertionError(failed + " script line(s) failed (marked !)");
    }

    /**
     * The first word picks the action and rest holds everything after it. a splits rest on
     * whitespace for actions that take fixed words. "type search hello world" finds the field
     * named search and types "hello world". An account line with fewer than three words throws and
     * counts as a failed line.
     */
    private void run(String line) throws Exception {
        String[] p = line.split("\\s+", 2);
        String rest = p.length > 1 ? p[1].trim() : "";
        String[] a = rest.split("\\s+");
        switch (p[0]) {
            case "call" -> invoke(UnityPlayer.currentActivity, rest, false);
            case "plugin" -> invoke(plugin, rest, false);
            case "tap" -> tap(rest);
            case "type" -> type(a[0], rest.substring(a[0].length()).trim());
            case "choose" -> choose(rest);
            case "back" -> back();
            case "screen" -> screen();
            case "account" -> {
                accounts.put(a[0], new String[]{a[1], a[2]});
                // the Naver stand-in's login screen answers at once with the device's account
                if (a[0].equals("naver")) OAuthLogin.deviceAccount = new JSONObject().put("id", a[1]).put("email", a[2]);
            }
            // Only the exact word ok answers positively; any other word cancels.
            case "answer" -> answer(rest.equals("ok"));
            case "push" -> push(new JSONObject(rest));
            case "open-notification" -> {
                if (lastNotification == null) throw new IllegalStateException("no notification was shown");
                // Acts as the user tapping the notification: it launches the saved content intent
                // over the top activity, with no result routed back.
                launch(top(), shadowOf(lastNotification.contentIntent).getSavedIntent(), -1);
            }
            case "web" -> web(a[0], rest.substring(a[0].length()).trim());
            case "wait" -> await();
            case "advance" -> {
                // Moves the main looper's clock forward by that many seconds and runs every task
                // that comes due, then waits until things are quiet.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(rest)));
                await();
            }
            default -> throw new IllegalArgumentException("unknown action " + p[0]);
        }
    }

    /** Calls the method named first in the line (as Unity or a page calls it); arguments split on spaces, the last takes the rest. */
    private void invoke(Object target, String line, boolean javascript) throws Exception {
        // The method name is the first word and the arguments are the remainder.
        String[] p = line.split("\\s+", 2);
        String args = p.length > 1 ? p[1] : "";
        // Walks up the class chain, so inherited methods are found as well. The first method
        // matching name, argument count and, for pages, the annotation is called.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] types = m.getParameterTypes();
                // The split limit equals the parameter count, so the last parameter takes the rest
                // of the text. With two parameters, "a b c" becomes "a" and "b c". Empty arguments
                // give no words unless there is exactly one parameter, which then receives "".
                String[] words = args.isEmpty() && types.length != 1 ? new String[0] : args.split("\\s+", Math.max(types.length, 1));
                if (!m.getName().equals(p[0]) || Modifier.isPrivate(m.getModifiers()) || words.length != types.length
                        || javascript && !m.isAnnotationPresent(JavascriptInterface.class)) continue;
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) values[i] = convert(words[i], types[i]);
                // Lets protected and package-private methods be called; private ones were already
                // skipped.
                m.setAccessible(true);
                Object result = m.invoke(target, values);
                // Echoes results of non-void methods after "  = ".
                if (m.getReturnType() != void.class) System.out.println("  = " + result);
                return;
            }
        }
        throw new NoSuchMethodException(target.getClass().getSimpleName() + "." + p[0] + " taking these arguments");
    }

    /**
     * Matches on the simple type name, so primitives and their wrappers convert the same way. A
     * bad number throws NumberFormatException. parseBoolean turns anything but "true", in any
     * case, into false. Other parameter types cannot be called from a script.
     */
    private static Object convert(String s, Class<?> type) {
        return switch (type.getSimpleName()) {
            case "String" -> s;
            case "int", "Integer" -> Integer.parseInt(s);
            case "long", "Long" -> Long.parseLong(s);
            case "boolean", "Boolean" -> Boolean.parseBoolean(s);
            case "float", "Float" -> Float.parseFloat(s);
            case "double", "Double" -> Double.parseDouble(s);
            default -> throw new IllegalArgumentException("cannot pass " + s + " as " + type.getSimpleName());
        };
    }

    /**
     * bridge is the name the page's interface was added under. The first shown WebView that has
     * that name receives the call, and only its JavascriptInterface methods are eligible.
     */
    private void web(String bridge, String call) throws Exception {
        for (View v : shownViews()) {
            Object object = v instanceof WebView ? shadowOf((WebView) v).getJavascriptInterface(bridge) : null;
            if (object != null) {
                invoke(object, call, true);
                return;
            }
        }
        throw new IllegalStateException("no shown WebView has the bridge " + bridge);
    }

    // ---- the player

    private Activity top() {
        // The last element of the stack is the foreground activity.
        if (stack.isEmpty()) throw new IllegalStateException("no activity runs");
        return stack.get(stack.size() - 1).get();
    }

    /** The shown views of the foreground activity's window, then of shown dialogs' windows, in drawing order. */
    private List<View> shownViews() {
        List<View> views = new ArrayList<>();
        // The activity's views come first and dialog views after them. find relies on this order,
        // taking the last match as the topmost view.
        collect(top().getWindow().getDecorView(), views);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing contribute views.
            if (d.isShowing()) collect(d.getWindow().getDecorView(), views);
        }
        return views;
    }

    private static void collect(View v, List<View> into) {
        // A view that is not shown is skipped along with its whole subtree. Otherwise the order is
        // depth-first: parent first, then children left to right.
        if (!v.isShown()) return;
        into.add(v);
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) collect(g.getChildAt(i), into);
    }

    /** The topmost shown view with that R id name, or with that tag (the cafe stand-in names its views by tag). */
    private View find(String name) {
        // Keeps overwriting target, so the last match in drawing order wins.
        View target = null;
        for (View v : shownViews()) {
            if (name.equals(name(v))) target = v; // the last one is the topmost
        }
        if (target == null) throw new IllegalStateException("no shown view named " + name);
        return target;
    }

    private String name(View v) {
        int id = v.getId();
        // Resource ids whose top byte is 0x7f belong to the app's own package, so their entry name
        // is looked up. Other ids, and views with no id, fall back to a String tag or to "-".
        return id != View.NO_ID && (id >>> 24) == 0x7f ? app.getResources().getResourceEntryName(id)
                : v.getTag() instanceof String tag ? tag : "-";
    }

    /** Types into the field, then presses the keyboard's action key where the field has one. */
    private void type(String name, String text) {
        // Throws ClassCastException when the named view is not a TextView.
        TextView field = (TextView) find(name);
        field.requestFocus();
        field.setText(text);
        // Masks the action bits of the IME options. Only an explicit action such as search or done
        // is fired, as the keyboard key would fire it.
        int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
        if (action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED) field.onEditorAction(action);
    }

    /** Chooses the item with that text in the topmost shown list (a dialog's options, a result list). */
    private void choose(String label) {
        // Scans from the topmost view down. The first list that has an adapter decides the
        // outcome: a missing label throws there rather than moving on to lists underneath.
        List<View> views = shownViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (!(views.get(i) instanceof AdapterView<?> list) || list.getAdapter() == null) continue;
            for (int p = 0; p < list.getAdapter().getCount(); p++) {
                // Items are matched by String.valueOf of the adapter item, the same text that
                // screen prints.
                if (String.valueOf(list.getAdapter().getItem(p)).equals(label)) {
                    // The child index is the position minus the first visible position, which
                    // turns an adapter position into the matching laid-out child.
                    list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, list.getAdapter().getItemId(p));
                    return;
                }
            }
            throw new IllegalStateException("the shown list has no item " + label);
        }
        throw new IllegalStateException("no list is shown");
    }

    private void tap(String name) {
        View target = find(name);
        // A disabled view is reported but not clicked, as a real tap on it would do nothing.
        if (target.isEnabled()) {
            target.performClick();
        } else {
            System.out.println("  (" + name + " is disabled: nothing happens)");
        }
    }

    private void back() {
        // While an outside screen waits, back cancels that screen instead of reaching the app's
        // activity.
        if (screen != null) {
            answer(false);
            return;
        }
        // Sends a down event and then an up event, because back handling reacts to the key pair.
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Prints the foreground activity with its SDK screens, then the shown texts and controls ([id] is tappable). */
    private void screen() {
        Activity activity = top();
        StringBuilder head = new StringBuilder("  -- " + activity.getClass().getSimpleName());
        FragmentManager fm = activity.getFragmentManager();
        // Names every back-stack entry's fragment, joined by " > ". "?" marks an entry whose name
        // matches no fragment tag.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            Fragment f = fm.findFragmentByTag(fm.getBackStackEntryAt(i).getName());
            head.append(i == 0 ? ": " : " > ").append(f == null ? "?" : f.getClass().getSimpleName());
        }
        System.out.println(head);
        if (screen != null) System.out.println("  (over it, waiting for `answer`: " + describe(screen.intent) + ")");
        // Starts from the content view rather than the decor view, so window chrome is not
        // printed.
        print(activity.findViewById(android.R.id.content));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) print(d.getWindow().getDecorView());
        }
    }

    /**
     * Prints a view as one line, or descends into it. Lists, named leaf controls, text views and
     * web views each get one line; any other group prints its children.
     */
    private void print(View v) {
        if (!v.isShown()) return;
        String name = name(v);
        List<View> inside = new ArrayList<>();
        collect(v, inside);
        // a named control that holds other named controls (a screen that takes taps) prints its parts
        boolean control = v.isClickable() && !name.equals("-") && inside.stream().noneMatch(t -> t != v && t.isClickable() && !name(t).equals("-"));
        if (v instanceof AdapterView<?> list) {
            // its items, as `choose` finds them
            StringBuilder items = new StringBuilder();
            // Joins the items with " | " on one line; newlines are replaced so each view stays on
            // one line.
            for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getCount(); p++) items.append(p == 0 ? " " : " | ").append(list.getAdapter().getItem(p));
            System.out.println("    " + (name.equals("-") ? "list" : name) + " (choose):" + items.toString().replace('\n', ' '));
            return;
        }
        if (control || v instanceof TextView || v instanceof WebView) {
            // A check box or switch starts its line with [x] or [ ] for its checked state.
            StringBuilder text = new StringBuilder(v instanceof CompoundButton b ? (b.isChecked() ? " [x]" : " [ ]") : "");
            for (View t : inside) {
                if (t instanceof TextView tv && tv.getText().length() > 0) text.append(' ').append(tv.getText());
            }
            if (v instanceof WebView w) text.append(" web page ").append(shadowOf(w).getLastLoadedUrl());
            // A view with no text is printed only if it is clickable, since a tap on it is still
            // possible.
            if (text.length() > 0 || v.isClickable()) {
                // Brackets mark a view that tap can reach; "name:" marks text that is only read.
                System.out.println("    " + (v.isClickable() ? "[" + name + "]" : name + ":") + text.toString().replace('\n', ' '));
            }
            return;
        }
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) print(g.getChildAt(i));
    }

    // ---- the device

    /** Answers the open outside screen: ok runs a store stand-in's screen, or hands back the account set for the sign-in. */
    private void answer(boolean ok) {
        // ok has three ways to answer. Any other ok throws and leaves the screen open for another
        // attempt. A cancel gives RESULT_CANCELED with no data.
        if (screen == null) throw new IllegalStateException("no sign-in or store screen is open");
        Screen s = screen;
        int code = Activity.RESULT_CANCELED;
        Intent data = null;
        ComponentName cn = s.intent.getComponent();
        // When the intent names a loadable activity class, that activity is built and set up with
        // the intent. The result it set during setup becomes the answer, and the activity is then
        // torn down.
        if (ok && cn != null && activityClass(cn.getClassName()) != null) {
            // a store stand-in's screen: it answers itself (unpaid)
            ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(cn.getClassName()), s.intent).setup();
            code = shadowOf(c.get()).getResultCode();
            data = shadowOf(c.get()).getResultIntent();
            c.pause().stop().destroy();
        } else if (ok && "com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(s.intent.getAction())) {
            // A sign-in result built from the google account line: its id, its email, and the id
            // again.
            String[] account = account("google");
            data = GoogleSignIn.signInResult(new GoogleSignInAccount(account[0], account[1], account[0]));
            code = Activity.RESULT_OK;
        } else if (ok && cn != null && cn.getClassName().equals("com.facebook.FacebookActivity")) {
            String[] account = account("facebook");
            data = com.facebook.login.LoginManager.loginResult(account[0], account[1]);
            code = Activity.RESULT_OK;
        } else if (ok) {
            throw new IllegalStateException("no stand-in answers " + describe(s.intent));
        }
        // Cleared before the result is delivered, so the caller's handling can open a new screen.
        screen = null;
        // Prints OK for RESULT_OK and CANCELED for 0; any other code is printed as a number.
        System.out.println("  (" + describe(s.intent) + " returns " + (code == Activity.RESULT_OK ? "OK" : code == 0 ? "CANCELED" : code)
                + (data != null && data.getExtras() != null ? " " + data.getExtras() : "") + ")");
        // An ordinary start for a result goes back through receiveResult, which matches the
        // recorded intent. A start through an IntentSender has no such record, so onActivityResult
        // is invoked reflectively with the sender's request code.
        if (!s.sent) {
            shadowOf(s.caller).receiveResult(s.intent, code, data);
            return;
        }
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(s.caller, s.requestCode, code, data);
        } catch (ReflectiveOperationException e) {
            // Rethrows the cause of a failing reflective call, so the script reports the caller's
            // own exception.
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private String[] account(String platform) {
        String[] account = accounts.get(platform);
        // The message tells the script author which account line is missing.
        if (account == null) throw new IllegalStateException("no " + platform + " account: add `account " + platform + " <id> <email>`");
        return account;
    }

    /** FCM delivers a data message: each pair becomes a string extra of the messaging event. */
    private void push(JSONObject message) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Every key becomes a String extra via String.valueOf. A number becomes its decimal text
        // and a nested object its JSON text.
        for (String key : (Iterable<String>) message::keys) intent.putExtra(key, String.valueOf(message.opt(key)));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // An identity snapshot of the current notifications, so that only notifications posted by
        // this push are printed afterwards.
        Set<Notification> before = Collections.newSetFromMap(new IdentityHashMap<>());
        before.addAll(shadowOf(manager).getAllNotifications());
        // Creates the messaging service and delivers the intent through startCommand with flags 0
        // and start id 1.
        Robolectric.buildService(PangSdkMessagingService.class, intent).create().startCommand(0, 1);
        // Runs the main-looper work the service posted, which may include posting the
        // notification.
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (before.contains(n)) continue;
            // When several notifications appear, the last one wins for open-notification.
            lastNotification = n;
            System.out.println("  Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** Until the main looper, the request threads and Unity have been quiet for half a second (20 s at most). */
    private void await() throws InterruptedException {
        // end is the 20 s cap. quiet holds the last time anything moved, and heard starts at -1 so
        // the first count always counts as a change.
        long end = System.currentTimeMillis() + 20_000, quiet = System.currentTimeMillis();
        int heard = -1;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (System.currentTimeMillis() < end) {
            // Busy means the main looper has due work, or the shared AsyncTask pool is running or
            // queuing tasks.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            // host runs on every poll, so activities started or finished by finishing requests are
            // handled while waiting.
            host();
            int messages;
            // Locks the message list because other threads append to it.
            synchronized (UnityPlayer.messages) {
                messages = UnityPlayer.messages.size();
            }
            if (busy || messages != heard) {
                quiet = System.currentTimeMillis();
                heard = messages;
            } else if (System.currentTimeMillis() - quiet > 500) {
                return;
            }
            Thread.sleep(10);
        }
        // Running out of time is only reported; the script continues.
        System.out.println("  (still busy after 20 s)");
    }

    // ---- the system: what Robolectric does not do

    /** Runs the main looper, starts what the program started, ends finished activities, shows toasts and requests. */
    private void host() {
        // Runs pending main-looper work first, so starts and finishes it causes are seen in this
        // same pass.
        shadowOf(Looper.getMainLooper()).idle();
        if (stack.isEmpty()) return;
        Screen sender = null;
        // Checks every stacked activity for an IntentSender request not seen before. If several
        // are new, the last one found is kept.
        for (ActivityController<? extends Activity> c : stack) {
            ShadowActivity.IntentSenderRequest r = shadowOf(c.get()).getLastIntentSenderRequest();
            if (r != null && sendersSeen.add(r)) sender = new Screen(c.get(), null, r.requestCode, true);
        }
        // Starts are read from the foreground activity's shadow only.
        ShadowActivity system = shadowOf(top());
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // Inserting each start at the front reverses the order in which they are taken out.
        for (ShadowActivity.IntentForResult s; (s = system.getNextStartedActivityForResult()) != null; ) started.add(0, s);
        // Empties the plain start list too, so these starts are not found again later.
        while (system.getNextStartedActivity() != null) {
            // Robolectric lists each start twice
        }
        for (ShadowActivity.IntentForResult s : started) {
            ActivityInfo info = s.intent.resolveActivityInfo(app.getPackageManager(), 0);
            // a start through an IntentSender opens an outside screen, even one Robolectric lists as the app's
            if (sender == null && info != null && info.packageName.equals(app.getPackageName()) && activityClass(info.name) != null) {
                // An activity of this app goes on the stack, with the request code kept so its
                // result can be routed back.
                launch(top(), s.intent, s.requestCode);
            } else if (s.requestCode >= 0 || sender != null) {
                screen = sender != null ? new Screen(sender.caller, s.intent, sender.requestCode, true) : new Screen(top(), s.intent, s.requestCode, false);
                sender = null;
                System.out.println("  (" + describe(s.intent) + " opened; it waits for `answer ok|cancel`)");
            } else {
                // A start outside the app that wants no result is only printed.
                System.out.println("  (started outside the app: " + describe(s.intent) + ")");
            }
        }
        // Walks from the top down, so removing index i never shifts an element not yet visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            stack.remove(i);
            Screen to = resultTo.remove(c.get());
            // The caller receives the result before the finished activity is torn down.
            if (to != null) shadowOf(to.caller).receiveResult(to.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            if (shown.remove(c.get())) {
                // Only shown activities were started and resumed, so only they are paused and
                // stopped. The pause is skipped when launch already paused the activity.
                if (!paused.remove(c.get())) c.pause();
                c.stop();
            }
            c.destroy();
            System.out.println("  (" + c.get().getClass().getSimpleName() + " finished)");
            // Resumes the new top only when the removed activity was the top. With a stack of Main
            // and Login, Login finishing at index 1 leaves size 1, so Main is resumed if launch
            // had paused it.
            if (i == stack.size() && !stack.isEmpty() && paused.remove(top())) stack.get(i - 1).resume();
            // Runs what the teardown or resume posted before the next activity is checked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder got = new StringBuilder();
        for (Map.Entry<String, Integer> path : served.entrySet()) {
            int n = SdkServer.shared().requests(path.getKey()).size();
            // A path is printed when its request count grew since the last pass; the stored count
            // is then brought up to date.
            if (n > path.getValue()) got.append(", ").append(path.getKey().isEmpty() ? "game information" : path.getKey());
            path.setValue(n);
        }
        if (got.length() > 0) System.out.println("  (server got " + got.substring(2) + ")");
        // Prints only events added to the Facebook and Firebase event lists since the last pass.
        for (; facebookEvents < AppEventsLogger.events.size(); facebookEvents++) {
            System.out.println("  Facebook event: " + event(AppEventsLogger.events.get(facebookEvents)));
        }
        for (; firebaseEvents < FirebaseAnalytics.events.size(); firebaseEvents++) {
            System.out.println("  Firebase event: " + event(FirebaseAnalytics.events.get(firebaseEvents)));
        }
        ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip();
        // Reads the text of the first clip item; no clip counts as null.
        CharSequence clipText = clip == null ? null : clip.getItemAt(0).getText();
        if (!Objects.equals(clipText, clipboardText)) {
            clipboardText = clipText;
            System.out.println("  Clipboard: " + clipText);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            // Prints only the latest text, even when several toasts appeared since the last pass.
            System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Starts an activity of the app as the system does: the caller pauses; a running single task gets a new intent. */
    private void launch(Activity caller, Intent intent, int requestCode) {
        // Resolves the intent against the package manager and throws when no activity matches it.
        ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
        if (info == null) throw new IllegalStateException("no activity of the app for " + intent);
        for (ActivityController<? extends Activity> c : stack) {
            // A singleTask activity already on the stack gets the intent through onNewIntent. No
            // new instance is created, the caller is not paused and no result is routed.
            if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK && c.get().getClass().getName().equals(info.name)) {
                c.newIntent(intent);
                return;
            }
        }
        for (ActivityController<? extends Activity> c : stack) {
            // paused.add returns false when the caller is already paused, so it is never paused
            // twice. A caller that was never shown is not paused at all.
            if (c.get() == caller && shown.contains(caller) && paused.add(caller)) c.pause();
        }
        // Only onCreate runs first, so an activity that finishes during creation is never started
        // or shown. host still destroys it and routes its result.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(info.name), intent).create();
        if (!c.get().isFinishing()) {
            // visible attaches the window, so the activity's views report isShown and find, type
            // and screen can see them.
            c.start().postCreate(null).resume().visible();
            shown.add(c.get());
        }
        stack.add(c);
        // As with Activity's own convention, a negative request code means no result goes back.
        if (caller != null && requestCode >= 0) resultTo.put(c.get(), new Screen(caller, intent, requestCode, false));
        System.out.println("  (" + c.get().getClass().getSimpleName() + " started)");
    }

    /**
     * Returns null when the class cannot be loaded or is not an Activity. Callers use this to ask
     * whether a start can run here.
     */
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    private static String event(Pair<String, Bundle> event) {
        // Formats the event name followed by one key=value pair per parameter; a null bundle
        // prints the name alone.
        StringBuilder text = new StringBuilder(event.first);
        Bundle params = event.second;
        for (String key : params == null ? Collections.<String>emptySet() : params.keySet()) text.append(' ').append(key).append('=').append(params.get(key));
        return text.toString();
    }

    private static String describe(Intent intent) {
        ComponentName cn = intent.getComponent();
        // Prints the component's simple class name, or the action plus any data uri when there is
        // no component.
        return cn != null ? cn.getClassName().substring(cn.getClassName().lastIndexOf('.') + 1)
                : intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "");
    }

    /**
     * The device: the app signed (fixed certificate bytes), a data partition with free space, the
     * manifest's normal permissions granted as at install, and the variant's store app.
     */
    private void installDevice(String variant) throws Exception {
        PackageManager pm = app.getPackageManager();
        // Sets the package's signatures, so signature queries return this certificate.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature(DEVICE_CERTIFICATE)};
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19); // 4 KiB blocks: 4 GiB, 2 GiB free
        // Grants the requested permissions found in the normal list. Every other requested
        // permission stays ungranted.
        String[] requested = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        for (String name : requested == null ? new String[0] : requested) {
            if (NORMAL_PERMISSIONS.contains(name)) shadowOf(app).grantPermissions(name);
        }
        // as on a device, unbinding a service does not report it disconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The google variant hands its store setup to PlayBilling.install and skips the service
        // registration below.
        if (variant.equals("google")) {
            PlayBilling.install(app);
            return;
        }
        // Registers the store package, its service and an intent filter for the bind action, so
        // the service resolves and bindService reaches it.
        ComponentName cn = new ComponentName("com.skt.skaf.OA00018282", "com.onestore.extern.iap.InAppPurchaseService");
        PackageInfo pi = new PackageInfo();
        pi.packageName = cn.getPackageName();
        shadowOf(pm).installPackage(pi);
        shadowOf(pm).addServiceIfNotPresent(cn);
        shadowOf(pm).addIntentFilterForService(cn, new IntentFilter("com.onestore.extern.iap.InAppBillingService.ACTION"));
        // Creates the service; its onBind(null) binder is what bindService to that component
        // receives.
        InAppPurchaseService store = Robolectric.setupService(InAppPurchaseService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(cn, store.onBind(null));
    }
}
