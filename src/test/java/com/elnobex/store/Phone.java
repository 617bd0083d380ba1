/*
 * Simulates the device around the app under Robolectric. It keeps its own back stack of
 * ActivityControllers, and after each user action settle() runs the main looper, routes what the
 * app started and waits for background work to drain. Routing puts the app's own activities on the
 * stack, permission requests into prompts, and anything else into opened or pendingPick. Screen
 * reading walks the visible windows' view trees into text lines, and the action methods find views
 * by that same text. The system's answers (pick, permission, location, push) go back to the
 * activity that asked, and command() maps one text command onto these methods.
 */
package com.elnobex.store;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a phone under Robolectric: starts MainActivity, brings the activities the
 * app starts to the front, answers pickers and permission prompts, hands push messages to
 * MyFirebaseService, and reads the screen. Its picker hands files through {@link PickedFiles},
 * its microphone is {@link Mic}, and its media player knows every source as a short sound.
 * Used by the start command and by the tests.
 */
public class Phone {
    /**
     * Controllers of the app's activities in start order. The last one is the front activity, and
     * stopped ones below it stay until they finish.
     */
    private final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The latest start-for-result intent that was neither the app's own nor a permission prompt,
     * with the activity that started it in pickFrom. A newer one replaces it, and pick() answers
     * and clears it.
     */
    private ShadowActivity.IntentForResult pendingPick;
    private Activity pickFrom;
    /** Open permission prompts (and the overlay screen), each with the activity that asked. */
    private final LinkedHashMap<ShadowActivity.IntentForResult, Activity> prompts = new LinkedHashMap<>();
    /**
     * Descriptions of intents that left the app; the next screen() reports them once and then
     * clears them.
     */
    private final List<String> opened = new ArrayList<>();
    private MyFirebaseService fcm;
    /**
     * Toast text kept from the last settle until screen() reports it once.
     */
    private CharSequence lastToast;

    public Phone() { this(new Intent(Intent.ACTION_MAIN)); }

    /**
     * The keystore provider, the picker's content provider and the media info are all set up
     * before MainActivity is built, so they are in place from its first lifecycle call. Every
     * media source reports a 1000 ms duration and no preparation delay.
     */
    public Phone(Intent first) {
        KeyStoreHost.install();
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start(MainActivity.class, first);
        settle();
    }

    // ───── activities ─────

    public Activity top() { return stack.get(stack.size() - 1).get(); }

    /**
     * Reads the framework's private mStopped field of the activity by reflection. start, deliver,
     * windows and routing use it to tell a backgrounded activity from a visible one.
     */
    private static boolean stopped(Activity a) { return ReflectionHelpers.getField(a, "mStopped"); }

    /**
     * The current front activity is paused and stopped before the new one is set up. One that is
     * already stopped, after leave for example, is skipped so its lifecycle is not driven twice.
     */
    private void start(Class<? extends Activity> c, Intent in) {
        if (!stack.isEmpty() && !stopped(top())) stack.get(stack.size() - 1).pause().stop();
        in.setComponent(new ComponentName(app(), c));
        stack.add(Robolectric.buildActivity(c, in).setup());
    }

    static Application app() { return org.robolectric.RuntimeEnvironment.getApplication(); }

