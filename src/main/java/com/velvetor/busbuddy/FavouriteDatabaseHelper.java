/*
 * Stores the user's favourite stops, bus routes, stop descriptions, stop groups and saved trip
 * locations in a SQLite file, and turns rows back into tagged strings or model objects.
 * createDataBase must run first: it makes sure the file exists, opens the handle kept in
 * myDataBase and creates the tables, and every read and write method below goes through that
 * handle. The favDBupdated flag, loaded from the "new_fav_update_rt" preference, chooses between
 * the original favourite stop and bus tables and the newer ones that store a direction number, and
 * updateFavDB copies rows from the former into the latter once. A trip is a favouriteTrips row
 * that points by location ID at two tripLocation rows.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FavouriteDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Trips from the last readTrips call; addNewTrip and deleteTrip keep it in step with the
	 * favouriteTrips table.
	 */
	private List<TripPlanDetails> tripHeaderList;

	private static final int DATABASE_VERSION = 1;

	private static String DB_NAME = "favourites_rt";

    /**
     * When true, favourite stops and buses are read and written through favouriteStopsNew and
     * favouriteBusNew, which hold a direction number instead of a route name.
     */
    private boolean favDBupdated;
	
	/**
	 * Connection opened by openDataBase and used by every query below; null until openDataBase has
	 * run.
	 */
	private SQLiteDatabase myDataBase; 

	private final Context myContext;
	/**
	 * Directory of the database file, ending in a slash so the file name can be appended directly.
	 */
	String pathToDB;

    public FavouriteDatabaseHelper(Context context) {
    	super(context, DB_NAME, null, DATABASE_VERSION);
        myContext = context;
        pathToDB = context.getDatabasePath(DB_NAME).getParent() + "/";
        DataModel dm = DataModel.getInstance();
        favDBupdated = dm.getPreferenceBool("new_fav_update_rt");
    }	
	
	public SQLiteDatabase getdatabase(){
		return myDataBase;
	}

    /**
     * Left empty because the tables are created with "if not exists" in createDataBase instead.
     */
    @Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

    /**
     * Runs the one-time move to the direction-based tables; it writes through myDataBase, so
     * openDataBase must have run first.
     */
    public void updateFavDB()
    {
        updateDB();
    }

    /**
     * Creates a empty database on the system and initializes the database file path and object
     * */
    public void createDataBase() {
        Log.d("in CreateDatabase","step 1");
        boolean dbExist = checkDataBase();

        if(dbExist){
            this.getReadableDatabase();
            File p = myContext.getDatabasePath(DB_NAME);
            Log.d("database path = ",p.toString());
        }
        checkDataBase();
        Log.v("to get readable db","step 2");
        // getWritableDatabase creates the file through the helper if it is missing, which
        // openDataBase needs because it opens the path without a create flag.
        this.getWritableDatabase();
        File p = myContext.getDatabasePath(DB_NAME);
        Log.d("db path after = ",p.toString());
        		
		//Open the database
		openDataBase();
        // Each table is created only if absent, so running this on every start keeps existing
        // favourites.
        myDataBase.execSQL("Create table if not exists favouriteStops(stopid text, busList text)");
        myDataBase.execSQL("Create table if not exists favouriteBus(busNumber text, busName text)");
        myDataBase.execSQL("Create table if not exists tripLocation (locationID text, type text, address text, stopNum text, latlong text, unalteredAddress text)");
        myDataBase.execSQL("Create table if not exists favouriteTrips(tripID text, originID text, destinationID text) ");
        myDataBase.execSQL("Create table if not exists favouriteStopDescription(stopid text, description text)");
        myDataBase.execSQL("Create table if not exists favouriteStopGroup(stopid text, groupname text)");
        // Closes only the helper's own connection; myDataBase was opened separately by
        // openDataBase and stays open for later calls.
        this.close();
    }

    /**
     * Opens the database connection
     * @throws SQLException
     */
    public void openDataBase() throws SQLException {
		String myPath = pathToDB+ DB_NAME;
        Log.d("Database = ", myPath);
    	// Opens the existing file read-write; if the file is absent this throws an
    	// SQLiteException.
    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		Log.d("Mydatabase = ", myDataBase.toString());
	}

    /**
     * Check if the database file already exists and can be opened.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase(){
    	SQLiteDatabase checkDB = null;
    	try{
    		String myPath = pathToDB + DB_NAME;
            Log.d("path to db to check = ", myPath);
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            checkDB.getVersion();
    	}catch(SQLiteException e){
    		// databases does not exist
    	}
    	
    	if(checkDB != null){
    		checkDB.close();
    	}
    	// True exactly when openDatabase returned a handle; an exception from getVersion after a
    	// successful open still yields true.
    	return checkDB != null;
    }
//////////////////////////////////////////////////////////////////////////////////
// FAVOURITE STOPS
//////////////////////////////////////////////////////////////////////////////////
    public List<String> readFavStops(){

        // Returns one "stopid|buslist" string per row. The new table stores the bus list as
        // "routeNumber-direction" pairs, which are rewritten below into "routeNumber-busName"
        // pairs so callers get the same shape in both modes.
        String selectQuery =    favDBupdated ? "SELECT stopid, buslist from FavouriteStopsNew" : "SELECT  stopid, busList from FavouriteStops";
        Cursor cursor = myDataBase.rawQuery(selectQuery, null);
        List<String> favStopList = new ArrayList<>();

        if(cursor.moveToFirst()){
            do{
                String stopTag = cursor.getString(0);
                String buslist = cursor.getString(1);

                if(favDBupdated)
                {
                    String oldBuslist = buslist;
                    buslist = "";
                    // build bus routes with bus route names
                    String prefix = "";
                    // Example: a stored "95-1,97-0" splits into "95-1" and "97-0"; each direction
                    // is parsed as an int and passed with the route number to getBusNameNew,
                    // giving "95-<name>,97-<name>". The inserts in this class only store non-empty
                    // lists, and a non-numeric direction makes parseInt throw.
                    String [] newBusRoute = oldBuslist.split(",");
                    for(String bus : newBusRoute)
                    {
                        String [] both = bus.split("-");
                        int OCDirection = Integer.parseInt(both[1]);
                        String busName = DataModel.getInstance().getBusNameNew(both[0], OCDirection);
                        buslist += prefix+both[0] +"-"+busName;
                        prefix = ",";
                    }
                    System.out.println("NEW FAVold > new buslist "+oldBuslist+ " > " +buslist);
                }
                String tagValue = stopTag + "|"+buslist;
                favStopList.add(tagValue);

            }while(cursor.moveToNext());
        }
        cursor.close();
        return favStopList;
    }

    /**
     * Puts each saved description onto the matching Stops object held by DataModel; IDs with no
     * known stop are skipped.
     */
    public void readFavStopDescription()
    {
        String selectQuery =  "SELECT  stopid, description from favouriteStopDescription";
        Cursor cursor = myDataBase.rawQuery(selectQuery, null);

        if(cursor.moveToFirst()){
            do{
                String stopID = cursor.getString(0);
                String description = cursor.getString(1);
                Stops stop = DataModel.getInstance().getStopFromID(stopID);
                if(stop != null)
                    stop.setFavDescription(description);
            }while(cursor.moveToNext());
        }
        cursor.close();

    }

    public List<String> readFavBusRoutes(){		
		
		// Both branches yield "busNumber-busName" tags; in new mode the name is looked up from the
		// stored direction number.
		String selectQuery = favDBupdated ? "SELECT busNumber, ocDirection from favouriteBusNew" : "SELECT  busNumber, busName from favouriteBus";
		Cursor cursor = myDataBase.rawQuery(selectQuery, null);
        List<String> routeList = new ArrayList<String>();
		
		if(cursor.moveToFirst()){
			do{
				String tagValue = "";
                if(favDBupdated) {
                    String busNumber = cursor.getString(0);
                    int OCDirection = cursor.getInt(1);
                    tagValue = busNumber +"-"+ DataModel.getInstance().getBusNameNew(busNumber, OCDirection);
                    System.out.println("FAV NEW: bus route "+tagValue);
                }
                else
                    tagValue = cursor.getString(0) +"-"+cursor.getString(1);
				routeList.add(tagValue);
			}while(cursor.moveToNext());
		}
		cursor.close();
		return routeList;
	}	
	
    public void addBusToFavourites(BusRoutes busCode){
    	// The new table keeps getDirection() as its second value, the old one keeps the route name
    	// as text.
    	if(favDBupdated)
    		myDataBase.execSQL("INSERT INTO favouriteBusNew VALUES(?, ?)", new Object[]{String.valueOf(busCode.getRouteNumber()), busCode.getDirection()});
    	else
    		myDataBase.execSQL("INSERT INTO favouriteBus VALUES(?, ?)", new Object[]{String.valueOf(busCode.getRouteNumber()), String.valueOf(busCode.getRouteName())});
    }
    
    public void updateFavStopDescription(String stopID, String description)
    {
        // Deleting before inserting keeps at most one description row per stop.
        myDataBase.execSQL("DELETE FROM favouriteStopDescription where stopid = ?", new Object[]{stopID});
        myDataBase.execSQL("INSERT INTO favouriteStopDescription VALUES(?, ?)", new Object[]{stopID, description});
    }

    public void removeBusFromFavourites(BusRoutes busCode){
        // A row is removed only when both values match what addBusToFavourites stored for this
        // route.
        if(favDBupdated)
            myDataBase.execSQL("DELETE FROM favouriteBusNew where busNumber = ? and ocDirection = ?", new Object[]{String.valueOf(busCode.getRouteNumber()), busCode.getDirection()});
        else
            myDataBase.execSQL("DELETE FROM favouriteBus where busNumber = ? and busName = ?", new Object[]{String.valueOf(busCode.getRouteNumber()), String.valueOf(busCode.getRouteName())});
    }
    
    public void addStopToFavourites(Stops stop){ 	
    	String buses = "";
    	String delete1 = "DELETE FROM favouriteStops where stopID = ?";
        String delete2 = "DELETE FROM favouriteStopsNew where stopID = ?";
        // The stop's old row is always removed first, so a stop whose favourite bus list is empty
        // ends up with no row and is no longer a favourite.
        myDataBase.execSQL(favDBupdated ? delete2 : delete1, new Object[]{String.valueOf(stop.getId())});
        if(stop.getFavBusList().size() > 0)
    	{
            String prefix = "";
    		for(BusRoutes bus : stop.getFavBusList())
    		{
                // Each bus becomes "number-name", or "number-direction" in new mode, and the tags
                // are joined by commas into the single busList column.
                String tag = bus.getRouteNumber() + "-" + bus.getRouteName();
                if(favDBupdated)
                    tag = bus.getRouteNumber() + "-" + bus.getDirection();
    			buses += prefix+ tag;
    			prefix = ",";
    		}
    		String insertValue = "INSERT INTO favouriteStops VALUES(?, ?)";
            String insertNew = "INSERT INTO favouriteStopsNew VALUES(?, ?)";
            String insert = favDBupdated ? insertNew : insertValue;

    		myDataBase.execSQL(insert, new Object[]{String.valueOf(stop.getId()), buses});
    	}
    }
