package com.velvetor.busbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvetor.busbuddy.utils.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Drives the app under Robolectric as a user would, for RunApp and the tests: launches screens,
 * waits until the app is idle (main looper and background threads), follows the activities the
 * app starts and finishes (resuming the one below), answers permission requests, gives location
 * fixes, finds and clicks views, and tells or draws what is on the screen.
 */
public class AppDriver {
    /** Told of every change of screen: "opened X", "back to X", "dialog", "popup", "idle"... */
    public interface Listener {
        void screen(String event);
    }

    public boolean grantPermissions = true;
    /** The device's position: near Central station of the sample network. */
    public double latitude = 45.4215, longitude = -75.6962;
    public boolean giveLocation = true;
    public long timeoutMs = 30000;
    public Listener listener;

    private static final long STEP_MS = 100, QUIET_MS = 1500;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private Set<Object> windows = Collections.newSetFromMap(new IdentityHashMap<>());
    private int toasts = ShadowToast.shownToastCount();

    /** Starts as a new process of the app would (see newProcess). */
    public AppDriver() {
        newProcess();
    }

    /**
     * Ends the app's screens and gives it what a new process starts with: a fresh DataModel (as
     * MyApplication.onCreate makes it), no model loaded and no schedule database open. The app keeps
     * these in statics, which outlive one Robolectric test and the screens of the last "run".
     * Stored files and preferences stay, as on a device.
     */
    public void newProcess() {
        endScreens();
        if (DatabaseHelper.getInstance() != null) {
            DatabaseHelper.getInstance().closeDatabase();
        }
        DataModel.createModel();
        DataModel.getInstance().setContext(app);
        DataModel.getInstance().clearModelInitialized();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pauses, stops and destroys the screens still open, as when the app is closed: call it at the
     * end of a test (@After), or the screens' timers and receivers go on into the next test.
     */
    public void endScreens() {
        for (boolean top = true; !stack.isEmpty(); top = false) {
            ActivityController<? extends Activity> c = stack.pop();
            if (top) c.pause().stop();
            c.destroy();
        }
    }

    /** The top activity, or null when the app has closed. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    public Activity launchLauncher() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
            intent = new Intent(main).setClassName(app, found.isEmpty() ? "com.velvetor.busbuddy.MainMenu" : found.get(0).activityInfo.name);
        }
        return launch(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Starts an activity on top of the current one. */
    public Activity launch(Intent intent) {
        giveLocation();
        open(intent);
        return current();
    }

    /**
     * Lets the app run until it is idle: the main looper advances with real time while background
     * threads work; started activities are opened, finished ones closed, permission requests
     * answered. Returns after a quiet spell, or after timeoutMs.
     */
    public void settle() {
        giveLocation();
        long end = System.currentTimeMillis() + timeoutMs, quietSince = System.currentTimeMillis();
        String last = "";
        while (System.currentTimeMillis() < end && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            boolean moved = followScreens();
            String now = signature();
            if (moved || busy() || !now.equals(last)) quietSince = System.currentTimeMillis();
            last = now;
            if (System.currentTimeMillis() - quietSince >= QUIET_MS) break;
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        report("idle");
    }

    /**
     * settle() in short spells until done holds (or timeoutMs passes), for a screen that never
     * rests (e.g. its countdown ticks every second).
     */
    public void settleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + timeoutMs, saved = timeoutMs;
        timeoutMs = 2000;
        try {
            do {
                settle();
            } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        } finally {
            timeoutMs = saved;
        }
    }

    /** A GPS fix at (latitude, longitude) through the platform's location manager. */
    public void giveLocation() {
        if (!giveLocation) return;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    // ---- following the screens ----

    private boolean followScreens() {
        boolean moved = false;
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            moved |= open(next);
        }
        moved |= closeFinished();
        moved |= answerPermission();
        Set<Object> showing = Collections.newSetFromMap(new IdentityHashMap<>());
        showing.addAll(dialogs());
        if (popup() != null) showing.add(popup());
        boolean newWindow = !windows.containsAll(showing);
        boolean newPopup = popup() != null && !windows.contains(popup());
        windows = showing;
        if (newWindow) report(newPopup ? "popup" : "dialog");
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            report("toast: " + ShadowToast.getTextOfLatestToast());
        }
        return moved || newWindow;
    }

