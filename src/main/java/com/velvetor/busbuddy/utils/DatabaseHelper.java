/*
 * Manages the on-device SQLite schedule database and a separate shapes database, and reads transit
 * data from them into caller-supplied lists and maps. createHelper builds the single shared
 * instance, and setupDatabase either opens an existing file that is no more than 180 days old or
 * reports that a fresh copy is needed, which copyDataBase writes from the bundled asset. Several
 * readers also keep results in fields that later lookups depend on: tripIDMapping, dataLists,
 * allBusRoutes and dateScheduleExpires. Call order therefore matters: createDataList before
 * readRouteIndex, readRouteIndex before newRouteIDforOldRouteID, and getDailySchedule before the
 * expiry getters.
 */
package com.velvetor.busbuddy.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.velvetor.busbuddy.BusRoutes;
import com.velvetor.busbuddy.Constants;
import com.velvetor.busbuddy.DataModel;
import com.velvetor.busbuddy.R;
import com.velvetor.busbuddy.RouteInfo;
import com.velvetor.busbuddy.Stops;
import com.velvetor.busbuddy.TripDetails;
import com.velvetor.busbuddy.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper {
    private Context myContext;
    /**
     * scheduleDB serves every query method; shapedDB is opened only by openShapesDB and is closed
     * again at the end of getAllShapes.
     */
    private SQLiteDatabase scheduleDB, shapedDB;
    /**
     * Set only after openDatabase gets a non-null handle, and cleared by closeDatabase;
     * getDatabase reads it to decide whether to reopen.
     */
    private boolean databaseOpen;
    private DownloadFirebase fDownload;
    /**
     * Written to both the "dbVersion" and "newDbVersion" preferences whenever the bundled asset is
     * copied into place.
     */
    private String dbNameInAssets = "97";
    /**
     * Keyed by "number-name" without the route id, so it aliases the map passed to getAllRoutes
     * and is read back in readRouteDirection.
     */
    private HashMap<String, BusRoutes> allBusRoutes;
    /**
     * Rows are appended in EntryIndex order, so a row's position in this list is the index that
     * getStopsForRoute and getTimesForRoute expect.
     */
    private List<String[]> dataLists;
    /**
     * Maps an old route id to a new one; readRouteIndex replaces it with a fresh map on every
     * call.
     */
    private HashMap<String, String> tripIDMapping;
    /**
     * Ends with "/" and is set by setupDatabase; every file path is built by appending a name to
     * it, so setupDatabase must run before any open or copy.
     */
    private String pathToDB;
    /**
     * Holds the last Date read by getDailySchedule, as the raw text that getDateScheduleExpires
     * parses with the yyyyMMdd pattern.
     */
    private String dateScheduleExpires;
    private int oldToNewMapping[];
    /**
     * Each createHelper call replaces this, and getInstance returns null until the first such
     * call.
     */
    private static DatabaseHelper instance;
    
    public DatabaseHelper(Context ctx) {
        myContext = ctx;
    }
    
    /**
     * If the schedule file is absent, this prints a message and returns without opening, so
     * scheduleDB keeps whatever value it had before.
     */
    private void checkAndOpenDatabase() {
        // open the schedule database.
        File f = new File(pathToDB + Constants.FIXED_DB_NAME);
        if (f.exists() == false) {
            System.out.println("FATAL - can't copy db from assets");
            return;
        }
        
        openDatabase();
        
    }
    
    /**
     * Returns true only when an existing file was young enough and has been opened; false tells
     * the caller the database still has to be provided, for example by copyDataBase into the
     * directory ensured below.
     */
    private boolean setupDatabase() {
        pathToDB = myContext.getApplicationInfo().dataDir + "/databases/";
        File f = new File(pathToDB + Constants.FIXED_DB_NAME);
        if (f.exists() == true) {
            Date lastModified = new Date(f.lastModified());
            long lastModifiedms = lastModified.getTime();
            // Age in seconds; the limit below is 180 * 86,400 = 15,552,000 s, so a file modified
            // 200 days ago (17,280,000 s) is removed and the method falls through to return false.
            double diff = (System.currentTimeMillis() - lastModifiedms) / 1000.0;
            
            // if greater than 180 days old - redownload
            if (diff > 180 * 24 * 60 * 60) {
                myContext.deleteDatabase(pathToDB + Constants.FIXED_DB_NAME);
            } else {
                checkAndOpenDatabase();
                System.out.println("File last modified @ : "
                        + lastModified.toString());
                return true;
            }
        }
        
        // Makes sure the databases directory exists so a later FileOutputStream on pathToDB plus
        // the file name can create its file; mkdir creates only this last directory level.
        f = new File(pathToDB);
        if (!f.isDirectory() || !f.exists()) {
            f.mkdir();
        }
        return false;
    }
    
    public static boolean createHelper(Context ctx) {
        instance = new DatabaseHelper(ctx);
        
        // The boolean from setupDatabase is passed straight back, so callers learn from it whether
        // a copy or download is still required.
        return instance.setupDatabase();
    }
    
    public static DatabaseHelper getInstance() {
        return instance;
    }
    
    /**
     * The flags include no read-only bit, so the file opens for writing, which the CREATE INDEX
     * below depends on.
     */
    public void openDatabase() {
        
        scheduleDB = SQLiteDatabase.openDatabase(pathToDB + Constants.FIXED_DB_NAME, null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        
        if (scheduleDB != null) {
            System.out.println("Successfully opened the database");
            // The index serves getRouteInfo's lookup by oldRouteID; IF NOT EXISTS turns it into a
            // no-op on every open after the first.
            scheduleDB.execSQL("CREATE INDEX IF NOT EXISTS Rindex on RouteIndex(OldRouteID)");
            databaseOpen = true;
        } else {
            System.out.println("Failed to open database");
        }
        
    }
    
    public void openShapesDB() {
        
        shapedDB = SQLiteDatabase.openDatabase(pathToDB + "shapes", null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        
        if (shapedDB != null) {
            System.out.println("Successfully opened the shapes db");
        } else {
            System.out.println("Failed to open shapes db ");
        }
        
    }
    
    /**
     * scheduleDB is not set to null here; because the flag is cleared, getDatabase will reopen the
     * file on its next call.
     */
    public void closeDatabase() {
        if (scheduleDB != null) {
            scheduleDB.close();
        }
        databaseOpen = false;
    }
    
    private SQLiteDatabase getDatabase() {
        if (databaseOpen == true && scheduleDB != null) {
            return scheduleDB;
        } else {
            openDatabase();
            return scheduleDB;
        }
    }
    
    /**
     * Converts the stored yyyyMMdd text into a long form made of the month name, day and year,
     * with the month named in the device's default locale; if parsing fails, goal keeps its
     * initial value and the current date is formatted instead.
     */
    public String getDateScheduleExpires() {
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat outFormat = new SimpleDateFormat("MMMM dd, yyyy");
        Date goal = new Date();
        try {
            goal = inFormat.parse(dateScheduleExpires);
        } catch (ParseException e) {
            
            e.printStackTrace();
        }
        System.out.println("Old Format :   " + inFormat.format(goal));
        System.out.println("New Format :   " + outFormat.format(goal));
        
        return outFormat.format(goal);
        
        
    }
    
    public String getSimpleExpiryDate() {
        return dateScheduleExpires;
    }
    
    /**
     * Appends one Stops per row of Stops to sList and asks DataModel whether each stop code lies
     * in a major station; scheduleDB must already be open.
     */
    public void getAllStops(List<Stops> sList) {
        
        
        DataModel dm_s = DataModel.getInstance();
        int count;
        
        SQLiteDatabase db = scheduleDB;
        
        count = recordCount("Stops");
        count = count / 100;
        
        Cursor cursor = db.rawQuery("SELECT  stopID, stopCode, StopName,   StopLat, StopLong FROM Stops", null);
        
        if (cursor.moveToFirst()) {
            do {
                String stopID = cursor.getString(0);
                String stopCode = cursor.getString(1);
                String name = cursor.getString(2);
                double lat = cursor.getDouble(3);
                double lon = cursor.getDouble(4);
                
                Stops s = new Stops(name, stopID, stopCode, "", lat, lon);
                sList.add(s);
                s.setInMajorStation(dm_s.isStopInMajorStation(stopCode));
                
            } while (cursor.moveToNext());
            cursor.close();
        }
    }
    
    /**
     * Fills tw from stop code to station name; if two rows share a stop code, the later row wins.
     */
    public void readTransitWayStations(HashMap<String, String> tw) {
        
        SQLiteDatabase db = scheduleDB;
        
        Cursor cursor = db.rawQuery("SELECT  stopCode, Stationname FROM TransitWay", null);
        
        if (cursor.moveToFirst()) {
            do {
                String stopCode = cursor.getString(0);
                String station = cursor.getString(1);
                tw.put(stopCode, station);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    
    /**
     * Groups AllBusTrips rows by number, name and route_id into one BusRoutes each, appends new
     * groups to rList, and records each row's schedule against its comma-split trip ids. For
     * example, rows (N, X, S1, "a,b", r) and (N, X, S2, "c", r) give a single route whose
     * allTripIDs holds S1→[a,b] and S2→[c]. After reading, rList is sorted and directions and
     * colours are set.
     */
    public void getAllRoutes(List<BusRoutes> rList, HashMap<String, String[]> tp, HashMap<String, BusRoutes> haveAllroutes) {
        System.out.println("LIFECYCLE: getAllRoutes");
        int count;
        allBusRoutes = haveAllroutes;
        
        // Index i of the English array must correspond to index i of the French array, because the
        // two are paired by position.
        HashMap<String, String> frenchTypes = new HashMap<>();
        String[] engBusTypes = new String[]{"Frequent", "Limited Local", "Line 1", "Line 2", "Line 3", "Line 4", "Local", "Rapid", "Connexion", "Shuttle"};
        String[] frenchBusTypes = new String[]{"Fréquent", "Local limité", "Ligne 1", "Ligne 2", "Ligne 3", "Ligne 4", "Local", "Rapide", "Connexion", "Navette"};
        
        for (int i = 0; i < engBusTypes.length; i++) {
            frenchTypes.put(engBusTypes[i], frenchBusTypes[i]);
        }
        
        
        // This local map shadows the field of the same name, which is why the field is reached
        // through this. further down.
        HashMap<String, Boolean> allBusRoutes = new HashMap<>();
        HashMap<String, BusRoutes> hmBusRoute = new HashMap<>();
        BusRoutes br = new BusRoutes("", "");
        
        
        SQLiteDatabase db = scheduleDB;
        
        count = recordCount("AllBusTrips");
        count = count / 100;
        
        Cursor cursor = db.rawQuery("SELECT  BusNumber, BusName, Schedule, RouteList, route_id from AllBusTrips", null);
        
        if (cursor.moveToFirst()) {
            do {
                String busNumber = cursor.getString(0);
                String busName = cursor.getString(1);
                String schedule = cursor.getString(2);
                String routeList = cursor.getString(3);
                String route_id = cursor.getString(4);
                // Inside a do-while, continue jumps to the moveToNext condition, so the loop still
                // moves on to the next row.
                if (busNumber.equals("SNOW")) {
                    continue;
                }
                
                // get the bustype from OCRoute info
                Cursor curInfo = db.rawQuery("Select Type, BackgroundColor, TextColor from OCrouteinfo where Route = ?", new String[]{busNumber});
                
                String busType = "";
                String backgroundColor = "#00111111";
                String textColor = "#00111111";
                if (curInfo.moveToFirst()) {
                    busType = curInfo.getString(0);
                    // With the French language resource, an English type that has no entry in
                    // frenchTypes becomes null.
                    if (myContext.getResources().getString(R.string.service_update_language).equals("F")) {
                        busType = frenchTypes.get(busType);
                    }
                    backgroundColor = curInfo.getString(1);
                    textColor = curInfo.getString(2);
                }
                curInfo.close();
                
                String busNo = busNumber + "-" + busName;
                // Grouping uses route_id but the shared map uses busNo, so two groups that differ
                // only in route_id both stay in rList while the later one replaces the earlier in
                // the map.
                String busIdKey = busNumber + "|" + busName + "|" + route_id;
                
                br = hmBusRoute.get(busIdKey);
                if (br == null) {
                    allBusRoutes.put(busNo, true);
                    br = new BusRoutes(busNumber, busName);
                    hmBusRoute.put(busIdKey, br);
                    rList.add(br);
                    br.setExtraInfo(busType, backgroundColor, textColor);
                    br.route_id = route_id;
                    this.allBusRoutes.put(busNo, br);
                }
                
                String[] routes = routeList.split(",");
                // If the same schedule appears twice for one group, the later row's array replaces
                // the earlier.
                br.allTripIDs.put(schedule, routes);
            } while (cursor.moveToNext());
            cursor.close();
        }
        
        Collections.sort(rList, ROUTE_COMPARATOR);
        
        // This works on the list that DataModel.getRoutes returns, not on rList directly.
        setBusDirectionandType();
        
        hmBusRoute.clear();
    }

    /**
     * Compares the sort key from Utility with the route name appended; because plain
     * String.compareTo is used, routes with equal keys fall back to alphabetical order by name.
     */
    private static Comparator<BusRoutes> ROUTE_COMPARATOR =
                    new Comparator<BusRoutes>() {
                        @Override
                        public int compare(BusRoutes left, BusRoutes right) {
                            String lOrder = Utility.getRouteNumberForSort(left);
                            String rOrder = Utility.getRouteNumberForSort(right);
                            lOrder += left.getRouteName();
                            rOrder += right.getRouteName();
                            return lOrder.compareTo(rOrder);
                        }
                    };

    /**
     * Rebuilds tripIDMapping from RouteIndex and then appends the Lists rows into dataLists, so
     * createDataList must already have supplied that list.
     */
    public void readRouteIndex(HashMap<String, String> idx, HashMap<String, RouteInfo> tripIDRouteInfo) {
        int count;
        memDump("start of ReadRouteIndex");
        
        
        count = recordCount("RouteIndex");
        tripIDMapping = new HashMap<String, String>();
        count = count / 100;
        
        String dataBuffer = "";
        Cursor cursor = scheduleDB.rawQuery("SELECT  oldRouteID, newRouteID from RouteIndex", null);
        
        if (cursor.moveToFirst()) {
            do {
                String oldID = cursor.getString(0);
                String newID = cursor.getString(1);
                
                // When an old id occurs more than once, the newID from the last row read is kept.
                tripIDMapping.put(oldID, newID);
                
                
            } while (cursor.moveToNext());
        }
        cursor.close();
        System.out.format("total bytes read for routeindex = %d\n", dataBuffer.length());
        memDump("after cusor.close");
        
        
        readLists();
        
        memDump("after ReadLists");
        
        
    }
    
    /**
     * Returns the first RouteIndex row matching oldRouteID, or null when there is none; the index
     * created in openDatabase supports this lookup.
     */
    public RouteInfo getRouteInfo(String oldRouteID) {
        String query = "SELECT  oldRouteID, newRouteID, RouteStartTime, HeadSign";
        query += " from RouteIndex WHERE oldRouteID = ?";
        Cursor cursor = scheduleDB.rawQuery(query, new String[]{String.valueOf(oldRouteID)});
        
        if (cursor.moveToFirst()) {
            RouteInfo ri = new RouteInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
            
            cursor.close();
            return ri;
        }
        cursor.close();
        return null;
    }
    
    /**
     * Looks only in the in-memory map from readRouteIndex, and returns null for an id that is not
     * in it.
     */
    public String newRouteIDforOldRouteID(String oldRouteId) {
        String newRoute = tripIDMapping.get(oldRouteId);
        
        if (newRoute == null) {
            System.out.println("New route id = null");
        }
        return newRoute;
    }
    
    
    /**
     * The reference is kept rather than copied, so rows that readLists adds become visible in the
     * caller's list.
     */
    public void createDataList(List<String[]> lst) {
        dataLists = lst;
        
    }
    
    /**
     * Rows are ordered by EntryIndex so that, starting from an empty list, position 0 holds the
     * lowest EntryIndex row and so on.
     */
    private void readLists() {
        int count;
        
        count = recordCount("Lists");
        count = count / 100;
        
        Cursor cursor = scheduleDB.rawQuery("SELECT    List from Lists ORDER BY EntryIndex", null);
        
        
        if (cursor.moveToFirst()) {
            do {
                String stops = cursor.getString(0);
                String[] list = stops.split(",");
                dataLists.add(list);
                
            } while (cursor.moveToNext());
            cursor.close();
            
        }
        
        
    }
    
    
    /**
     * Appends one TripDetails per NewRouteTable row in NewRouteID order, so list position follows
     * that ordering; Stops and Times are read as integers.
     */
    public void readTripDetails(List<TripDetails> trips) {
        int count;
        
        count = recordCount("NewRouteTable");
        count = count / 100;
        
        Cursor cursor = scheduleDB.rawQuery("SELECT    Stops, Times, headsign from NewRouteTable ORDER BY NewRouteID", null);
        
        if (cursor.moveToFirst()) {
            do {
                int stops = cursor.getInt(0);
                int times = cursor.getInt(1);
                String headSign = cursor.getString(2);
                
                TripDetails td = new TripDetails(stops, times);
                td.setHeadSign(headSign);
                trips.add(td);
                
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    
    
    /**
     * Because rows are sorted by Date and each one overwrites dateScheduleExpires, the field ends
     * up holding the greatest date in the table's text ordering, which is also saved as the
     * "expire" preference. On an empty table the field keeps its previous value.
     */
    public void getDailySchedule(HashMap<String, String[]> ds) {
        
        Cursor cursor = scheduleDB.rawQuery("SELECT    Date, ScheduleID from DaySchedule ORDER BY Date ", null);
        
        if (cursor.moveToFirst()) {
            do {
                String date = cursor.getString(0);
                String daySched = cursor.getString(1);
                
                // The ScheduleID text is split on commas; a repeated date keeps the last row's
                // array.
                ds.put(date, daySched.split(","));
                dateScheduleExpires = date;
                
            } while (cursor.moveToNext());
        }
        cursor.close();
        System.out.format("schedule expires on %s\n", dateScheduleExpires);
        DataModel dm = DataModel.getInstance();
        dm.setPreference("expire", dateScheduleExpires);
    }
    
    /**
     * Both this and getTimesForRoute return the same dataLists row for an index, and List.get
     * throws for an index outside the list.
     */
    public String[] getStopsForRoute(Integer index) {
        
        return dataLists.get(index);
    }
    
    public String[] getTimesForRoute(Integer index) {
        return dataLists.get(index);
        
    }
    
    
    private int recordCount(String tableName) {
        return recordCount(tableName, null);
    }
    
    // tableName may carry a where clause whose placeholders are bound from args
    private int recordCount(String tableName, String[] args) {
        int count = 0;
        String query = "Select count(*) from " + tableName;
        
        Cursor cursor = scheduleDB.rawQuery(query, args);
        
        
        cursor.moveToFirst();
        count = cursor.getInt(0);

        cursor.close();
        return count;
    }
    
    /**
     * After scanning Direction, any route in DataModel that still has no direction name gets
     * Utility.setBusColors with an empty string.
     */
    public void readRouteDirection() {
        int count;
        
        count = recordCount("Direction");
        count = count / 100;
        
        Cursor cursor = scheduleDB.rawQuery("SELECT   RouteNumber, RouteLabel, Direction, RouteType from Direction", null);
        
        if (cursor.moveToFirst()) {
            do {
                String busNumber = cursor.getString(0);
                String busLabel = cursor.getString(1);
                String busDirection = cursor.getString(2);
                int busType = cursor.getInt(3);
                
                String key = busNumber + "-" + busLabel;
                BusRoutes br = allBusRoutes.get(key);
                
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        
        List<BusRoutes> brList = DataModel.getInstance().getRoutes();
        for (BusRoutes br : brList) {
            if (br.getDirectionName() == null) Utility.setBusColors(br, "");

        }
    }
    
    /**
     * First loads each route's direction id from RouteDirection, then runs a Direction lookup per
     * route, and finally gives colours to routes that have no direction name.
     */
    private void setBusDirectionandType() {
        SQLiteDatabase db = scheduleDB;
        readBusDirection(db);

        List<BusRoutes> brList = DataModel.getInstance().getRoutes();
        for (BusRoutes brin : brList) {
            int direction = brin.getDirection();
            String stmt = "SELECT direction, RouteType ";
            stmt += "  from Direction   where RouteNumber = ? AND DirectionID = %d";
            // The direction is formatted into the SQL text with %d, and Locale.US keeps its digits
            // ASCII; the route number is bound as an argument instead.
            stmt = String.format(Locale.US, stmt, direction);
            
            Cursor cursor = db.rawQuery(stmt, new String[]{String.valueOf(brin.getBusRouteNumber())});
            
            cursor.moveToFirst();
            cursor.close();
        }
        
        
        List<BusRoutes> brL = DataModel.getInstance().getRoutes();
        for (BusRoutes brin : brL) {
            if (brin.getDirectionName() == null) Utility.setBusColors(brin, "");

        }
        
    }
    
    /**
     * Runs one query per route keyed by its bus key; a route with no RouteDirection row keeps the
     * direction it already had.
     */
    private void readBusDirection(SQLiteDatabase db) {
        List<BusRoutes> brList = DataModel.getInstance().getRoutes();
        for (BusRoutes brin : brList) {
        
            String bk = brin.getBusKey();
            String stmt = "SELECT direction  ";
            stmt += " from RouteDirection  where busKey = ?";
            
            
            Cursor cursor = db.rawQuery(stmt, new String[]{String.valueOf(bk)});
            
            if (cursor.moveToFirst()) {
                brin.setDirection(cursor.getInt(0));
                
            }
            cursor.close();
            
        }
        
        
    }
    
    /**
     * Returns "" when newRouteID has no shapeIndex row.
     */
    public String getShapeID(String tid) {
        String shapeID = "";
        Cursor c = scheduleDB.rawQuery("Select ShapeID from shapeIndex where newRouteID=?", new String[]{String.valueOf(tid)});
        if (c.moveToFirst()) {
            shapeID = c.getString(0);
        }
        c.close();
        return shapeID;
    }
    
    /**
     * Finds the shape id for the trip and then that shape's encoded polyline; returns "" if either
     * lookup finds no row.
     */
    public String getEncodedPath(String tid) {
        String encodedPolyLine = "";
        String shapeID = "";
        String stmt = "Select ShapeID from shapeIndex where newRouteID=?";
        Cursor c = scheduleDB.rawQuery(stmt, new String[]{String.valueOf(tid)});
        if (c.moveToFirst()) {
            shapeID = c.getString(0);
        }
        c.close();
        
        
        if (shapeID.length() == 0) {
            return "";
        }  else {
            c = scheduleDB.rawQuery("Select encodedPath from ShapePath where ShapeID=?", new String[]{shapeID});
            if (c.moveToFirst()) {
                encodedPolyLine = c.getString(0);
            }
            c.close();
            return encodedPolyLine;
        }
    }
    
    /**
     * Opens the shapes file, decodes each stored polyline, simplifies it with PolyUtil.simplify at
     * a tolerance of 2 metres, re-encodes it, and prints the total encoded length before and
     * after. The shapes database is closed at the end, so every call opens it again.
     */
    public void getAllShapes() {
        openShapesDB();
        Cursor c = shapedDB.rawQuery("SELECT shapeID, encodedPath from ShapePath", null);
        int totalEntries = 0;
        int oldLength = 0;
        int newLength= 0;
        // take latlng list
        // reduce
        // create encoded path and count chars
        if (c.moveToFirst()) {
            do {
                totalEntries++;
                String entry = "%s,%d,%d,%s";
                String shapeID = c.getString(0);
                String encodedPath = c.getString(1);
                oldLength += encodedPath.length();
                List<LatLng> latLngList = PolyUtil.decode(encodedPath);
                List<LatLng> reducedList = PolyUtil.simplify(latLngList, 2);
                String newEncodedPath = PolyUtil.encode(reducedList);
                newLength += newEncodedPath.length();
                
                String.format(Locale.CANADA, entry, shapeID, latLngList.size(), reducedList.size(), newEncodedPath);
                
            } while (c.moveToNext());
            
        }
        c.close();
        shapedDB.close();
        System.out.println("ENCODED ENTRIES = " + totalEntries);
        System.out.println("NEW ENCODED LENGTH  " + newLength + "  OLD ENCODED LENGTH  " + oldLength);
    }
    
    /**
     * SQLite table names ignore case, so the count from CATEGORY matches the rows of Category and
     * the array is sized to fit them; an empty table yields a zero-length array.
     */
    public String[] readLandmarkCategories() {
        
        int count = recordCount("CATEGORY");
        
        String[] catList = new String[count];
        Cursor cursor = scheduleDB.rawQuery("SELECT category from Category", null);
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                String category = cursor.getString(0);
                catList[i] = category;
                i++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        return catList;
        
    }
    
    /**
     * The same where-clause text and the same bound category are used for both the count and the
     * select, so the array size matches the number of rows returned.
     */
    public String[] readLandmarks(String category) {
        String catList = "Landmarks where category = ?";
        String[] args = new String[]{String.valueOf(category)};
        
        int count = recordCount(catList, args);
        
        String[] entries = new String[count];
        String query = "SELECT  landmark from " + catList;
        Cursor cursor = scheduleDB.rawQuery(query, args);
        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                String lm = cursor.getString(0);
                entries[i] = lm;
                i++;
            } while (cursor.moveToNext());
        }
        
        cursor.close();
        
        return entries;
        
    }
    
    
    /**
     * Saves the version preferences, then overwrites the schedule file at pathToDB with the
     * bundled busData asset; setupDatabase must already have set pathToDB and created the
     * directory.
     */
    public void copyDataBase() throws IOException {
        DataModel dm = DataModel.getInstance();
        dm.setPreference("dbVersion", dbNameInAssets);
        dm.setPreference("newDbVersion", dbNameInAssets);
        dm.setPreference("NO LOCATION", false);
        // Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open("busData");
        
        // Path to the just created empty db
        String outFileName = pathToDB + Constants.FIXED_DB_NAME;
        
        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        
        // transfer bytes from the input file to the output file
        
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, and the > 0 test ends the copy loop there.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        
        // Close the streams
        myInput.close();
        myOutput.flush();
        myOutput.close();
        
    }
    
    private void downloadScheduleFile() {
        // Runs the base download handling first and then, only when data actually arrived, reopens
        // the database, which checkAndOpenDatabase guards with a check that the file exists.
        fDownload = new DownloadFirebase(null, false, myContext) {
            @Override
            public void onDatabaseDownloaded(String serverVersion, boolean dataDownloaded) {
                super.onDatabaseDownloaded(serverVersion, dataDownloaded);
                if (dataDownloaded == true) {
                    DatabaseHelper.this.checkAndOpenDatabase();
                }
            }
        };
        fDownload.downloadScheduleFile();
    }


    private void memDump(String tag) {
        
    }
}