/////////////////////////////////////////////////////////////////////////////////////////////
//	FAVOURITE TRIPS
/////////////////////////////////////////////////////////////////////////////////////////////
    public List<TripPlanDetails> readTrips() {

    	String selectQuery = "SELECT  tripID, OriginID, DestinationID from favouriteTrips";

		// Replaces the cached list rather than appending, so it mirrors the table after each call.
		tripHeaderList = new ArrayList<TripPlanDetails>();
        Cursor cursor = myDataBase.rawQuery(selectQuery, null);

        if(cursor.moveToFirst()){
            do {
                String tripID = cursor.getString(0);
                String originID = cursor.getString(1);
                String destinationID = cursor.getString(2);
                TripPlanDetails tripLocations = new TripPlanDetails();
                tripLocations.setPresentInDatabase(true);
                tripLocations.setTripID(tripID);
                // getAddress fills the existing origin and destination objects in place from
                // tripLocation; an ID with no row leaves that object as it was.
                getAddress(originID, tripLocations.getOrigin());
                getAddress(destinationID, tripLocations.getDestination());
                tripHeaderList.add(tripLocations);

            }while(cursor.moveToNext());
        }
        cursor.close();
		return tripHeaderList;
	}
    public List<AddressType> getSavedLocations()
    {
        // Saved places are the tripLocation rows whose ID ends in "-F"; each is then loaded in
        // full through getAddress.
        String selectQuery = "Select   locationID from tripLocation  where locationID LIKE  \"%-F\"";
        Cursor cursor = myDataBase.rawQuery(selectQuery, null);
        List<AddressType> locations = new ArrayList<AddressType>();
        if(cursor.moveToFirst()){
            do {
            	String ID = cursor.getString(0);
            	AddressType place = new AddressType();
            	getAddress(ID, place);
            	locations.add(place);
            }while(cursor.moveToNext());
        }
        cursor.close();
        return locations;
    }
    private void  getAddress(String   addrId, AddressType addr)    {
    	// Columns are read by position: type, address, stopNum, latlong, unalteredAddress.
    	String selectQuery = "Select   type , address , stopNum , latlong, unalteredAddress text from tripLocation  where locationID = ?";
    	
    	Cursor cursor = myDataBase.rawQuery(selectQuery, new String[]{String.valueOf(addrId)});
        if(cursor.moveToFirst()) {
        	String locationType = cursor.getString(0);
        	String address = cursor.getString(1);
        	String stopNumber = cursor.getString(2);
            String GPSCoord = cursor.getString(3);
            String unalteredAAddress = cursor.getString(4);
            
            // The type text is matched against the enum names that convertLocationType writes, so
            // each stored type sets only its own fields; text matching no name leaves the type
            // unset.
            if(locationType.equals(LocationType.ADDRESS.name())){ 
            	addr.setType(LocationType.ADDRESS);
            	// For ADDRESS rows the last column holds the place id, because addLocation stores
            	// getPlace_id() there for that type.
            	addr.setPlace_id( unalteredAAddress);
            	addr.setAddress(address);
            }
            if(locationType.equals(LocationType.LANDMARK.name())){
            	addr.setType(LocationType.LANDMARK);
            	addr.setLandMark(address);
            }
            if(locationType.equals(LocationType.GPSCOORD.name())){
            	addr.setType(LocationType.GPSCOORD);
            	addr.setStopNumber(stopNumber);
            	addr.convertGPSCoord(GPSCoord);
            	addr.setAddress(unalteredAAddress);
            }
            if(locationType.equals(LocationType.STOP.name())){
            	addr.setType(LocationType.STOP);
            	addr.setStopNumber(stopNumber);
            }
            if(locationType.equals(LocationType.NONE.name()))
            	addr.setType(LocationType.NONE);
            if(locationType.equals(LocationType.CURRENT.name()))
            	addr.setType(LocationType.CURRENT);

            // addLocation writes addressFromPlaces into the stopNum column, so it is restored here
            // for every type.
            addr.addressFromPlaces = stopNumber;
        	addr.setItemID(addrId);
        }

        cursor.close();
    }

    public void addNewTrip (TripPlanDetails tripLocation){
        // A trip already saved is deleted with its two locations before being written again, so it
        // is replaced rather than duplicated.
        if(tripLocation.isPresentInDatabase())
            deleteTrip(tripLocation); // replace trip

    	// tripHeaderList is only created by readTrips, so that must have run before this.
    	tripHeaderList.add(tripLocation);
    	tripLocation.setPresentInDatabase(true);

		// Both locations are inserted before the trip row that refers to them by item ID.
		addLocation(tripLocation.getOrigin());
    	addLocation(tripLocation.getDestination());
    	 
    	String insert = "INSERT into favouriteTrips values(?, ?, ?)";
		myDataBase.execSQL(insert, new Object[]{String.valueOf(tripLocation.getTripID()), String.valueOf(tripLocation.getOrigin().getItemID()), String.valueOf(tripLocation.getDestination().getItemID())});
	}
    public void addLocation (AddressType address){
    	// Coordinates are stored as "lat:lon" with six decimals and US formatting, e.g. 45.4215
    	// and -75.6972 become "45.421500:-75.697200", so the decimal separator does not follow the
    	// device locale.
    	String gpsString  = String.format(Locale.US, "%f:%f",address.getGPScoord().latitude,  address.getGPScoord().longitude);
        String addr = address.getAddress();
        // For ADDRESS locations the last column holds the place id instead of the address text;
        // getAddress reads it back with setPlace_id.
        if(address.getType() == LocationType.ADDRESS)
            addr = address.getPlace_id();
    	String insert = "INSERT into tripLocation values(?, ?, ?, ?, ?, ?)";
    	// Column order: item ID, type name, display text from Utility.getLocationString,
    	// addressFromPlaces into stopNum, coordinates, then addr.
    	myDataBase.execSQL(insert, new Object[]{String.valueOf(address.getItemID()), convertLocationType (address.getType()), String.valueOf(Utility.getLocationString(address)), String.valueOf(address.addressFromPlaces), gpsString, String.valueOf(addr)});
    }
    public void deleteTrip (TripPlanDetails trip){
    	// Removes both location rows, the cached entry (matched with equals) and the trip row by
    	// trip ID.
    	deleteLocation(trip.getDestination());
    	deleteLocation(trip.getOrigin());
		tripHeaderList.remove(trip);
        String myDeleteTrip = "DELETE FROM favouriteTrips where tripID  = ?";
    	myDataBase.execSQL(myDeleteTrip, new Object[]{String.valueOf(trip.getTripID())});
    }
    public void deleteLocation (AddressType addr){
    	String myDeleteLocaation = "DELETE FROM TripLocation where LocationID = ?"; 
    	myDataBase.execSQL(myDeleteLocaation, new Object[]{String.valueOf(addr.getItemID())});
    }
    /**
     * Produces the same text as the enum constant names, which getAddress compares with name();
     * any other constant is saved as "NONE".
     */
    private String convertLocationType(LocationType myLocationType){
    	switch (myLocationType){
    	case ADDRESS:  
    		return "ADDRESS";
    	case STOP:  
    		return "STOP";
    	case GPSCOORD:
    		return "GPSCOORD";
    	case LANDMARK:
    		return  "LANDMARK";
    	case CURRENT:
    		return "CURRENT";
    	default:
    		return "NONE";
    	}
    }

    /**
     * favDBupdated stays false while convertTables runs, so the read methods it calls still read
     * the old tables.
     */
    private void updateDB()
    {
        DataModel dm = DataModel.getInstance();
        boolean newFAvUpdate =  dm.getPreferenceBool("new_fav_update_rt");
        if(newFAvUpdate)
            return;

        // create new tables
        createNewTables();
        // empty tables
        emptyTables();
        // get old tables and convert into nes tables
        convertTables();
        // Set only after all rows are copied, so later calls return early; if conversion throws,
        // the next call runs again and emptyTables clears the partial rows first.
        dm.setPreference("new_fav_update_rt",true);
        favDBupdated = true;
    }


    private void createNewTables()
    {
        myDataBase.execSQL("Create table if not exists favouriteStopsNew (stopid text, busList text)");
        myDataBase.execSQL("Create table if not exists favouriteBusNew (busNumber text, OCDirection integer)");
    }
    private void emptyTables()
    {
        // Emptying the new tables first keeps a rerun from duplicating rows.
        myDataBase.execSQL("Delete from favouriteStopsNew");
        myDataBase.execSQL("Delete from favouriteBusNew");
    }
    private void convertTables()
    {
        // get bus in favFav into new table
        List<String> buses = readFavBusRoutes();
        // Each "number-name" tag from the old table is resolved to a BusRoutes through DataModel
        // to get its direction; tags with no match are dropped.
        for(String busRouteTag : buses)
        {
            BusRoutes bus = DataModel.getInstance().getBusRoute(busRouteTag);
            if(bus == null)
                continue;
            String insert = "Insert into favouriteBusNew VALUES(?, ?)";
            System.out.println("NEW FAV = " + insert + " " + bus.getBusRouteNumber() + " " + bus.getDirection());
            myDataBase.execSQL(insert, new Object[]{String.valueOf(bus.getBusRouteNumber()), bus.getDirection()});
        }

        List<String> favStops = readFavStops();
        for(String favStopTag : favStops)
        {

            // Splits "stopid|list" back apart; the pipe is escaped because split takes a regular
            // expression.
            String[] individualTags = favStopTag.split("\\|");
            String stopID = individualTags[0];
            String[] busRouteTags = individualTags[1].split(",");

            String busTag ="";
            String comma = "";
            for(String route : busRouteTags) {
                // create bus tags
                BusRoutes bus = DataModel.getInstance().getBusRoute(route);
                if(bus == null)
                    continue;
                busTag += comma +bus.getBusRouteNumber() +"-"+ bus.getDirection();
                comma = ",";
            }
            // A stop whose buses all failed to resolve gets no row in the new table.
            if(busTag.length() > 0)
            {
                String newInsert = "Insert into favouriteStopsNew VALUES(?, ?)";
                System.out.println("NEW FAV = " + newInsert + " " + stopID + " " + busTag);
                myDataBase.execSQL(newInsert, new Object[]{stopID, busTag});
            }
        }
    }
    public void putStopInGroup(Stops stop, String groupName)
    {
        // Deleting before inserting gives each stop at most one group.
        myDataBase.execSQL("DELETE from favouriteStopGroup where stopid = ?", new Object[]{stop.getId()});
        myDataBase.execSQL("Insert into favouriteStopGroup VALUES(?, ?)", new Object[]{stop.getId(), groupName});
    }
    public String getGroupFromStop(Stops stop)
    {
        String myQuery = "SELECT groupname from favouriteStopGroup where stopid = ?";
        Cursor cursor = myDataBase.rawQuery(myQuery, new String[]{String.valueOf(stop.getId())});

        if(cursor.moveToFirst()){
            String groupName = cursor.getString(0);
            cursor.close();
            return groupName;
        }
        cursor.close();
        // Stops with no group row fall into "default".
        return "default";
    }

}
