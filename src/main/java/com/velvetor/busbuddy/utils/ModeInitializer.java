/*
 * Loads the app's data model from its databases on a single background thread and reports
 * progress, an expiry message and completion to the main thread through overridable callbacks.
 * Each read runs in a fixed order on the same worker, so every step starts only after the ones
 * before it have finished. Progress goes out as 10, 25, 40, 60, 80, 95 and 100, then
 * onDataLoaded(true) is posted. All callbacks are posted to the main looper's handler, so they
 * arrive in the order they were posted.
 */
package com.velvetor.busbuddy.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velvetor.busbuddy.DataModel;
import com.velvetor.busbuddy.FavouriteDatabaseHelper;
import com.velvetor.busbuddy.InitializeDataIF;
import com.velvetor.busbuddy.R;
import com.velvetor.busbuddy.Utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModeInitializer implements InitializeDataIF{

    private FavouriteDatabaseHelper favouriteDb;
    /**
     * Main-thread handler, assigned in initializeModel before the worker starts; the posting
     * helpers depend on it being set.
     */
    private Handler handler;

    public void initializeModel(Context context){

        // A new single-thread executor per call; shutdown below lets the queued load finish and
        // then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
         handler = new Handler(Looper.getMainLooper());

        DataModel model = DataModel.getInstance();

        executor.execute(()-> {

            // print the current date and time
            System.out.format("today = %s, time = %s", Utility.today(), Utility.nowTime());

            model.readDayScheduleFromDB();
            updateProgressonMain(10);
            // The expiry date is appended to the localized "good until" text and shown before the
            // remaining tables load.
            String goodUntil = model.scheduleExpiryDate("L");
            String message = context.getResources().getString(R.string.good_until);
            message += goodUntil;
            setMessageOnMain(message);
            model.readStopsFromDB();
            updateProgressonMain(25);
            model.createAreaCovered();

            // read route data from the database
            model.readRoutesFromDB();
            updateProgressonMain(40);

            // read route index from the database
            model.readRouteIndexFromDB();
            updateProgressonMain(60);

            // read trip information
            model.readTripIndexFromDB();
            updateProgressonMain(80);

            model.busAtStop();

            model.readFavDescriptions();

            // read the favourite data set up
            model.readFavBus();
            model.readFavTrips();
            model.addMissingRouteDirection();
            model.readFavStop();
            updateProgressonMain(95);

            favouriteDb = model.getFavHelper();
            // Brings the favourites database up to date after the favourite bus, trip and stop
            // data have been read.
            favouriteDb.updateFavDB();

            model.setNext3AM();
            updateProgressonMain(100);

            // Posted last, so the main thread sees every progress and message update before the
            // load is reported done.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onDataLoaded(true);
                }
            });

        });
        // the worker ends once the load has run
        executor.shutdown();

    }

    private void updateProgressonMain(int progress){
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateProgress(progress);
            }
        });
    }

    private void setMessageOnMain(String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setMessage(message);
            }
        });
    }

    // dummy routines that can be over-ridden by callers
    @Override
    public void onDataLoaded(boolean start) {

    }

    @Override
    public void updateProgress(int progress) {

    }

    @Override
    public void setMessage(String message) {

    }

}
