/*
 * Copies a prebuilt SQLite schedule database from the app's assets into the app's databases
 * directory when no usable copy is there, then reads its tables into lists and maps that the
 * caller supplies. createDataBase must run before any read: it checks the file with checkDataBase
 * and, if needed, lets SQLiteOpenHelper create a file that copyDataBase then overwrites. The read
 * methods use the helper's cached connection from getReadableDatabase, while openDataBase keeps a
 * separate handle in myDataBase that close also releases. Some reads depend on earlier calls:
 * getAllRoutes stores the route map used by readRouteDirection, and readRouteIndex needs
 * createDataList first because readLists appends into that list.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SQliteDatabaseHelper extends SQLiteOpenHelper{
	 
    //The Android's default system path of your application database.
    private String pathToDB;
    /**
     * DB_NAME and FIXED_DB_NAME are static, so each constructor call overwrites them for every
     * instance; all file paths below are built from FIXED_DB_NAME.
     */
    private static String DB_NAME;
    private static String FIXED_DB_NAME;
    /**
     * Suffix of the asset name copyDataBase opens ("dbVersion-97"), and the value it writes to the
     * dbVersion and newDbVersion preferences.
     */
    private String dbNameInAssets="97";// initial version of db 
    private SQLiteDatabase myDataBase; 
    private List<String[]> dataLists;
    /**
     * Filled by readRouteIndex: the index is an old route ID read as hex after its first
     * character, and the value is the numeric new route ID.
     */
    private int oldToNewMapping[];
    String dateScheduleExpires;
    HashMap<String, BusRoutes> allBusRoutes;
	/**
	 * Orders routes by a key made of the route number zero-padded to three digits followed by the
	 * route name, so "7" becomes "007" and sorts before "12" ("012"), and routes with equal
	 * numbers fall back to name order. "SNOW" is kept as is, and because 'S' compares above every
	 * digit it sorts after the numeric routes. Any other non-numeric route number makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	private static Comparator <BusRoutes> ROUTE_COMPARATOR=new Comparator<BusRoutes>(){
		public int compare(BusRoutes br1, BusRoutes br2)
		{
			String id1, id2;
			if (br1.getRouteNumber().equals("SNOW")) {
				id1 = "SNOW";
			} else {
				id1 = String.format(Locale.US, "%03d", Integer.parseInt(br1.getRouteNumber()));
			}
			if (!br2.getRouteNumber().equals("SNOW")){
				id2 = String.format(Locale.US, "%03d", Integer.parseInt(br2.getRouteNumber()));
			} else {
				id2 = "SNOW";
			}
			String p1 = id1 + br1.getRouteName();
			String p2 = id2 + br2.getRouteName();
			return p1.compareTo(p2);
		}
	};
    private Context myContext;
     
    /**
     * Constructor
     * Takes and keeps a reference of the passed context in order to access to the application assets and resources.
     * @param context
     */
    public SQliteDatabaseHelper(Context context, String dbName) {
         
        // Version 21 is passed to SQLiteOpenHelper, but the schema comes from the copied asset
        // file, and onCreate, onUpgrade and onDowngrade do nothing with it.
        super(context, Constants.FIXED_DB_NAME, null, 21);
        this.myContext = context;
        DB_NAME = dbName;
        FIXED_DB_NAME = Constants.FIXED_DB_NAME;
        System.out.format("Database name = %s\n", dbName);
        String packName = context.getApplicationInfo().dataDir;
        String filesDir =context.getFilesDir().getAbsolutePath();
        pathToDB = "/data/data/" + context.getApplicationInfo().packageName + "/databases/";
        // Only this second assignment takes effect: the path becomes the app's data directory plus
        // "/databases/", which is where checkDataBase, copyDataBase and openDataBase look for
        // FIXED_DB_NAME.
        pathToDB = packName + "/databases/";
        System.out.format("database name = %s\n", pathToDB);
    }
   
    public SQLiteDatabase getdatabase() {
    	return myDataBase;
    }
    /**
     * Creates a empty database on the system and rewrites it with your own database.
     * */
    public void createDataBase() {
        boolean dbExist = checkDataBase();
        if(dbExist){
            //do nothing - database already exist
        	getReadableDatabase();
        	close();
        }else{
            //By calling this method and [empty] database will be created into the default system path of your application 
            //so we are gonna be able to overwrite that database with our database.
            this.getReadableDatabase();
            close();
            try {
				copyDataBase();
			} catch (IOException e) {
		        // A failed copy is not rethrown. The exception, its stack, and its cause's stack
		        // are written as text to the private file "stack.trace", and any failure to write
		        // that file is ignored too, so the caller gets no signal that the copy failed.
		        StackTraceElement[] arr = e.getStackTrace();
		        String report = e.toString()+"\n\n";
		        report += "--------- Stack trace ---------\n\n";
		        for (int i=0; i<arr.length; i++)
		        {
		            report += "    "+arr[i].toString()+"\n";
		        }
		        report += "-------------------------------\n\n";
	
		        report += "--------- Cause ---------\n\n";
		        Throwable cause = e.getCause();
		        if(cause != null) {
		            report += cause.toString() + "\n\n";
		            arr = cause.getStackTrace();
		            for (int i=0; i<arr.length; i++)
		            {
		                report += "    "+arr[i].toString()+"\n";
		            }
		        }
		        report += "-------------------------------\n\n";
	
		        try
		        {
		            FileOutputStream trace = myContext.openFileOutput("stack.trace", 
		                    Context.MODE_PRIVATE);
		            trace.write(report.getBytes());
		            trace.close();
		        }
		        catch(IOException i3) 
		        {
		        }
			}
		}
    }
 
    /**
     * Check if the database already exist to avoid re-copying the file each time you open the application.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
    	SQLiteDatabase checkDB = null;

    	try{
    	    String myPath = pathToDB +  FIXED_DB_NAME;
    	    File db = new File(myPath);
    	    if (!db.exists())
    	    		return false;
    	    Date d = new Date(db.lastModified());
            System.out.println("File last modified @ : "+ d.toString());
    	    // A file under 200000 bytes counts as missing, so createDataBase copies the asset
    	    // again; an empty file left by SQLiteOpenHelper falls into this case.
    	    if (db.length() < 200000) {
    	    	return false;
    	    }
    	    // An SQLiteException from a file that cannot be opened is swallowed and leaves checkDB
    	    // null, so the method returns false.
    	    checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    	}catch(SQLiteException e){
    	    //database does't exist yet.
    	}

    	if(checkDB != null){
    	    checkDB.close();
    	}

    	return checkDB != null ? true : false;
    	}
     
    /**
     * Copies your database from your local assets-folder to the just created empty database in the
     * system folder, from where it can be accessed and handled.
     * This is done by transferring byte stream.
     * */
    public void copyDataBase() throws IOException{
        //Open your local db as the input stream
    	String newName = "dbVersion-" + dbNameInAssets;
        // These preferences are written before the asset is opened, so an IOException during the
        // copy leaves them already set.
        DataModel.getInstance().setPreference("dbVersion", dbNameInAssets);
        DataModel.getInstance().setPreference("newDbVersion", dbNameInAssets);
        DataModel.getInstance().setPreference("NO LOCATION", false);
    	InputStream myInput = myContext.getAssets().open(newName);
 
        // Path to the just created empty db
        String outFileName = pathToDB + FIXED_DB_NAME;
         
        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
         
        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the stream; the
        // test also stops on a read of 0 bytes.
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }
        
        //Close the streams
        myInput.close();
        myOutput.flush();
        myOutput.close();
    }
 
    public void openDataBase() throws SQLException{
        //Open the database
        String myPath = pathToDB + FIXED_DB_NAME;
        // This handle is kept in myDataBase for getdatabase and close; the read methods below do
        // not use it and go through getReadableDatabase instead.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null,  SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // The index on RouteIndex(OldRouteID) serves the WHERE oldRouteID = ? lookup in
        // getRouteInfo, and IF NOT EXISTS lets every open run this statement without error.
        myDataBase.execSQL("CREATE INDEX IF NOT EXISTS Rindex on RouteIndex(OldRouteID)");
   }
 
    @Override
	public synchronized void close() {
    		// myDataBase stays null until openDataBase runs, hence the check; super.close then
    		// closes the connection cached by getReadableDatabase.
    		if (myDataBase != null) {
    			myDataBase.close();
    		}
    		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * This empty override replaces SQLiteOpenHelper's default, which throws when the file's
	 * version is newer than 21.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}


    public String getDateScheduleExpires() {
    	// dateScheduleExpires is parsed as yyyyMMdd and returned with the full month name, a
    	// two-digit day and the year, using the default locale. If parse throws ParseException, d
    	// keeps its initial value, the current time, so today's date is returned.
    	SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd");
    	SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM dd, yyyy");
    	Date d = new Date();
    	try {
			d = inputFormat.parse(dateScheduleExpires);
		} catch (ParseException e) {
			e.printStackTrace();
		}
    	System.out.println("Old Format :   " + inputFormat.format(d));
    	System.out.println("New Format :   " + outputFormat.format(d));
    	return outputFormat.format(d);
    }

	/*
	 * Returns the raw (yyyyMMdd) string of the schedule expiration date
	 */ 
	public String getSimpleExpiryDate() {
		return dateScheduleExpires;
	}
	/**
	 * Appends one Stops per row of the Stops table to stopList in query order; the fourth
	 * constructor argument is always the empty string.
	 */
	public void getAllStops(List<Stops> stopList){
		String BusQuery;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;

		int stopcount = recordCount("Stops")/100;

		BusQuery = "SELECT  stopID, stopCode, StopName,   StopLat, StopLong FROM Stops";
		cursor = db.rawQuery(BusQuery, null);

		if (cursor.moveToFirst()) {
			do {
				String stopID, stopCode, StopName;
				double stopLat, stopLong;
				stopID = cursor.getString(0);
				stopCode = cursor.getString(1);
				StopName = cursor.getString(2);
				stopLat = cursor.getDouble(3);
				stopLong = cursor.getDouble(4);
				Stops s = new Stops(StopName, stopID, stopCode, "", stopLat, stopLong);
				stopList.add(s);
			} while (cursor.moveToNext());
			cursor.close();
		}
	}

	public void readTransitWayStations(HashMap<String, String> wayStations) {
		String BusQuery;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;

		BusQuery = "SELECT  stopCode, Stationname FROM TransitWay";
		cursor = db.rawQuery(BusQuery, null);

		// When a stop code appears in more than one row, the station name from the later row is
		// the one kept.
		if (cursor.moveToFirst()) {
			do {
				String stopCode, StopName;
				stopCode = cursor.getString(0);
				StopName = cursor.getString(1);
				wayStations.put(stopCode, StopName);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	public void getAllRoutes(List<BusRoutes> routeList, HashMap<String, String[]> routeItineraries, HashMap<String, BusRoutes> busRoutes) {
		System.out.println("LIFECYCLE: getAllRoutes");
		// Stored so readRouteDirection can later look routes up by "number-name"; getAllRoutes
		// must therefore run before it.
		allBusRoutes = busRoutes;
		String BusQuery;
		HashMap<String, Boolean> routeTest = new HashMap<String, Boolean>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;

		int routeCount = recordCount("AllBusTrips")/100;

		BusQuery = "SELECT  BusNumber, BusName, Schedule, RouteList from AllBusTrips";
		cursor = db.rawQuery(BusQuery, null);

		if (cursor.moveToFirst()) {
			do {
				String busNumber, busName;
				String businfo, businfo2, direction, backgroundColor, textColor;
				String busSchedule;
				String routes;

				busNumber = cursor.getString(0);
				busName = cursor.getString(1);
				busSchedule = cursor.getString(2);
				routes = cursor.getString(3);
				// continue inside a do-while jumps to the moveToNext test, so the SNOW row is
				// skipped without ending the loop.
				if (busNumber.equals("SNOW")) {
					continue;  // Skip this record for the Snowroute
				}
				BusQuery = "Select Type, BackgroundColor, TextColor from OCrouteinfo where Route = '" + busNumber + "'";
				Cursor colorCursor = db.rawQuery(BusQuery, null);
				// When OCrouteinfo has no row for the route, direction is empty and both colors
				// are "#00111111", whose 00 alpha byte makes the color fully transparent.
				if (colorCursor.moveToFirst()) {
					direction  = colorCursor.getString(0);
					backgroundColor = colorCursor.getString(1);
					textColor = colorCursor.getString(2);
				} else {
					direction ="";
					backgroundColor = "#00111111";
					textColor = "#00111111";
				}
				colorCursor.close();
				businfo2 = busNumber + "-" + busName;
				// Only the first row for a given number and name creates a BusRoutes. For example,
				// rows "95","X" with schedules "A" and "B" give one route keyed "95-X" but two
				// itineraries, "95-X-A" and "95-X-B". A later row with the same schedule replaces
				// the earlier itinerary.
				if (!routeTest.containsKey(businfo2)) {
					routeTest.put(businfo2, true);
					BusRoutes busroute = new BusRoutes(busNumber, busName);
					routeList.add(busroute);
					busroute.setExtraInfo(direction, backgroundColor, textColor);
					busRoutes.put(businfo2, busroute);
				}
				businfo = busNumber + "-" + busName + "-" + busSchedule;
				// String.split drops trailing empty strings, so a RouteList ending in a comma
				// yields no empty last stop.
				String[] routeStops = routes.split(",");
				routeItineraries.put(businfo, routeStops);
			} while (cursor.moveToNext());
			cursor.close();
		}
		// Sorting happens once all rows are read; setBusDirectionandType then works on DataModel's
		// route list, not on routeList.
		Collections.sort(routeList, ROUTE_COMPARATOR);
		setBusDirectionandType();
	}

	public void readRouteIndex(HashMap<String, String> oldRoutes, HashMap<String, RouteInfo> routeInformation) {
		memDump("start of ReadRouteIndex");
		String rtInfoQuery;

		// The array size equals the row count, so every decoded index must be below that count, or
		// the store throws ArrayIndexOutOfBoundsException.
		int rtCount = recordCount("RouteIndex");

		oldToNewMapping = new int[rtCount];

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;

		rtInfoQuery = "SELECT  oldRouteID, newRouteID from RouteIndex";
		cursor = db.rawQuery(rtInfoQuery, null);

		int totalBytesRead = 0;
		if (cursor.moveToFirst()) {
			do
			{
				String oldrouteID = cursor.getString(0);
				String newrouteID = cursor.getString(1);
				// The first character of oldRouteID is dropped and the rest is read as
				// hexadecimal, so "R1A" gives index 26; newRouteID must be a decimal integer.
				int index = Integer.parseInt(oldrouteID.substring(1), 16);
				int route = Integer.parseInt(newrouteID);
				oldToNewMapping[index] = route;
			} while (cursor.moveToNext());
		}
		cursor.close();
		System.out.format("total bytes read for routeindex = %d\n", totalBytesRead);
		memDump("after cusor.close");

		// readLists appends into dataLists, so createDataList must be called before
		// readRouteIndex.
		readLists();
		memDump("after ReadLists");
	}

	public  RouteInfo getRouteInfo(String oldRouteID) {
		RouteInfo ri;
		String rtInfoQuery;
		SQLiteDatabase db = this.getReadableDatabase();
		rtInfoQuery = "SELECT  oldRouteID, newRouteID, RouteStartTime, HeadSign from RouteIndex WHERE oldRouteID = ?";
		// Returns a RouteInfo built from the first matching row, or null when no RouteIndex row
		// has that oldRouteID.
		Cursor cursor = db.rawQuery(rtInfoQuery, new String[] { String.valueOf(oldRouteID) });
		
		if (cursor.moveToFirst()) {
			ri = new RouteInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
			cursor.close();
			return ri;
		}
		cursor.close();
		return null;
	}


	public String newRouteIDforOldRouteID(String oldRouteID) {
		// Uses the same decoding as readRouteIndex, so "R1A" reads oldToNewMapping[26] and returns
		// its value as a decimal string. An index that no row filled returns "0", the array's
		// default, and readRouteIndex must have run first.
		String myinfo = oldRouteID.substring(1);
		int index = Integer.parseInt(myinfo, 16);
		int route = 0;
		route = oldToNewMapping[index];
		return String.format(Locale.US, "%d", route);
	}

	/**
	 * Keeps a reference to the caller's own list, so rows that readLists adds are visible to the
	 * caller.
	 */
	public void createDataList (List<String[]> dataList) {
		dataLists = dataList;
	}

	private void readLists() {
		String BusQuery;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;
		cursor = null;
		int listCount = recordCount("Lists"); //  find # rows in Lists

		// ORDER BY EntryIndex puts each list in dataLists in EntryIndex order, and the index
		// passed to getStopsForRoute is a position in that order.
		BusQuery = "SELECT    List from Lists ORDER BY EntryIndex";
		cursor = db.rawQuery(BusQuery, null);

		if (cursor.moveToFirst()) {
			do {
				String list;
				list = cursor.getString(0);
				String[] stops = list.split(",");
				// Each call appends to dataLists without clearing it, so a second call adds every
				// list again after the first set.
				dataLists.add(stops);
			} while (cursor.moveToNext());
			cursor.close();
		}
	}

	public void readTripDetails(List<TripDetails> tripDetails) {
		String BusQuery;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;
		cursor = null;
		int listCount = recordCount("NewRouteTable"); //  find # rows in NewRouteTable

		// Rows are appended in NewRouteID order, so a trip's position in tripDetails follows that
		// order; Stops and Times are read as integers.
		BusQuery = "SELECT    Stops, Times from NewRouteTable ORDER BY NewRouteID";
		cursor = db.rawQuery(BusQuery, null);

		if (cursor.moveToFirst()) {
			do {
				int stops, times;
				stops = cursor.getInt(0);
				times = cursor.getInt(1);
				tripDetails.add(new TripDetails (stops, times));
			} while (cursor.moveToNext());
			cursor.close();
		}
		cursor.close();
	}

	public String [] getStopsForRoute(Integer tripIndex) {
		// Throws IndexOutOfBoundsException when tripIndex is outside dataLists; a null tripIndex
		// throws NullPointerException on unboxing.
		return dataLists.get(tripIndex);
	}

	public String [] getTimesForRoute(Integer tripIndex) {
		return dataLists.get(tripIndex);
	}

	private int recordCount(String Table) {
		// The argument is placed directly after FROM, so it can carry a WHERE clause, as
		// readLandmarks does; count(*) always yields exactly one row, so moveToFirst succeeds.
		String selectQuery = "Select count(*) from " + Table;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		int cnt = 0;
		cnt = cursor.getInt(0);
		cursor.close();
		return cnt;
	}

	public void readRouteDirection() {
		String BusQuery;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;

		int Count = recordCount("Direction");

		BusQuery = "SELECT   RouteNumber, RouteLabel, Direction, RouteType from Direction";
		cursor = db.rawQuery(BusQuery, null);

		if (cursor.moveToFirst()) {
			do {
				String routeNumber, routeLabel, direction;
				routeNumber = cursor.getString(0);
				routeLabel = cursor.getString(1);
				direction = cursor.getString(2);
				int direction2 = cursor.getInt(3);
				String key = routeNumber+"-"+routeLabel;
				// allBusRoutes is set only by getAllRoutes; if that has not run, this line throws
				// NullPointerException on the first row.
				BusRoutes br = allBusRoutes.get(key);
			} while (cursor.moveToNext());
		}
		cursor.close();
		// Routes whose direction name is still null get their colors from Utility.setBusColors
		// with an empty string.
		List<BusRoutes> dataModel = DataModel.getInstance().getRoutes();
		for (BusRoutes br : dataModel){
			if (br.getDirectionName() == null) {
				Utility.setBusColors(br, "");
			}
		}
	}

	private void setBusDirectionandType() {
		SQLiteDatabase db = this.getReadableDatabase();

		// readBusDirection runs first, so each route's direction comes from RouteDirection before
		// the Direction queries below use br.getDirection().
		readBusDirection(db);
		Cursor cursor;
		cursor = null;
		String Query;

		List<BusRoutes> dataModel = DataModel.getInstance().getRoutes();
		for (BusRoutes br : dataModel){
			int direction = br.getDirection();
			Query = String.format(Locale.US,
					"SELECT direction, RouteType   from Direction" +
							"   where RouteNumber = \"%s\" AND DirectionID = %d", 
							br.getBusRouteNumber(), direction);
			cursor = db.rawQuery(Query, null);
			cursor.moveToFirst();
			cursor.close();
		}

		// Same fallback as in readRouteDirection: routes still without a direction name get colors
		// from Utility.setBusColors with an empty string.
		for (BusRoutes br : dataModel){
			if (br.getDirectionName() == null) {
				Utility.setBusColors(br, "");
			}
		}
	}

	private void readBusDirection(SQLiteDatabase db) {
		Cursor cursor;
		cursor = null;
		String Query;

		String [][] busTest = new String [1000][2];
		for (BusRoutes br : DataModel.getInstance().getRoutes()){
			Query = String.format(Locale.US,
					"SELECT direction  from RouteDirection" +
							"  where busKey = \"%s\"", 
							br.getBusKey());
			cursor = db.rawQuery(Query, null);
			// A route with no RouteDirection row keeps whatever direction it already had.
			if (cursor.moveToFirst()) {
				int direction = cursor.getInt(0);
				br.setDirection(direction);
				// This store needs a numeric route number below 1000 and a direction of 0 or 1;
				// anything else throws NumberFormatException or ArrayIndexOutOfBoundsException.
				int index = Integer.parseInt(br.getBusRouteNumber());
				busTest[index][direction] = br.getRouteName();
			}
			cursor.close();
		}
	}

	public String [] readLandmarkCategories() {
		// find # rows in Categories
		int rows = recordCount("CATEGORY");
		// The array is sized from count(*) and filled in row order, so an empty table gives an
		// empty array.
		String [] categories = new String[rows];
		String Query = "SELECT category from Category";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;
		cursor = db.rawQuery(Query, null);
		if (cursor.moveToFirst()) {
			int count = 0;
			do {
				categories[count++] = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return categories;
	}

	public String [] readLandmarks(String category) {
		// double any quote so the category cannot end the quoted literal
		String tableRef = String.format(Locale.US, "Landmarks where category = \"%s\"", String.valueOf(category).replace("\"", "\"\""));
		// find # rows in table for the category 
		int rows = recordCount(tableRef);

		// The count uses the same WHERE clause as the SELECT below, so the array holds exactly
		// that category's landmarks; a null category becomes the text "null" through
		// String.valueOf.
		String [] landMarks = new String[rows];
		String Query = "SELECT  landmark from " + tableRef;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor;
		cursor = db.rawQuery(Query, null);
		if (cursor.moveToFirst()) {
			int count = 0;
			do {
				landMarks[count++] = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return landMarks;
	}
	
	private void memDump(String s) {
	}
}
