/*
 * Edits one TripPlanDetails, loaded by id or new, and sends it to the model's plan helper.
 * Choosing an end goes through chooseLocation and then locationKindChosen. That either sets the
 * current location at once, queries PlacesAPI and lets the user pick in placesFound, opens
 * ShowBusStops and waits for "stopSelected", or offers saved locations. Each path ends in
 * setLocation, which copies into the trip's end and redraws. getPlan adds date, time and time
 * type, and the "TripPlan" broadcast then opens ViewRouteChoices or says why not. Both receivers
 * are registered in onCreate and unregistered in onDestroy.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvetor.busbuddy.Adapters.TextChoiceAdapter;
import com.velvetor.busbuddy.model.ItemChoice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Plans a trip: origin and destination by kind, leave after / arrive before, date and time, then
 * GetTripPlan. Started with "tripID" ("none" for a new trip, else a saved trip's id) and "parent".
 */
public class TripPlan extends Activity {

    // trip ends, sent as "trip_end" to ShowBusStops and as the end to PlacesAPI
    private static final int ORIGIN = 0;
    private static final int DESTINATION = 1;

    DataModel model;
    /**
     * The trip being edited; setLocation fills its origin and destination in place, and getPlan
     * and saveTrip read it.
     */
    TripPlanDetails tripDetails;
    /**
     * Forwards each Places reply to placesFound, together with the end and query type it was made
     * for.
     */
    PlacesAPI places;
    TextView origin, destination, originType, destinationType;
    TextView now, dateDisplay, timeDisplay, message;
    RadioButton arriveBefore;
    ProgressBar progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DataModel.getInstance().modelInitialized()) {
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        model = DataModel.getInstance();
        setContentView(R.layout.tripplan);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.title)).setText(R.string.trip_plan_title);
        ((TextView) findViewById(R.id.lastscreen)).setText(intent.getStringExtra("parent"));
        // no menu on this screen
        findViewById(R.id.dotmenu).setVisibility(View.GONE);

        origin = findViewById(R.id.origin);
        destination = findViewById(R.id.destination);
        originType = findViewById(R.id.origintype);
        destinationType = findViewById(R.id.destinationtype);
        now = findViewById(R.id.now);
        dateDisplay = findViewById(R.id.dateDisplay);
        timeDisplay = findViewById(R.id.timeDisplay);
        message = findViewById(R.id.tripplanmessage);
        arriveBefore = findViewById(R.id.arriveBefore);
        progress = findViewById(R.id.progress);

        String tripID = intent.getStringExtra("tripID");
        // A missing extra or "none" means a new trip.
        if (tripID != null && !tripID.equals("none")) {
            // findTripWithID searches the last read list
            model.readFavTrips();
            // An id that is not found leaves tripDetails null, and the next step turns that into a
            // new trip.
            tripDetails = model.findTripWithID(tripID);
        }
        if (tripDetails == null) {
            tripDetails = new TripPlanDetails();
        }

        places = new PlacesAPI() {
            @Override
            public void onResponseReceived(String result, int trip, int queryType) {
                placesFound(result, trip, queryType);
            }
        };

        // Registered before any dialog can start ShowBusStops or a plan request, so neither answer
        // arrives without a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("stopSelected"));
        LocalBroadcastManager.getInstance(this).registerReceiver(planReceiver, new IntentFilter("TripPlan"));

        // Date and time are shown in onResume, which runs after onCreate.
        showTrip();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same guard as onCreate: after its early return, the views and model are null.
        if (!DataModel.getInstance().modelInitialized()) {
            return;
        }
        // SetAlternateDateTime leaves its choice in "userDate"
        showDateTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(planReceiver);
    }

    public void backbutton(View view) {
        finish();
        animationOut();
    }

    /**
     * Origin or destination (the view tapped says which): choose the kind of location first.
     */
    public void chooseLocation(View view) {
        // Any view other than the two origin views means the destination.
        final int end = (view.getId() == R.id.origin || view.getId() == R.id.origintype) ? ORIGIN : DESTINATION;
        final List<ItemChoice> kinds = new ArrayList<>();
        // The key is what locationKindChosen branches on; "stop" and "favstop" share STOP and
        // differ only by the only_fav extra.
        addKind(kinds, "current", R.string.trip_current_location, LocationType.CURRENT);
        addKind(kinds, "address", R.string.trip_address, LocationType.ADDRESS);
        addKind(kinds, "place", R.string.trip_place_name, LocationType.LANDMARK);
        addKind(kinds, "stop", R.string.trip_bus_stop, LocationType.STOP);
        addKind(kinds, "favstop", R.string.trip_fav_bus_stop, LocationType.STOP);
        addKind(kinds, "saved", R.string.trip_recent, LocationType.ADDRESS);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.trip_location_type);
        builder.setAdapter(new TextChoiceAdapter(this, kinds), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes kinds, in the order the kinds were added.
                locationKindChosen(end, kinds.get(which).objectKey);
            }
        });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }

    private void addKind(List<ItemChoice> kinds, String key, int text, LocationType type) {
        ItemChoice choice = new ItemChoice();
        // Marks these entries as kinds of location, unlike the found places, which are listed with
        // ITEM_CHOICE_LOCATION.
        choice.choiceType = Constants.ITEM_CHOICE_LOCATION_TYPE;
        choice.objectKey = key;
        choice.textToDisplay = getString(text);
        choice.placeType = type;
        kinds.add(choice);
    }

    private void locationKindChosen(int end, String kind) {
        // Clears an earlier error or result text before the new choice.
        message.setText("");
        if (kind.equals("current")) {
            // The current location needs no further input, so it is set at once.
            AddressType current = new AddressType();
            current.setType(LocationType.CURRENT);
            setLocation(end, current);
        } else if (kind.equals("address")) {
            askForText(end, R.string.trip_enter_address, 1);
        } else if (kind.equals("place")) {
            askForText(end, R.string.trip_enter_place, 2);
        } else if (kind.equals("stop") || kind.equals("favstop")) {
            // the stop comes back by the "stopSelected" broadcast
            Intent intent = new Intent(getApplicationContext(), ShowBusStops.class);
            intent.putExtra("trip_plan", true);
            // stopReceiver reads this end back from the reply's "location" extra.
            intent.putExtra("trip_end", end);
            // true only for "favstop".
            intent.putExtra("only_fav", kind.equals("favstop"));
            intent.putExtra("parent", getString(R.string.trip_plan_title));
            startActivity(intent);
            slideAnimation();
        } else if (kind.equals("saved")) {
            chooseSavedLocation(end);
        }
    }

    /**
     * Asks for an address (queryType 1, geocode) or a place name (queryType 2, near the current
     * location); the matches come back through placesFound.
     */
    private void askForText(final int end, int title, final int queryType) {
        // A single-line field, so the query cannot contain a line break.
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = input.getText().toString().trim();
                // Blank input closes the dialog without a query.
                if (text.length() == 0) {
                    return;
                }
                // Hidden again in placesFound, whatever the result.
                progress.setVisibility(View.VISIBLE);
                if (queryType == 1) {
                    // end travels with the query and comes back to placesFound with the reply.
                    places.getLocation(text, end);
                } else {
                    places.getNearby(text, end);
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }

    private void placesFound(String result, final int end, final int queryType) {
        progress.setVisibility(View.GONE);
        // A null reply means the query failed; a failure and an empty result show different
        // messages.
        if (result == null) {
            message.setText(R.string.trip_bad_address);
            return;
        }
        // queryType picks the parser: 1 for geocode replies, 2 for nearby places.
        ArrayList<PlacesAddress> found = (queryType == 1) ? places.parsePlacesJSON(result) : places.parsePlacesPlace(result);
        if (found.size() == 0) {
            message.setText(R.string.trip_no_matches);
            return;
        }
        final List<ItemChoice> matches = new ArrayList<>();
        for (PlacesAddress place : found) {
            ItemChoice choice = new ItemChoice();
            choice.choiceType = Constants.ITEM_CHOICE_LOCATION;
            choice.textToDisplay = place.locationName;
            choice.gpsCoord = place.coord;
            // Kept in the choice so the tap handler below knows which kind of end it builds.
            choice.placeType = (queryType == 1) ? LocationType.ADDRESS : LocationType.LANDMARK;
            matches.add(choice);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(queryType == 1 ? R.string.trip_choose_address : R.string.trip_choose_place);
        builder.setAdapter(new TextChoiceAdapter(this, matches), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ItemChoice choice = matches.get(which);
                // A fresh location built from the chosen match and filled according to its kind.
                AddressType place = new AddressType();
                place.setType(choice.placeType);
                place.setGPScoord(choice.gpsCoord);
                place.addressFromPlaces = choice.textToDisplay;
                // Only addresses are saved as found locations; a landmark is set on the trip
                // alone.
                if (choice.placeType == LocationType.ADDRESS) {
                    // the geocoder's ids are not the planner's place ids: a place id equal to the
                    // address makes GetTripPlan send the address text
                    place.setAddress(choice.textToDisplay);
                    place.setPlace_id(choice.textToDisplay);
                    // a copy, since saving gives it a saved location's id ("-F")
                    AddressType saved = new AddressType();
                    copyLocation(place, saved);
                    model.saveFoundLocation(saved);
                } else {
                    place.setLandMark(choice.textToDisplay);
                }
                setLocation(end, place);
            }
        });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }

    private void chooseSavedLocation(final int end) {
        final List<AddressType> saved = model.getSavedLocations();
        // With no saved locations, no dialog is shown.
        if (saved.size() == 0) {
            message.setText(R.string.trip_no_matches);
            return;
        }
        List<ItemChoice> choices = new ArrayList<>();
        for (AddressType location : saved) {
            ItemChoice choice = new ItemChoice();
            choice.choiceType = Constants.ITEM_CHOICE_LOCATION;
            // The same text that showEnd uses for a set end.
            choice.textToDisplay = Utility.getLocationString(location);
            choice.placeType = location.getType();
            choices.add(choice);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.trip_recent);
        builder.setAdapter(new TextChoiceAdapter(this, choices), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes saved, since choices was built in the same order; setLocation
                // copies, so the list entry itself is untouched.
                setLocation(end, saved.get(which));
            }
        });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }

    /**
     * ShowBusStops in trip mode answers with the stop id and the trip end it was asked for.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stopID = intent.getStringExtra("stop");
            System.out.println("TRIP: stop selected " + stopID);
            AddressType stop = new AddressType();
            stop.setType(LocationType.STOP);
            stop.setStopNumber(stopID);
            // stored in the stopNum column, which is read back as the stop number
            stop.addressFromPlaces = stopID;
            // Without a "location" extra, the stop becomes the origin.
            setLocation(intent.getIntExtra("location", ORIGIN), stop);
        }
    };

    private BroadcastReceiver planReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The request is over, whether it failed or not.
            progress.setVisibility(View.GONE);
            // A missing message counts as a failure.
            if (!"success".equals(intent.getStringExtra("message"))) {
                message.setText(R.string.trip_unable);
                return;
            }
            // A good request with no summaries stays on this screen with a message.
            if (model.getPlanHelper().getTripSummaries().size() == 0) {
                message.setText(R.string.trip_noresult);
                return;
            }
            Intent choices = new Intent(getApplicationContext(), ViewRouteChoices.class);
            choices.putExtra("parent", getString(R.string.trip_plan_title));
            // Reached only when the request succeeded and gave at least one summary.
            startActivity(choices);
            slideAnimation();
        }
    };

    /**
     * The ends belong to tripDetails, so the chosen location is copied into the end; the end keeps
     * its own item id (a saved location's id ends in "-F" and must not become a trip's).
     */
    private void setLocation(int end, AddressType location) {
        // Any end other than ORIGIN selects the destination.
        AddressType tripEnd = (end == ORIGIN) ? tripDetails.getOrigin() : tripDetails.getDestination();
        copyLocation(location, tripEnd);
        // Both ends are redrawn, not just the one that changed.
        showTrip();
    }

    /**
     * Copies every listed location field but not the item id, which the target keeps.
     */
    private void copyLocation(AddressType from, AddressType to) {
        to.setType(from.getType());
        to.setAddress(from.getAddress());
        to.setPlace_id(from.getPlace_id());
        to.setLandMark(from.getLandMark());
        to.setStopNumber(from.getStopNumber());
        to.setGPScoord(from.getGPScoord());
        to.addressFromPlaces = from.addressFromPlaces;
    }

    private void showTrip() {
        showEnd(tripDetails.getOrigin(), origin, originType, R.string.trip_start);
        showEnd(tripDetails.getDestination(), destination, destinationType, R.string.trip_end);
    }

    private void showEnd(AddressType end, TextView location, TextView type, int prompt) {
        // GPSCOORD and NONE fall to the default label.
        switch (end.getType()) {
            case CURRENT:
                type.setText(R.string.trip_current_location);
                break;
            case ADDRESS:
                type.setText(R.string.trip_address);
                break;
            case LANDMARK:
                type.setText(R.string.trip_place_name);
                break;
            case STOP:
                type.setText(R.string.trip_bus_stop);
                break;
            default:
                type.setText(R.string.trip_location_type);
                break;
        }
        // An unset end shows its prompt, such as the trip start text, instead of a location.
        if (end.getType() == LocationType.NONE) {
            location.setText(prompt);
        } else {
            location.setText(Utility.getLocationString(end));
        }
    }

    public void swapDirections(View view) {
        // The swap happens in tripDetails, and the screen is redrawn from it.
        tripDetails.swapLocations();
        showTrip();
    }

    /**
     * "userDate" is "yyyy/MM/dd HH:mm", or "" for now.
     */
    private void showDateTime() {
        String userDate = model.getPreferenceString("userDate");
        // Empty means plan for now, so only the now label is shown.
        if (userDate.length() == 0) {
            now.setVisibility(View.VISIBLE);
            dateDisplay.setVisibility(View.GONE);
            timeDisplay.setVisibility(View.GONE);
        } else {
            // The part before the space is the date, and the part after it is the time.
            String[] dateTime = userDate.split(" ");
            now.setVisibility(View.GONE);
            dateDisplay.setVisibility(View.VISIBLE);
            timeDisplay.setVisibility(View.VISIBLE);
            dateDisplay.setText(dateTime[0]);
            timeDisplay.setText(dateTime[1]);
        }
    }

    public void setDateTime(View view) {
        Intent intent = new Intent(getApplicationContext(), SetAlternateDateTime.class);
        // The choice comes back through the "userDate" preference, read when onResume runs on
        // return.
        startActivity(intent);
        slideAnimation();
    }

    public void getPlan(View view) {
        // endsChosen has already put the missing end's prompt in the message line.
        if (!endsChosen()) {
            return;
        }
        String userDate = model.getPreferenceString("userDate");
        if (userDate.length() == 0) {
            // The current time, in the same format as "userDate", so the split below works for
            // both.
            userDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
        }
        String[] dateTime = userDate.split(" ");
        tripDetails.setDate(dateTime[0]);
        tripDetails.setTime(dateTime[1]);
        // Arrive before sends "AB"; otherwise it sends "LA", leave after.
        tripDetails.setTimeType(arriveBefore.isChecked() ? "AB" : "LA");
        message.setText("");
        // planReceiver hides it again.
        progress.setVisibility(View.VISIBLE);
        // the answer comes by the "TripPlan" broadcast
        model.getPlanHelper().getTripPlan(tripDetails);
    }

    /**
     * Both ends are chosen; else the message asks for the one missing.
     */
    private boolean endsChosen() {
        if (tripDetails.getOrigin().getType() == LocationType.NONE) {
            message.setText(R.string.trip_start);
            return false;
        }
        if (tripDetails.getDestination().getType() == LocationType.NONE) {
            message.setText(R.string.trip_end);
            return false;
        }
        return true;
    }

    /**
     * A new trip gets a unique id; a saved trip is replaced. Its locations' ids come from the trip
     * id, never ending in "-F".
     */
    public void saveTrip(View view) {
        if (!endsChosen()) {
            return;
        }
        // Only a trip not yet in the database gets a new id; a stored trip keeps its own.
        if (!tripDetails.isPresentInDatabase()) {
            // Refreshes the list that findTripWithID searches, so the id check sees every saved
            // trip.
            model.readFavTrips();
            long id = System.currentTimeMillis();
            // Starts from the current time in milliseconds and counts up: if N is taken, N+1 is
            // tried, and so on.
            while (model.findTripWithID(String.format(Locale.US, "%d", id)) != null) {
                id++;
            }
            // Formatted with Locale.US, the same form as the lookup above, so the chosen id is the
            // one that was checked.
            tripDetails.setTripID(String.format(Locale.US, "%d", id));
        }
        // For trip id 42, the ends become "42-O" and "42-D".
        tripDetails.getOrigin().setItemID(tripDetails.getTripID() + "-O");
        tripDetails.getDestination().setItemID(tripDetails.getTripID() + "-D");
        model.addNewTrip(tripDetails);
        message.setText(R.string.trip_added);
    }

    private void animationOut() {
        // Used right after finish, so the screen slides out to the right.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    private void slideAnimation() {
        // The next screen slides in from the right.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
