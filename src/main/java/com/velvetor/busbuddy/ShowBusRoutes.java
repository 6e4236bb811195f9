/*
 * Lists bus routes in service, lets the user toggle favourites, and opens a detail screen for a
 * tapped route. A strip of fast-scroll buttons jumps to groups of routes. onCreate sizes an
 * adaptive banner ad and creates 20 reusable selector TextViews, then calls loadRoutes. loadRoutes
 * fills the ListView, scrolls to routePosition and rebuilds the selector strip through
 * createRouteSets. Touching a selector sets routePosition to its group's first index and reloads
 * the list. Location updates start in onResume and stop in onPause, and a model that is not
 * initialized sends the user back to MainMenu.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Locale;

public class ShowBusRoutes extends Activity {

    /**
     * Values above 5000 list every route in service, and lower values list only nearby routes, so
     * the starting value of 10000 shows all routes.
     */
    double distanceForList = 10000;
    List<BusRoutes> busRoutes;
    List<Stops> busStops;
    RouteArrayAdaptor listAdapter;
    TextView selectViews[];
    LinearLayout fastScroll;
    /**
     * Holds the list index where each selector group starts, matched by position with routeNames.
     */
    int[] groupPositions;
    String[] routeNames;
    /**
     * Holds the list index to scroll to the next time loadRoutes runs; a selector touch sets it.
     */
    private int routePosition=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DataModel.getInstance().modelInitialized()) {
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
        } else {
            setContentView(R.layout.busroutelist);
            AdView adView = findViewById(R.id.adView);
            // The model's screenWidth sets the banner width; an INVALID size leaves the ad view
            // with its layout size.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (int)DataModel.getInstance().screenWidth);
            if(adSize != AdSize.INVALID) {
                adView.setAdSize(adSize);
            }
            // This must run before loadRoutes, because createRouteSets configures and adds these
            // views.
            createSelectView();
            AdRequest adRequest = Utility.addTestDevices(true);

            String parent = this.getIntent().getStringExtra("parent");
            TextView title = (TextView)findViewById(R.id.title);
            title.setText(this.getResources().getString(R.string.busroutes_title));
            TextView lastscreen = (TextView)findViewById(R.id.lastscreen);
            // Shows the caller's title, passed in the "parent" extra, as the label for the
            // previous screen.
            lastscreen.setText(parent);
            ImageView dotMenu = (ImageView)findViewById(R.id.dotmenu);
            dotMenu.setVisibility(View.GONE);

            adView.loadAd(adRequest);
            loadRoutes();
            showHelp();


        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {

        // Both the favourite and the delete items toggle the favourite flag of the pressed row and
        // update the model's favourites to match.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean route = false;
        if (item.getItemId() == R.id.favourite) {
            route = true;
        }
        if (item.getItemId() == R.id.delete) {
            route = true;
        }

        if(route) {
            // The row position is used as an index into busRoutes, so busRoutes must keep the same
            // order as the adapter's rows.
            int index = info.position;
            BusRoutes busRoute;
            busRoute = busRoutes.get(index);
            busRoute.setFavorite(!busRoute.isFavorite());
            if(busRoute.isFavorite())
                DataModel.getInstance().addBusToFavourites(busRoute);
            else {
                DataModel.getInstance().removeBusFromFavourites(busRoute);
            }
            listAdapter.notifyDataSetChanged();
            return true;
        }
        else
            return super.onContextItemSelected(item);
    }

    public void backbutton(View view) {
        this.finish();
        animationOut();
    }

    @Override
    public  void onPause() {
        super.onPause();
        // If the model was lost while the screen was open, the app restarts at MainMenu; otherwise
        // location updates stop, to be started again in onResume.
        if(!DataModel.getInstance().modelInitialized()) {
            System.out.println("resuming but model not initialized. Need to restart the app");
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
        }
        else
            DataModel.getInstance().stopLocationUpdates();
    }
    @Override
    public void onResume() {
        super.onResume();
        DataModel.getInstance().startLocationUpdates();

    }

    public void loadRoutes() {
        ListView listView = findViewById(R.id.list);

        // Registers the list for a context menu, whose items are handled in onContextItemSelected.
        registerForContextMenu(listView);
        listView.setScrollingCacheEnabled(false);
        DataModel model = DataModel.getInstance();

        // The 5000 threshold matches the one in createRouteSets, and both choose the same source
        // of routes.
        if(distanceForList > 5000)
             busRoutes = model.getRoutesInService();
        else
            busRoutes = model.getClosebyRoutesInService(distanceForList);
         listAdapter = new RouteArrayAdaptor(this, busRoutes);
         listView.setAdapter(listAdapter);
         // After a selector touch this scrolls the new list to the first route of the chosen
         // group.
         listView.setSelection(routePosition);
        // Fetches the routes again and rebuilds the selector strip on every load.
        createRouteSets();


        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
              @Override
              public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                  BusRoutes busRoute;
                  // A long press toggles the favourite in the same way as the context menu, and
                  // returning true marks the long press as handled.
                  busRoute = busRoutes.get(index);
                  busRoute.setFavorite(!busRoute.isFavorite());
                  if(busRoute.isFavorite())
                      DataModel.getInstance().addBusToFavourites(busRoute);
                  else {
                      DataModel.getInstance().removeBusFromFavourites(busRoute);
                  }
                  listAdapter.notifyDataSetChanged();

                  return true;
              }
          }
         );
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int index, long id) {

                Intent nextScreen = new Intent(getApplicationContext(), BusRouteDetail.class);
                nextScreen.putExtra("busIndex", index);
                nextScreen.putExtra("parent",  getResources().getString(R.string.busroutes_title));

                // Only the tapped route stays marked as selected, since all earlier selections are
                // cleared first.
                DataModel.getInstance().clearAllSelectedBusRoutes();
                BusRoutes route = busRoutes.get(index);
                route.setSelectedBus(true);
                // The key joins number and name with a hyphen, so route number 12 named "Downtown"
                // gives "12-Downtown".
                String busKey = route.getRouteNumber() + "-" + route.getRouteName();
                nextScreen.putExtra("busKey", busKey);
                // Today's trips for this key are requested from the model before the detail screen
                // starts.
                DataModel.getInstance().getTripForBusForDate(busKey, route, Utility.today()).size();
                startActivity(nextScreen) ;
                slideAnimation();

            }
        });
    }
    private void showHelp() {
        DataModel.getInstance().getPreferenceBool("bus-help");
    }

    /**
     * Handler that sets the "bus-help" preference to true when its dialog button is pressed.
     */
    private DialogInterface.OnClickListener dialogClickListener = new BusHelpDialogListener(this);
    private DialogInterface.OnClickListener noDialogClickListener = new NoOpBusRoutesDialogListener(this);

    private void animationOut() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    private void slideAnimation() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animationOut();
    }

    private void createRouteSets() {

        fastScroll = (LinearLayout)findViewById(R.id.fastscroll);
        // The same selector views are added again on every load, and a view that still has a
        // parent cannot be added, so the old ones are removed first.
        if(fastScroll.getChildCount() > 0)
            fastScroll.removeAllViews();

        DataModel model = DataModel.getInstance();

        if(distanceForList > 5000)
            busRoutes = model.getRoutesInService();
        else
            busRoutes = model.getClosebyRoutesInService(distanceForList);

        // With fewer than 10 routes, the strip is hidden and no groups are built.
        if(busRoutes.size() < 10) {
            fastScroll.setVisibility(View.GONE);
            return;
        } else
            fastScroll.setVisibility(View.VISIBLE);


        // grow the group size until no more than 12 groups are needed
        int n = 100;
        // Example with 100 routes: a group size of 8 needs 13 groups, so the size grows to 11,
        // which needs 10 groups, and the loop stops. A result of at most 12 groups always fits in
        // the 20 selector views.
        int groupcount = 5;
        while(n > 12) {
            groupcount +=3;
            n = busRoutes.size() / groupcount;
            if(busRoutes.size() % groupcount > 0)
                n++;
        }
        // Both arrays have one entry per group, and the last group may hold fewer routes than
        // groupcount.
        routeNames = new String[n];
        groupPositions = new int[n];
        for(int i=0; i<n; i++) {
            // Group i starts at i * groupcount.
            groupPositions[i] = i * groupcount;

            // Because n is the rounded-up quotient, (n - 1) * groupcount is always below the list
            // size, so this index is valid.
            BusRoutes firstRoute = busRoutes.get(groupPositions[i]);
            routeNames[i] = String.format(Locale.US,"%s", firstRoute.getPrettyBusNumber());
            // The weight of 1 makes every selector share the strip's space equally.
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
           // dpToPixel multiplies by density, so 1 gives 3 px at density 3.
           params.setMargins(0, 0, 0, dpToPixel(1));

            selectViews[i].setLayoutParams(params);
            selectViews[i].setTextColor(Color.parseColor("#ffffff"));
            selectViews[i].setGravity(Gravity.CENTER);
            selectViews[i].setClickable(true);
            selectViews[i].setTextSize(15);
            selectViews[i].setTypeface(Typeface.DEFAULT_BOLD);
            int padding = dpToPixel(1);
            // Right padding is five times the other sides, which leaves space after each label.
            int extraPadding = padding * 5;
            selectViews[i].setPadding(padding,padding,extraPadding,padding);
            fastScroll.addView(selectViews[i]);
            selectViews[i].setText(routeNames[i]);
            // This replaces the plain text set just above with the label parsed as HTML, so markup
            // in the route number is rendered.
            selectViews[i].setText(HtmlCompat.fromHtml(routeNames[i], HtmlCompat.FROM_HTML_MODE_LEGACY));
            selectViews[i].setVisibility(View.VISIBLE);
        }

    }
    /**
     * Multiplies by the display density and truncates, so 1 dp at density 2.75 gives 2 px.
     */
    private int dpToPixel(int dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int) (dp * metrics.density);
        return(px);
    }
    private void createSelectView() {
        // Twenty views are created once and reused on every rebuild, and only the first n are
        // attached.
        selectViews = new TextView[20];
        for(int i=0; i<20; i++) {
            selectViews[i] = new TextView(this);
            // Each touch listener captures its own group number for indexing groupPositions.
            final int groupNum = i;
            selectViews[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // ACTION_DOWN shows the pressed look; ACTION_UP restores the look and jumps to
                    // the group.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setBackgroundColor(Color.WHITE);
                            ((TextView)v).setTextColor(Color.BLACK);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.setBackgroundColor(Color.TRANSPARENT);
                            ((TextView)v).setTextColor(Color.WHITE);
                            // groupPositions is read when the touch happens, so the jump uses the
                            // most recent grouping.
                            routePosition = groupPositions[groupNum];
                            loadRoutes();
                            break;
                    }
                    // Returning false leaves the event to the view's own handling, and because the
                    // view is clickable it still receives ACTION_UP.
                    return(false);
                }
            });
        }
    }

}
