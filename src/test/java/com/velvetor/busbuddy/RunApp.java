package com.velvetor.busbuddy;

import android.app.Activity;
import android.content.Intent;

import com.velvetor.busbuddy.standin.Harness;

import dalvik.system.CloseGuard;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Map;

/**
 * The start command (not a test; Surefire's default includes skip it):
 * <pre>mvn -q test -Dtest=RunApp [-Dgrant=false] [-Dclick=id,button:Text,list:N,...]
 *     [-Dactivity=ShowMap -Dextra.maptype=allstops -Dextra.routeindex=int:0] [-Dwait=30]</pre>
 * Prepares the stand-ins (storage bucket, web services), launches the manifest's launcher under
 * Robolectric with a location fix near the sample network, answers the location permission, waits
 * for the app, follows the screens it opens, and prints each screen's texts, dialogs and popups,
 * saving a PNG of each under target/run/. The app's own output goes to target/run/app.log.
 * Then it starts -Dactivity (with its -Dextra.key=value extras; int:, long:, double:, bool:
 * prefixes give other types) and does the -Dclick clicks in order (see AppDriver.click).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class RunApp {
    private static final PrintStream out = System.out, err = System.err;
    private static PrintStream appLog;
    private File dir;
    private AppDriver app;
    private int shots;
    private String lastShown = "";

    @Test
    public void run() throws Exception {
        dir = new File(Harness.projectDir(), "target/run");
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            if (f.getName().endsWith(".png")) f.delete();
        }
        appLog = new PrintStream(new FileOutputStream(new File(dir, "app.log")), true);
        System.setOut(appLog);
        System.setErr(appLog);
        // the app leaves cursors open: their CloseGuard warnings, printed whenever the GC runs,
        // would bury the screens
        CloseGuard.setEnabled(false);
        try {
            Harness.start();
            Harness.prepareAppData();
            app = new AppDriver();
            app.grantPermissions = !"false".equals(System.getProperty("grant"));
            app.timeoutMs = Long.parseLong(System.getProperty("wait", "30")) * 1000;
            app.listener = this::show;
            app.launchLauncher();
            app.settle();

            String activity = System.getProperty("activity");
            if (activity != null) {
                out.println("\n>>> start " + activity);
                app.launch(intentFor(activity));
                app.settle();
            }
            for (String click : System.getProperty("click", "").split(",")) {
                if (click.trim().isEmpty()) continue;
                out.println("\n>>> click " + click.trim());
                if (!app.click(click.trim())) out.println("    (nothing to click for " + click.trim() + ")");
                app.settle();
            }
            out.println("\nScreens saved in " + dir + ", the app's output in " + new File(dir, "app.log"));
        } catch (Throwable t) {
            out.println("\nThe run stopped: " + t + "\n(the app's output is in " + new File(dir, "app.log") + ")");
            throw t;
        }
    }

    /** After Robolectric's own end-of-test reports, which also go to the app's log. */
    @AfterClass
    public static void restoreOutput() {
        System.setOut(out);
        System.setErr(err);
        if (appLog != null) appLog.close();
    }

    /** Prints the screen when it changed, with a PNG of it. */
    private void show(String event) {
        if (event.startsWith("permission") || event.startsWith("toast") || event.startsWith("not followed")) {
            out.println("\n--- " + event);
            return;
        }
        String screen = app.describe();
        if (screen.equals(lastShown)) return;
        lastShown = screen;
        shots++;
        Activity top = app.current();
        String name = String.format(Locale.US, "%02d-%s", shots, top == null ? "closed" : top.getClass().getSimpleName());
        out.println("\n=== " + shots + " (" + event + ") " + screen.trim().replace("\n", "\n    "));
        try {
            for (File png : app.savePng(dir, name)) out.println("    png: " + png);
        } catch (Exception e) {
            out.println("    (no picture: " + e + ")");
        }
    }

    private static Intent intentFor(String activity) throws ClassNotFoundException {
        String name = activity;
        for (String prefix : new String[]{"", "com.velvetor.busbuddy.", "com.velvetor.busbuddy.Screens."}) {
            try {
                name = Class.forName(prefix + activity).getName();
                break;
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        for (Map.Entry<Object, Object> p : System.getProperties().entrySet()) {
            String key = p.getKey().toString(), value = p.getValue().toString();
            if (!key.startsWith("extra.")) continue;
            key = key.substring("extra.".length());
            if (value.startsWith("int:")) intent.putExtra(key, Integer.parseInt(value.substring(4)));
            else if (value.startsWith("long:")) intent.putExtra(key, Long.parseLong(value.substring(5)));
            else if (value.startsWith("double:")) intent.putExtra(key, Double.parseDouble(value.substring(7)));
            else if (value.startsWith("bool:")) intent.putExtra(key, Boolean.parseBoolean(value.substring(5)));
            else intent.putExtra(key, value);
        }
        return intent;
    }
}