    /** Delivers an intent as Android would: singleTask MainActivity gets it as a new intent. */
    public void deliver(Intent in) {
        // Intents with no component go to MainActivity, like the view and share intents built
        // below.
        ComponentName cn = in.getComponent();
        String cls = cn != null ? cn.getClassName() : MainActivity.class.getName();
        if (cls.equals(MainActivity.class.getName())) {
            // Searches from the top for the newest MainActivity. Every activity above it is
            // paused, stopped and destroyed, as a singleTask activity clears its task above
            // itself.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == MainActivity.class) {
                    while (stack.size() - 1 > i) stack.remove(stack.size() - 1).pause().stop().destroy();
                    boolean back = stopped(stack.get(i).get());   // brought back from the background
                    // A stopped MainActivity is restarted before onNewIntent and resumed after it;
                    // a running one only gets the new intent.
                    if (back) stack.get(i).restart();
                    stack.get(i).newIntent(in);
                    if (back) stack.get(i).resume();
                    settle();
                    return;
                }
            }
        }
        // Any other class of the app starts as a new activity on top, and so does MainActivity
        // when none is on the stack. A class name the test JVM cannot load is recorded as opened
        // instead.
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
            start(c, in);
        } catch (ClassNotFoundException e) {
            opened.add(describe(in));
        }
        settle();
    }

    /**
     * Describes the action, then the data and type when present. A chooser is described by its
     * wrapped EXTRA_INTENT, so a chooser around a text share reads "android.intent.action.SEND
     * text/plain".
     */
    private static String describe(Intent in) {
        Intent inner = in.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) in = inner;
        return in.getAction() + (in.getData() != null ? " " + in.getData() : "")
                + (in.getType() != null ? " " + in.getType() : "");
    }

    /** Routes what the app started since the last look, and drops finished activities. */
    private boolean routeStarts() {
        boolean any = false;
        // Only the front activity's started intents are read here.
        Activity from = top();
        ShadowActivity si = shadowOf(from);
        ShadowActivity.IntentForResult r;
        // Each started intent is sorted in order. The app's own component goes to deliver, which
        // settles again. A permission or overlay prompt is stored in prompts under its request.
        // Anything else is recorded as opened, and if it was started for a result (requestCode of
        // 0 or more) it also becomes the pending picker.
        while ((r = si.getNextStartedActivityForResult()) != null) {
            any = true;
            Intent in = r.intent;
            ComponentName cn = in.getComponent();
            if (cn != null && cn.getPackageName().equals(app().getPackageName())) deliver(in);
            // A permission request or the overlay screen is the system's prompt, shown as `permission:`.
            else if (asks(in) != null) prompts.put(r, from);
            else {
                opened.add(describe(in));
                if (r.requestCode >= 0) { pendingPick = r; pickFrom = from; }
            }
        }
        // Clears the shadow's record of started activities once routed, so the next pass starts
        // from an empty list.
        si.clearNextStartedActivities();
        // Walks from the top down, removing finishing or destroyed activities and destroying any
        // not yet destroyed. When the removed one was on top, i equals the new size, and the
        // activity now on top is restarted and resumed. With the stack [Main, Settings] and
        // Settings finishing, i is 1, the size drops to 1, and Main restarts.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (a.isFinishing() || a.isDestroyed()) {
                ActivityController<? extends Activity> c = stack.remove(i);
                if (!a.isDestroyed()) c.pause().stop().destroy();
                any = true;
                if (i == stack.size() && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            }
        }
        prompts.values().removeIf(Activity::isDestroyed);     // a prompt goes with the activity that asked
        // Answers true when anything was routed or removed, which settle counts as a busy pass.
        return any;
    }

    // ───── waiting ─────

    private static int bgBusy() {
        // Reads private statics of Bg and Net by reflection: running plus queued tasks of Bg's
        // executor, plus Net's INFLIGHT count. One running task, two queued and one request in
        // flight give 4. If either field cannot be read, the answer is 0, and settle then waits
        // only on the looper and routing.
        try {
            java.lang.reflect.Field f = Bg.class.getDeclaredField("executor");
            f.setAccessible(true);
            ThreadPoolExecutor ex = (ThreadPoolExecutor) f.get(null);
            java.lang.reflect.Field g = Net.class.getDeclaredField("INFLIGHT");
            g.setAccessible(true);
            return ex.getActiveCount() + ex.getQueue().size() + ((AtomicInteger) g.get(null)).get();
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }

    /** Runs posted UI work and waits for background work, up to ten seconds. */
    public void settle() {
        // Loops until three passes in a row see no background work, no routing and an idle main
        // looper, or ten wall-clock seconds pass, or the stack empties. It sleeps 15 ms after a
        // busy pass and 30 ms after a quiet one, so even an idle app takes about 90 ms to settle.
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 3 && !stack.isEmpty()) {
            ShadowLooper.idleMainLooper();
            boolean moved = routeStarts();
            // Routing can remove the last activity, and then there is nothing left to run.
            if (stack.isEmpty()) break;
            if (bgBusy() > 0 || moved || !shadowOf(Looper.getMainLooper()).isIdle()) quiet = 0;
            else quiet++;
            try { Thread.sleep(quiet == 0 ? 15 : 30); } catch (InterruptedException e) { return; }
        }
        // A null latest toast leaves an earlier unread one in place, and a newer toast replaces
        // it.
        CharSequence t = ShadowToast.getTextOfLatestToast();
        if (t != null) lastToast = t;
    }

    /** Lets the app's clock run, as a user waiting would. */
    public void waitMs(long ms) {
        // Advances the main looper's clock in 100 ms steps, settling after each one. A request for
        // 250 ms runs steps at 0, 100 and 200, which is 300 ms of app time.
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            settle();
        }
    }

    // ───── windows and views ─────

    @SuppressWarnings("unchecked")
    static List<View> roots() {
        // Copies the private mViews list of WindowManagerGlobal, which holds the root view of
        // every attached window, dialogs and popups included. The copy keeps later window changes
        // out of the caller's list.
        try {
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object inst = g.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            return new ArrayList<>((List<View>) f.get(inst));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Activity activityOf(Context c) {
        // Unwraps ContextWrapper layers until an Activity appears, so a dialog built on a themed
        // wrapper of its activity is tied to that activity. A chain with no activity gives null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** The windows of the front activity and the app's overlays, back to front. */
    public List<View> windows() {
        List<View> out = new ArrayList<>();
        Activity t = top();
        for (View r : roots()) {
            Activity a = activityOf(r.getContext());
            // A decor view belonging to a stack activity is credited to that activity whatever its
            // context unwraps to.
            for (ActivityController<? extends Activity> c : stack) if (c.get().getWindow().peekDecorView() == r) a = c.get();
            // The && binds first. Kept roots are shown ones that belong to the front activity
            // while it is not stopped, or that belong to no activity at all, such as the app's
            // overlays. Windows of lower activities are dropped, and order follows mViews.
            if (r.isShown() && (a == t && !stopped(t) || a == null)) out.add(r);
        }
        return out;
    }

    private static boolean clickable(View v) {
        // A view counts as clickable if it or any ancestor is clickable or has a click listener,
        // so a label inside a clickable row shows as [label].
        for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
            if (x.isClickable() || x.hasOnClickListeners()) return true;
        }
        return false;
    }

    /**
     * Depth-first in child order, so a parent's text comes before its children's. A view that is
     * not VISIBLE hides its whole subtree.
     */
    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            String s = tv.getText().toString().trim();
            // An input shows as hint and value: an empty field hinted Email gives "<Email: >",
            // with the field's value after the colon once typed.
            if (v instanceof EditText) {
                String hint = tv.getHint() == null ? "" : tv.getHint().toString();
                out.add("<" + hint + ": " + s + ">");
            } else {
                // A switch without text shows its word and whether it is on.
                if (s.isEmpty() && v.getContentDescription() != null) s = v.getContentDescription().toString();
                // A checked switch described as Sound and showing no text gives "Sound ☑", which
                // prints as [Sound ☑] when it or an ancestor is clickable.
                if (v instanceof android.widget.CompoundButton) s = (s + (((android.widget.CompoundButton) v).isChecked() ? " ☑" : " ☐")).trim();
                if (!s.isEmpty()) out.add(clickable(v) ? "[" + s + "]" : s);
            }
        } else if (v.getContentDescription() != null && v.getContentDescription().length() > 0) {
            // A non-text view with a description shows as [d] when clickable and as (d) otherwise,
            // and its children are still walked.
            out.add(clickable(v) ? "[" + v.getContentDescription() + "]" : "(" + v.getContentDescription() + ")");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    /** The visible texts of the front screen, top to bottom; [x] clickable, <hint: text> inputs. */
    public List<String> screen() {
        List<String> out = new ArrayList<>();
        for (View r : windows()) texts(r, out);
        // After the view texts come the toast, picker, prompts and opened intents. Toast and
        // opened lines are reported once, while the picker and prompts stay until they are
        // answered.
        if (lastToast != null) { out.add("toast: " + lastToast); lastToast = null; ShadowToast.reset(); }
        if (pendingPick != null) out.add("picker: " + describe(pendingPick.intent));
        // A request for RECORD_AUDIO and CAMERA prints as "permission:
        // android.permission.RECORD_AUDIO,android.permission.CAMERA".
        for (ShadowActivity.IntentForResult p : prompts.keySet()) out.add("permission: " + String.join(",", asks(p.intent)));
        for (String o : opened) out.add("opened: " + o);
        opened.clear();
        return out;
    }

    public String getString(int id) { return app().getString(id); }

    /**
     * Has screen()'s side effects: it consumes the pending toast and the opened lines.
     */
    public String text() { return String.join("\n", screen()); }

    /**
     * Tries children last to first before the view itself, so the deepest, last-drawn match wins.
     * Hidden subtrees are skipped.
     */
    private static View find(View v, String text, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View f = find(g.getChildAt(i), text, exact);
                if (f != null) return f;
            }
        }
        return shows(v, text, exact) ? v : null;
    }

    /**
     * Compares the trimmed text, the content description and, for inputs only, the hint; exact
     * compares whole strings, otherwise substrings.
     */
    private static boolean shows(View v, String text, boolean exact) {
        String s = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
        String h = v instanceof EditText && ((EditText) v).getHint() != null ? ((EditText) v).getHint().toString() : "";
        String d = v.getContentDescription() == null ? "" : v.getContentDescription().toString();
        return exact ? s.equals(text) || d.equals(text) || h.equals(text)
                : s.contains(text) || d.contains(text) || h.contains(text);
    }

    /** The visible views showing text, top to bottom. */
    private static void all(View v, String text, boolean exact, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (shows(v, text, exact)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), text, exact, out);
    }

    /**
     * The view showing text, in the front-most window first; exact matches win. TEXT#N is the Nth
     * view showing TEXT, top to bottom (fields of the same hint, rows of the same label).
     */
    public View view(String text) {
        List<View> ws = windows();
        // The whole string, #N included, is still tried first by find, so a view that literally
        // shows it wins.
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)#(\\d+)").matcher(text);
        // Two passes run over the windows from front to back: exact matches first, then
        // substrings. In each window the #N lookup runs only if no view there shows the whole
        // string. With two fields hinted Name, "Name#2" picks the lower one; an N of 0 or above
        // the count falls through to the next window.
        for (boolean exact : new boolean[]{true, false}) {
            for (int i = ws.size() - 1; i >= 0; i--) {
                View f = find(ws.get(i), text, exact);
                if (f != null) return f;
                if (!nth.matches()) continue;
                List<View> all = new ArrayList<>();
                all(ws.get(i), nth.group(1), exact, all);
                int n = Integer.parseInt(nth.group(2));
                if (n >= 1 && n <= all.size()) return all.get(n - 1);
            }
        }
        // The failure message carries the screen dump, which also consumes its one-time lines.
        throw new AssertionError("no view shows \"" + text + "\" on:\n" + text());
    }

    public void tap(String text) {
        View v = view(text);
        // A link inside a text: the touch lands on its span.
        if (v instanceof TextView && ((TextView) v).getText() instanceof android.text.Spanned) {
            android.text.Spanned sp = (android.text.Spanned) ((TextView) v).getText();
            // Only a span whose own text contains the tapped text is clicked; otherwise the steps
            // below apply.
            for (android.text.style.ClickableSpan c : sp.getSpans(0, sp.length(), android.text.style.ClickableSpan.class))
                if (sp.subSequence(sp.getSpanStart(c), sp.getSpanEnd(c)).toString().contains(text)) {
                    c.onClick(v);
                    settle();
                    return;
                }
        }
        View x = v;
        // A spinner opens its list, and a switch toggles, on a click without a listener.
        while (x != null && !x.hasOnClickListeners() && !(x instanceof android.widget.Spinner)
                && !(x instanceof android.widget.CompoundButton))
            x = x.getParent() instanceof View ? (View) x.getParent() : null;
        // A caption beside its button: the button named the same is what the user taps.
        for (View w : windows()) if (x == null) x = tappable(w, text);
        // An item of a list (a dialog's choices) is clicked through its list.
        for (View c = v; x == null && c.getParent() instanceof View; c = (View) c.getParent())
            if (c.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> l = (android.widget.AdapterView<?>) c.getParent();
                // getPositionForView gives the adapter position of the row c, and performItemClick
                // passes that row's id, as a tap on the row would.
                int at = l.getPositionForView(c);
                l.performItemClick(c, at, l.getItemIdAtPosition(at));
                settle();
                return;
            }
        // The choice runs in order. First comes the nearest ancestor with a listener, or a spinner
        // or switch. Next, a listener-bearing view described exactly as the text in some window.
        // Next, an item click through the enclosing AdapterView. Only when none of these applies
        // is a raw touch sent at the view's centre.
        if (x != null) x.performClick();
        else touch(v);
        settle();
    }

    private static View tappable(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        CharSequence d = v.getContentDescription();
        if (v.hasOnClickListeners() && d != null && d.toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = tappable(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Sends a down and, 50 ms later, an up at the view's centre in window coordinates, dispatched
     * from the root so normal touch routing picks the target. A 100×40 view at (20, 300) is
     * touched at (70, 320).
     */
    private static void touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float cx = at[0] + v.getWidth() / 2f, cy = at[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx, cy, 0));
    }

    /** The view showing target inside the smallest group that also shows anchor (a card's button). */
    public View near(String anchor, String target) {
        // Climbs from the anchor one parent at a time and searches each ancestor for an exact
        // target, so the first hit lies in the smallest enclosing group, the anchor's own subtree
        // included.
        for (View v = view(anchor); v.getParent() instanceof ViewGroup; ) {
            v = (View) v.getParent();
            View t = find(v, target, true);
            if (t != null) return t;
        }
        throw new AssertionError("no \"" + target + "\" near \"" + anchor + "\" on:\n" + text());
    }

    /** Taps the view showing target inside the smallest group that also shows anchor. */
    public void tapNear(String anchor, String target) {
        View t = near(anchor, target);
        while (!t.hasOnClickListeners()) t = (View) t.getParent();
        t.performClick();
        settle();
    }

    /**
     * A swipe across the front window: right, left, up or down. The finger comes a moment later, on a
     * drawn frame, so a scroll still in flight (frames draw it to its end) does not catch it.
     */
    public void swipe(String dir) {
        // dx and dy follow the finger: right gives dx 1, up gives dy -1.
        int dx = dir.equals("right") ? 1 : dir.equals("left") ? -1 : 0, dy = dir.equals("down") ? 1 : dir.equals("up") ? -1 : 0;
        if (dx == 0 && dy == 0) throw new AssertionError("swipe right, left, up or down");
        waitMs(300);
        List<View> ws = windows();
        // The last entry of windows() is the front window.
        View r = ws.get(ws.size() - 1);
        // Draws once into a scratch bitmap of at least 1×1, since createBitmap rejects a zero
        // size.
        r.draw(new Canvas(Bitmap.createBitmap(Math.max(1, r.getWidth()), Math.max(1, r.getHeight()), Bitmap.Config.ARGB_8888)));
        // Splits the window into eighths and starts two eighths from the centre, against the
        // direction of travel. On an 800-wide window, a right swipe starts at x 200 and ends at
        // 600 with y held at the centre.
        float w = r.getWidth() / 8f, h = r.getHeight() / 8f, x = 4 * w - 2 * dx * w, y = 4 * h - 2 * dy * h;
        long t = SystemClock.uptimeMillis();
        // Five events 30 ms apart: a down, three moves and an up, spanning 120 ms.
        for (int i = 0; i <= 4; i++) {
            int act = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            r.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, act, x + i * dx * w, y + i * dy * h, 0));
        }
        settle();
    }

    public void longTap(String text) {
        View x = view(text);
        while (x != null && !x.isLongClickable()) x = x.getParent() instanceof View ? (View) x.getParent() : null;
        // Climbs to the nearest long-clickable ancestor, so naming a row's title long-presses the
        // row.
        if (x == null) throw new AssertionError("nothing long-clickable at \"" + text + "\"");
        x.performLongClick();
        settle();
    }

    public void type(String hint, String text) {
        View v = view(hint);
        if (!(v instanceof EditText)) throw new AssertionError("\"" + hint + "\" is no input");
        // Focus comes first, so the field is the focused view when its text changes.
        v.requestFocus();
        ((EditText) v).setText(text);
        settle();
    }

    public void back() {
        List<View> ws = windows();
        // Back goes to the front window, so an open dialog receives it before the activity below
        // it.
        View r = ws.get(ws.size() - 1);
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    public void shot(String file) throws Exception {
        // The front activity's decor sets the picture size. Other windows are drawn centred on it,
        // while the decor is drawn from the top.
        View d = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        for (View r : windows()) {
            int s = c.save();
            // A 600×400 dialog on a 1080×1920 decor is offset by (240, 760).
            c.translate((d.getWidth() - r.getWidth()) / 2f, r == d ? 0 : (d.getHeight() - r.getHeight()) / 2f);
            r.draw(c);
            c.restoreToCount(s);
        }
        try (FileOutputStream o = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    /** The user leaves the app (home button) and stays away until a notification or a head brings it back. */
    public void leave() {
        // Only the front activity is paused and stopped. Nothing here restarts it, so it stays
        // stopped until deliver brings MainActivity back.
        stack.get(stack.size() - 1).pause().stop();
        settle();
    }

    /** The user leaves the app (home button) for ms, then comes back to it. */
    public void away(long ms) {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.pause().stop();
        // Advances the main looper clock by ms while the activity is stopped, so work posted for
        // that span runs before the restart.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        c.restart().resume();
        settle();
    }

    // ───── the system's answers ─────

    /** Answers the pending system picker with a file, as the user would: a content:// address that tells its name and size. */
    public void pick(File f) {
        if (pendingPick == null) throw new AssertionError("no picker is open");
        ShadowActivity.IntentForResult r = pendingPick;
        pendingPick = null;
        // The field is cleared first, so a second pick fails until another picker opens. The
        // result goes to the activity that started the picker, with the file's PickedFiles Uri as
        // data.
        shadowOf(pickFrom).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(PickedFiles.uri(f)));
        settle();
    }

    /** The permissions a system prompt asks for: a permission request, or the overlay screen; else null. */
    private static String[] asks(Intent in) {
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(in.getAction())) return new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW};
        // Any action other than the overlay screen or a permission request gives null, which
        // routeStarts reads as no prompt.
        return "android.content.pm.action.REQUEST_PERMISSIONS".equals(in.getAction())
                ? in.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES") : null;
    }

    /**
     * Matches whole names or their last dotted part from a comma-separated list, so "CAMERA"
     * matches android.permission.CAMERA.
     */
    private static boolean named(String permission, String names) {
        for (String n : names.split(","))    // several at once: RECORD_AUDIO,CAMERA
            if (permission.equals(n) || permission.endsWith("." + n)) return true;
        return false;
    }

    /** Answers the open prompt that asks for name (the latest such); the answer goes to the request that asked. */
    public void permission(String name, boolean grant) {
        ShadowActivity.IntentForResult p = null;
        // The last prompt, in insertion order, that asks for the name is the one answered.
        for (ShadowActivity.IntentForResult r : prompts.keySet()) for (String a : asks(r.intent)) if (named(a, name)) p = r;
        if (p == null) throw new AssertionError("no permission prompt for " + name);
        Activity from = prompts.remove(p);
        String[] asked = asks(p.intent);
        int[] res = new int[asked.length];
        // Each asked permission is granted only when grant is set and the given name covers it;
        // the rest are denied. A prompt for RECORD_AUDIO and CAMERA answered with grant CAMERA
        // gives [DENIED, GRANTED].
        for (int i = 0; i < res.length; i++) {
            boolean yes = grant && named(asked[i], name);
            if (yes) shadowOf(app()).grantPermissions(asked[i]);
            res[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The overlay screen is answered through the Settings flag. A permission request is
        // answered through dispatchActivityResult with Activity's request-permissions prefix,
        // which hands the names and results to onRequestPermissionsResult.
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(p.intent.getAction())) ShadowSettings.setCanDrawOverlays(grant);
        else shadowOf(from).internalCallDispatchActivityResult(ReflectionHelpers.getStaticField(Activity.class, "REQUEST_PERMISSIONS_WHO_PREFIX"),
                p.requestCode, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", res));
        settle();
    }

    public void location(double lat, double lng) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled before the fix is simulated. The fix carries the current
        // wall time and elapsed-realtime nanos.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        settle();
    }

    /** Pulls this install's queued messages from the push stand-in and hands each to the app. */
    public int push() throws Exception {
        // The install's push token names the queue to pull from the backend's /fcm/pull.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        HttpURLConnection c = (HttpURLConnection) new URL(Net.BASE + "/fcm/pull?token=" + token).openConnection();
        String body;
        try (InputStream in = c.getInputStream()) { body = new String(in.readAllBytes(), "UTF-8"); }
        // A reply with no messages array counts as none.
        JSONArray ms = new JSONObject(body).optJSONArray("messages");
        // One service instance is built on the first push and reused after that.
        if (fcm == null) fcm = Robolectric.buildService(MyFirebaseService.class).create().get();
        int n = ms == null ? 0 : ms.length();
        for (int i = 0; i < n; i++) {
            JSONObject m = ms.getJSONObject(i);
            Map<String, String> data = new HashMap<>();
            // Every field of a message becomes a string entry, and nested values become their JSON
            // text through optString.
            for (java.util.Iterator<String> k = m.keys(); k.hasNext(); ) { String key = k.next(); data.put(key, m.optString(key)); }
            fcm.onMessageReceived(new RemoteMessage(data));
        }
        settle();
        // Answers how many messages were handed over.
        return n;
    }

    public List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * One line per posted notification with its index, title and text. The index is what
     * openNotif, openBubble and notifAction take.
     */
    public String notifs() {
        StringBuilder b = new StringBuilder();
        List<Notification> ns = notifications();
        for (int i = 0; i < ns.size(); i++) {
            Notification n = ns.get(i);
            b.append(i).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" — ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return b.toString();
    }

    public void openNotif(int i) {
        PendingIntent pi = notifications().get(i).contentIntent;
        // The content intent's saved Intent is delivered as a tap would, so MainActivity, if on
        // the stack, gets it as a new intent.
        deliver(shadowOf(pi).getSavedIntent());
    }

    /** Opens notification i's bubble (its BubbleMetadata intent), as a tap on the bubble would. */
    public void openBubble(int i) {
        Notification.BubbleMetadata b = notifications().get(i).getBubbleMetadata();
        if (b == null || b.getIntent() == null) throw new AssertionError("notification " + i + " has no bubble");
        deliver(shadowOf(b.getIntent()).getSavedIntent());
    }

    /** Taps the button titled title on notification i (e.g. a call's reject). */
    public void notifAction(int i, String title) throws Exception {
        for (Notification.Action a : notifications().get(i).actions)
            if (title.equals(String.valueOf(a.title))) {
                // Activity actions are delivered like a tap, and other actions are sent through
                // their PendingIntent.
                if (shadowOf(a.actionIntent).isActivityIntent()) deliver(shadowOf(a.actionIntent).getSavedIntent());
                else a.actionIntent.send();
                settle();
                return;
            }
        throw new AssertionError("no action \"" + title + "\" on notification " + i);
    }

    public void view(Uri u) { deliver(new Intent(Intent.ACTION_VIEW, u)); }

    public void share(String textOrFile) {
        File f = new File(textOrFile);
        Intent in = new Intent(Intent.ACTION_SEND);
        if (f.isFile()) in.setType("*/*").putExtra(Intent.EXTRA_STREAM, PickedFiles.uri(f));
        else in.setType("text/plain").putExtra(Intent.EXTRA_TEXT, textOrFile);
        deliver(in);
    }

    /** Runs one command of the start's language and returns what the user sees next. */
    public String command(String line) throws Exception {
        // Splits off the first word as the command and keeps the rest, inner spaces included, as
        // its argument.
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "screen": break;
            case "tap": tap(arg); break;
            case "long": longTap(arg); break;
            case "type": {
                // HINT TEXT: the hint is the longest prefix of words that names an input; HINT alone empties it.
                String[] p = arg.split(" ");
                int k = p.length;
                // Tries the longest prefix first, and a missing view's AssertionError is swallowed
                // so shorter prefixes get a turn. For "Full name hello", "Full name hello" is
                // tried, then "Full name", which receives "hello". When every word names the
                // input, the typed text is empty.
                for (; k >= 1; k--) {
                    try { if (view(String.join(" ", java.util.Arrays.copyOfRange(p, 0, k))) instanceof EditText) break; }
                    catch (AssertionError e) { }
                }
                if (k < 1) throw new AssertionError("no input named in: " + arg);
                type(String.join(" ", java.util.Arrays.copyOfRange(p, 0, k)), String.join(" ", java.util.Arrays.copyOfRange(p, k, p.length)));
                break;
            }
            case "swipe": swipe(arg); break;
            case "back": back(); break;
            // away defaults to 60000 ms and wait to 1000 ms when no number is given.
            case "away": away(arg.isEmpty() ? 60000 : Long.parseLong(arg)); break;
            case "wait": waitMs(arg.isEmpty() ? 1000 : Long.parseLong(arg)); break;
            case "shot": shot(arg); return "saved " + arg;
            case "pick": pick(new File(arg)); break;
            case "grant": permission(arg, true); break;
            case "deny": permission(arg, false); break;
            case "location": { String[] p = arg.split("\\s+"); location(Double.parseDouble(p[0]), Double.parseDouble(p[1])); break; }
            case "push": return push() + " message(s)\n" + text();
            case "notifs": return notifs();
            case "open-notif": openNotif(Integer.parseInt(arg)); break;
            case "open-bubble": openBubble(Integer.parseInt(arg)); break;
            case "notif-action": { String[] p = arg.split("\\s+", 2); notifAction(Integer.parseInt(p[0]), p[1]); break; }
            case "leave": leave(); break;
            case "view": view(Uri.parse(arg)); break;
            case "share": share(arg); break;
            // An unknown command answers with the list of commands instead of failing.
            default: return "commands: screen, tap T, long T, type HINT [TEXT], swipe right|left|up|down, back, away [MS],"
                    + " wait [MS], shot F.png, pick F, grant P, deny P, location LAT LNG, push, notifs, open-notif N,"
                    + " open-bubble N, notif-action N TITLE, leave, view URL, share TEXT|FILE (T#N, HINT#N: the Nth of that text)";
        }
        // Commands that break out of the switch answer with the screen as it now is.
        return text();
    }

    /**
     * False once routeStarts has removed the last activity.
     */
    public boolean alive() { return !stack.isEmpty(); }
}