    @SuppressWarnings("unchecked")
    private boolean open(Intent intent) {
        ComponentName component = intent.getComponent();
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) return false;   // see answerPermission
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            if (!Activity.class.isAssignableFrom(cls)) return false;
        } catch (Exception e) {
            report("not followed: " + intent);
            return false;
        }
        ActivityController<? extends Activity> below = stack.peek();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                if (c.get().getClass() == cls && c == below) {
                    c.pause().newIntent(intent).resume();
                    return true;
                }
                if (c.get().getClass() == cls) {
                    below.pause();
                    while (stack.peek() != c) {
                        ActivityController<? extends Activity> top = stack.pop();
                        if (top != below) top.destroy();
                    }
                    c.newIntent(intent).restart().resume();
                    below.stop().destroy();
                    report("back to " + c.get().getClass().getSimpleName());
                    return true;
                }
            }
        }
        if (below != null) below.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume();
        stack.push(c);
        report("opened " + cls.getSimpleName());   // as it shows while its start-up work runs
        c.visible().topActivityResumed(true);
        if (below != null) below.stop();
        return true;
    }

    private boolean closeFinished() {
        boolean moved = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing()) continue;
            boolean top = c == stack.peek();
            if (top) c.pause();
            stack.remove(c);
            if (top && !stack.isEmpty()) stack.peek().restart().resume();
            c.stop().destroy();
            moved = true;
            report(stack.isEmpty() ? "app closed" : top ? "back to " + current().getClass().getSimpleName()
                    : "finished " + c.get().getClass().getSimpleName());
        }
        return moved;
    }

    /** Answers the top activity's new permission request as the user would. */
    private boolean answerPermission() {
        Activity top = current();
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request == null || !answered.add(request)) return false;
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        if (grantPermissions) {
            shadowOf(app).grantPermissions(permissions);
        } else {
            shadowOf(app).denyPermissions(permissions);
        }
        Arrays.fill(results, grantPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        report("permission " + String.join(", ", permissions) + (grantPermissions ? " granted" : " refused"));
        top.onRequestPermissionsResult(request.requestCode, permissions, results);
        return true;
    }

    /** A thread of the app or a stand-in working or sleeping (not parked in a pool). */
    private static boolean busy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t == Thread.currentThread() || t.getName().startsWith("standin-http")) continue;
            if (t.getState() != Thread.State.RUNNABLE && t.getState() != Thread.State.TIMED_WAITING) continue;
            for (StackTraceElement frame : t.getStackTrace()) {
                String c = frame.getClassName();
                if (c.startsWith("com.velvetor.busbuddy.") || c.startsWith("com.google.android.gms.")
                        || c.startsWith("com.google.firebase.") || c.startsWith("android.os.AsyncTask")) {
                    if (t.getState() == Thread.State.RUNNABLE || c.startsWith("com.velvetor.busbuddy.")) return true;
                }
            }
        }
        return false;
    }

    private void report(String event) {
        if (listener != null) listener.screen(event);
    }

    // ---- what is on the screen ----

    public List<Dialog> dialogs() {
        List<Dialog> showing = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) showing.add(0, d);
        }
        return showing;
    }

    public PopupWindow popup() {
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    /** Views to look in, front first: the popup, the dialogs, the activity. */
    public List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (popup() != null) roots.add(popup().getContentView());
        for (Dialog d : dialogs()) roots.add(d.getWindow().getDecorView());
        if (current() != null) roots.add(current().getWindow().getDecorView());
        return roots;
    }

    /** The visible view with this id name (R.id name, or android's), front window first. */
    public View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
        if (id == 0) return null;
        for (View root : roots()) {
            View v = root.findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) return v;
        }
        return null;
    }

    /** The visible view showing this text (clickable ones first), front window first. */
    public View findText(String text) {
        for (View root : roots()) {
            List<View> found = new ArrayList<>();
            collect(root, v -> v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text.trim()), found);
            for (View v : found) {
                if (v.isClickable()) return v;
            }
            if (!found.isEmpty()) return found.get(0);
        }
        return null;
    }

    /**
     * Clicks as a user: "idname" a view by id, "button:Text" a button (or any view) by its text,
     * "list:N" / "longlist:N" (long press) row N of the front list, "long:idname", "menu:idname"
     * an options-menu item, "pull:idname" a drag down the view (pull to refresh), "back" the back
     * button. False when there is nothing to click.
     */
    public boolean click(String spec) {
        Activity top = current();
        if (top == null) return false;
        if (spec.equals("back")) {
            top.onBackPressed();
            return true;
        }
        if (spec.startsWith("menu:")) {
            return shadowOf(top).clickMenuItem(app.getResources().getIdentifier(spec.substring(5), "id", app.getPackageName()));
        }
        if (spec.startsWith("type:")) {   // types the text into the front text field (e.g. a dialog's)
            List<View> fields = new ArrayList<>();
            for (View root : roots()) {
                collect(root, v -> v instanceof EditText, fields);
                if (!fields.isEmpty()) break;
            }
            if (fields.isEmpty()) return false;
            ((EditText) fields.get(0)).setText(spec.substring(5));
            return true;
        }
        if (spec.startsWith("list:") || spec.startsWith("longlist:")) {
            AdapterView<?> list = frontList();
            int n = Integer.parseInt(spec.substring(spec.indexOf(':') + 1).trim());
            if (list == null || list.getAdapter() == null || n >= list.getAdapter().getCount()) return false;
            View row = list.getChildAt(n - list.getFirstVisiblePosition());
            if (row == null) row = list.getAdapter().getView(n, null, list);
            long id = list.getAdapter().getItemId(n);
            if (spec.startsWith("list:")) return list.performItemClick(row, n, id) || true;
            return list.getOnItemLongClickListener() != null && list.getOnItemLongClickListener().onItemLongClick(list, row, n, id);
        }
        if (spec.startsWith("pull:")) {
            View v = find(spec.substring(5));
            if (v == null) return false;
            long t = SystemClock.uptimeMillis();
            float x = v.getWidth() / 2f;
            for (int i = 0; i <= 11; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                MotionEvent e = MotionEvent.obtain(t, t + i * 20L, action, x, 10 + Math.min(i, 10) * v.getHeight() / 12f, 0);
                v.dispatchTouchEvent(e);
                e.recycle();
            }
            if (v instanceof ViewGroup) endViewAnimations((ViewGroup) v);
            return true;
        }
        View v = spec.startsWith("button:") ? findText(spec.substring(7)) : find(spec.startsWith("long:") ? spec.substring(5) : spec);
        if (v == null) return false;
        if (spec.startsWith("long:")) return v.performLongClick();
        v.performClick();
        return true;
    }

    /** The position of the front list's first row showing this text (or a text containing it), or -1. */
    public int row(String text) {
        AdapterView<?> list = frontList();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getChildAt(i - list.getFirstVisiblePosition());
            if (row == null) row = list.getAdapter().getView(i, null, list);
            StringBuilder texts = new StringBuilder();
            texts(row, "", texts);
            if (texts.toString().contains(text)) return i;
        }
        return -1;
    }

    /**
     * Robolectric draws no frames, so a view animation (as a pull-to-refresh spinner's, whose end
     * starts the refresh) never runs: three frames a second apart (an animation draws one more
     * frame after its end), drawn as the parent draws its children, take them to their end.
     */
    private static void endViewAnimations(ViewGroup group) {
        try {
            Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
            drawChild.setAccessible(true);
            Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, group.getWidth()), Math.max(1, group.getHeight()), Bitmap.Config.ARGB_8888));
            for (int frame = 0; frame < 3; frame++) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child.getAnimation() != null) drawChild.invoke(group, canvas, child, SystemClock.uptimeMillis() + frame * 1000L);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private AdapterView<?> frontList() {
        for (View root : roots()) {
            List<View> found = new ArrayList<>();
            collect(root, v -> v instanceof AdapterView, found);
            if (!found.isEmpty()) return (AdapterView<?>) found.get(0);
        }
        return null;
    }

    /** The screen in words: activity, visible texts by view id, list rows, dialogs, popup. */
    public String describe() {
        StringBuilder out = new StringBuilder();
        Activity top = current();
        out.append(top == null ? "(app closed)" : top.getClass().getSimpleName()).append('\n');
        if (top != null) texts(top.getWindow().getDecorView(), "  ", out);
        for (Dialog d : dialogs()) {
            out.append("  [dialog]\n");
            texts(d.getWindow().getDecorView(), "    ", out);
        }
        if (popup() != null) {
            out.append("  [popup]\n");
            texts(popup().getContentView(), "    ", out);
        }
        return out.toString();
    }

    private String signature() {
        return describe();
    }

    private void texts(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getChildAt(i), "", row);
                out.append(indent).append("list:").append(list.getFirstVisiblePosition() + i).append("  ")
                        .append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            if (text.isEmpty() && v instanceof EditText && t.getHint() != null) text = "(" + t.getHint() + ")";
            if (!text.isEmpty()) {
                out.append(indent).append(idName(v)).append(text.replace("\n", " / ")).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), indent, out);
        }
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID) return "";
        try {
            return v.getResources().getResourceEntryName(v.getId()) + ": ";
        } catch (Exception e) {
            return "";
        }
    }

    private interface Match {
        boolean test(View v);
    }

    private static void collect(View v, Match test, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (test.test(v)) found.add(v);
        if (v instanceof ViewGroup && !(v instanceof AdapterView && test.test(v))) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), test, found);
        }
    }

    // ---- pictures ----

    /** Draws the screen, each dialog and the popup into PNGs named base*.png in dir. */
    public List<File> savePng(File dir, String base) throws IOException {
        List<File> files = new ArrayList<>();
        if (current() != null) files.add(png(current().getWindow().getDecorView(), new File(dir, base + ".png")));
        int n = 0;
        for (Dialog d : dialogs()) files.add(png(d.getWindow().getDecorView(), new File(dir, base + "-dialog" + (n++ == 0 ? "" : "" + n) + ".png")));
        if (popup() != null) files.add(png(popup().getContentView(), new File(dir, base + "-popup.png")));
        return files;
    }

    private static File png(View v, File file) throws IOException {
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            DisplayMetrics m = v.getResources().getDisplayMetrics();
            v.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.AT_MOST));
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        } else if (v.isLayoutRequested()) {   // changed since the last frame: lay it out as the next frame would
            v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
            v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        v.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
