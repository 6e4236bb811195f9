package com.velvetor.busbuddy.standin;

// Test harness for the stand-ins (not part of the app), used by RunApp and the tests:
// - builds the storage bucket the Firebase Storage stand-in reads (<root>/<bucket>/<folder>/busDataRT,
//   names from Constants) by running stubs/schedule.sql with sqlite-jdbc, and sets busbuddy.storage;
// - starts StandinServer, the one loopback HTTP server standing in for the app's outside services;
// - routes the app's http/https requests for those services' hosts to it (one URLStreamHandlerFactory
//   per JVM); every other host fails with an IOException, so nothing leaves the machine;
// - gives the app the device's data folder layout (prepareAppData);
// - lets a test pin the clock of the server's real-time answers, for buses on the road at any hour (serverTime).
// Robolectric loads this class once per sandbox, so what must be one per JVM (server, URL factory)
// is found through system properties.

import android.app.Application;

import com.velvetor.busbuddy.Constants;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Harness {
    public static final String STORAGE_PROPERTY = "busbuddy.storage";
    static final String PORT_PROPERTY = "busbuddy.standin.port";
    static final String ROUTING_PROPERTY = "busbuddy.standin.routing";
    static final String LOCK_PROPERTY = "busbuddy.standin.devicelock";
    static final String TIME_PROPERTY = "busbuddy.standin.time";
    /** Where the app's code expects its data folder (DownloadFirebase hard-codes it). */
    public static final String DEVICE_DATA_DIR = "/data/data/com.velvetor.busbuddy";
    /** The hosts of the services the stand-in server answers for. */
    static final List<String> HOSTS = List.of("server.example", "maps.googleapis.com", "geocode.search.hereapi.com",
            "autosuggest.search.hereapi.com", "www.octranspo1.com", "api.yellowapi.com");

    private static StandinServer server;   // set only in the class loader that started it

    private Harness() {
    }

    /**
     * Builds a fresh bucket, sets busbuddy.storage, (once per JVM) starts the server and installs
     * the request routing, and drops the server's steerings (trip states, failures) and pinned clock. Call before
     * the app starts.
     */
    public static synchronized void start() throws Exception {
        buildBucket();
        System.setProperty(STORAGE_PROPERTY, storageRoot().getAbsolutePath());
        if (System.getProperty(PORT_PROPERTY) == null) {
            server = new StandinServer(new File(projectDir(), "stubs"));
            System.setProperty(PORT_PROPERTY, String.valueOf(server.port()));
        }
        installRouting();
        get("/standin/reset");   // no steering left from an earlier test
        serverTime(null);
    }

    /**
     * Pins the clock of the server's real-time answers (vehicles, next trips) to this local time
     * "HH:mm" today, so buses are on the road at any hour; null gives the real clock back.
     */
    public static void serverTime(String hhmm) {
        if (hhmm == null) {
            System.clearProperty(TIME_PROPERTY);
        } else {
            System.setProperty(TIME_PROPERTY, hhmm);
        }
    }

    public static int port() {
        return Integer.parseInt(System.getProperty(PORT_PROPERTY));
    }

    /** The project folder (Surefire's basedir, else the working folder). */
    public static File projectDir() {
        return new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
    }

    public static File storageRoot() {
        return new File(projectDir(), "target/standin/storage");
    }

    /** The bucket's schedule database, as the Firebase Storage stand-in maps gs://B + P to root/B/P. */
    public static File bucketDatabase() {
        String bucket = Constants.FCM_ProjectURL.substring("gs://".length());
        return new File(storageRoot(), bucket + "/" + Constants.RT_FCM_BUCKET_NAME + "/busDataRT");
    }

    /** (Re)builds the bucket's schedule database from stubs/schedule.sql; its dates count from today. */
    public static File buildBucket() throws Exception {
        File db = bucketDatabase();
        db.getParentFile().mkdirs();
        File fresh = new File(db.getParentFile(), "busDataRT.new");
        buildDatabase(fresh);
        Files.move(fresh.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return db;
    }

    /** Writes a schedule database built from stubs/schedule.sql to the file. */
    public static void buildDatabase(File out) throws Exception {
        out.delete();
        String sql = new String(Files.readAllBytes(new File(projectDir(), "stubs/schedule.sql").toPath()), StandardCharsets.UTF_8);
        try (Connection c = Schedule.connect(out); Statement st = c.createStatement()) {
            st.executeUpdate(sql);
        }
    }

    /** Runs one SQL statement (values as ? parameters) on a database file, e.g. to age a schedule. */
    public static void execute(File db, String sql, Object... args) throws Exception {
        try (Connection c = Schedule.connect(db); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            st.execute();
        }
    }

    /**
     * The link is one per machine: a second Maven run would re-point it, so one JVM at a time holds it
     * (the lock lasts until the JVM ends; the channel is kept in the system properties, shared by the sandboxes).
     */
    private static void lockDeviceDataDir() throws IOException {
        synchronized (System.class) {
            if (System.getProperties().get(LOCK_PROPERTY) == null) {
                FileChannel channel = FileChannel.open(Paths.get(DEVICE_DATA_DIR + ".lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                channel.lock();
                System.getProperties().put(LOCK_PROPERTY, channel);
            }
        }
    }

    /**
     * Gives the app the device's data folder layout: DownloadFirebase and FavouriteDatabaseHelper
     * use /data/data/<package>/databases/, DatabaseHelper dataDir + "/databases/", SQLiteOpenHelper
     * getDatabasePath. The device path becomes a link to the test's own (fresh) data folder and
     * dataDir names it. Call in the Robolectric test before the first activity starts.
     */
    public static void prepareAppData() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Path device = Paths.get(DEVICE_DATA_DIR), real = app.getDataDir().toPath().toAbsolutePath();
        try {
            Files.createDirectories(device.getParent());
            lockDeviceDataDir();
            if (Files.isSymbolicLink(device)) {
                Files.delete(device);
            } else if (Files.exists(device)) {
                delete(device.toFile());
            }
            Files.createSymbolicLink(device, real);
        } catch (IOException e) {
            throw new IOException("the app's fixed data path needs a writable " + device.getParent()
                    + " (e.g. sudo mkdir -p /data/data && sudo chmod a+rwx /data/data)", e);
        }
        for (File f : real.toFile().listFiles()) {
            if (f.getName().equals("databases") || f.getName().equals("files")) delete(f);
        }
        app.getApplicationInfo().dataDir = DEVICE_DATA_DIR;
    }

    /**
     * Puts a copy of the bucket's database where the app keeps the one it downloaded, as after an
     * earlier run (call after prepareAppData). Returns the app's copy.
     */
    public static File installBucketDatabase() throws IOException {
        File db = new File(DEVICE_DATA_DIR + "/databases/" + Constants.FIXED_DB_NAME);
        db.getParentFile().mkdirs();
        Files.copy(bucketDatabase().toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return db;
    }

    /** The unique codes the app's server keeps, each with its FCM token ("" until one is sent). */
    public static Map<String, String> registeredCodes() throws Exception {
        JSONObject codes = new JSONObject(get("/standin/codes"));
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> it = codes.keys(); it.hasNext(); ) {
            String code = it.next();
            map.put(code, codes.getString(code));
        }
        return map;
    }

    /** The next n codes the app asks for are found already taken (by another device). */
    public static void takeNextCodes(int n) throws Exception {
        get("/standin/takecodes?n=" + n);
    }

    /** The next n requests to this path (e.g. "/busbuddy/ottawa/1.0/backup.php") fail with HTTP 500. */
    public static void failNext(String path, int n) throws Exception {
        get("/standin/fail?path=" + path + "&n=" + n);
    }

    /**
     * From now on (until the next start) the real-time side reports the trip with this id of the
     * bucket's schedule with this trip_sr: 1 added (not in the app's schedule), 3 cancelled.
     */
    public static void tripStatus(String tripId, int tripSr) throws Exception {
        get("/standin/tripstatus?id=" + URLEncoder.encode(tripId, StandardCharsets.UTF_8) + "&sr=" + tripSr);
    }

    private static String get(String path) throws IOException {
        try (InputStream in = new URL("http", "127.0.0.1", port(), path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) delete(c);
        }
        f.delete();
    }

    private static void installRouting() throws IOException {
        if (System.getProperty(ROUTING_PROPERTY) != null) return;
        // made before the factory exists, so it keeps the JDK's own http handler
        final URL base = new URL("http", "127.0.0.1", port(), "/");
        URL.setURLStreamHandlerFactory(protocol ->
                protocol.equals("http") || protocol.equals("https") ? new Routing(base, protocol) : null);
        System.setProperty(ROUTING_PROPERTY, "installed");
    }

    /** Opens plain HTTP connections to the stand-in server for the services' hosts; refuses others. */
    private static final class Routing extends URLStreamHandler {
        private final URL base;
        private final String protocol;

        Routing(URL base, String protocol) {
            this.base = base;
            this.protocol = protocol;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String host = u.getHost().toLowerCase(Locale.ROOT);
            boolean server = host.equals("127.0.0.1") && u.getPort() == base.getPort();
            if (!server && !HOSTS.contains(host)) {
                throw new IOException("stand-in network: " + u.getHost() + " cannot be reached here");
            }
            URLConnection c = new URL(base, u.getFile()).openConnection();
            if (!server) {
                c.setRequestProperty("X-Forwarded-Host", host);
                c.setRequestProperty("X-Forwarded-Proto", protocol);
            }
            return c;
        }

        @Override
        protected int getDefaultPort() {
            return protocol.equals("https") ? 443 : 80;
        }

        @Override
        protected InetAddress getHostAddress(URL u) {
            return null;   // URL.equals / hashCode without DNS look-ups
        }
    }
}
