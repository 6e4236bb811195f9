/*
 * onCreate builds the list screen over updates and asks RemoteOperations for the updates. The
 * reply arrives as a map through onRemoteResult, which hands it to showUpdates on the UI thread.
 * showUpdates rebuilds updates from the map, notifies the adapter, and sets the message line for
 * an empty or failed result. The click listener reads the same list, so a row opens the url of the
 * update it shows.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists the service updates from the app's server; a row opens the update's page in
 * ShowServiceUpdates. The reply is {"status":"OK","type":"rssupdates","updates":[{"title",
 * "url", "routes":[route numbers]}]}.
 */
public class ListOfServiceUpdates extends Activity {
    ListView lv;
    TextView message;
    /**
     * The adapter's backing list; it is changed only inside showUpdates, on the UI thread, before
     * notifyDataSetChanged.
     */
    List<ServiceUpdateInfo> updates = new ArrayList<>();
    ServiceUpdateAdapater listAdapter;
    RemoteOperations remoteOps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a built model, this returns to MainMenu before the layout is set.
        if (!DataModel.getInstance().modelInitialized()) {
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }
        setContentView(R.layout.serviceupdateview);
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.updates));
        ((TextView) findViewById(R.id.lastscreen)).setText(getString(R.string.main_menu_title));
        message = findViewById(R.id.message);
        // Hidden until a result says the list is empty or unavailable.
        message.setVisibility(View.GONE);
        lv = findViewById(R.id.list);
        listAdapter = new ServiceUpdateAdapater(this, updates);
        lv.setAdapter(listAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemclicked, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), ShowServiceUpdates.class);
                intent.putExtra("url", updates.get(position).url);
                startActivity(intent);
                slideAnimation();
            }
        });

        // A good reply reaches onRemoteResult twice, and a failed request may report from the
        // worker thread, so the result is handled on the UI thread and the list is rebuilt each
        // time.
        remoteOps = new RemoteOperations(this) {
            @Override
            public void onRemoteResult(final HashMap<String, Object> dict, final boolean success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUpdates(dict, success);
                    }
                });
            }

            @Override
            public void onRemoteResultJSON(JSONObject result, boolean success) {
            }
        };
        remoteOps.getServiceUpdates();
    }

    /**
     * Gson gives the updates as a list of maps. A failure after a good reply keeps the list.
     */
    private void showUpdates(HashMap<String, Object> dict, boolean success) {
        if (success && dict != null && "OK".equals(dict.get("status")) && dict.get("updates") instanceof List) {
            // Cleared first so that the second delivery of a good reply replaces the rows instead
            // of doubling them.
            updates.clear();
            for (Object o : (List<?>) dict.get("updates")) {
                Map<?, ?> entry = (Map<?, ?>) o;
                ServiceUpdateInfo info = new ServiceUpdateInfo();
                // A missing key gives the text "null", since String.valueOf of a null object
                // returns "null".
                info.title = String.valueOf(entry.get("title"));
                info.url = String.valueOf(entry.get("url"));
                Object routes = entry.get("routes");
                // Without a routes list, busRoutesAffected stays as ServiceUpdateInfo left it.
                if (routes instanceof List) {
                    List<?> routeList = (List<?>) routes;
                    info.busRoutesAffected = new String[routeList.size()];
                    for (int i = 0; i < routeList.size(); i++) {
                        info.busRoutesAffected[i] = String.valueOf(routeList.get(i));
                    }
                }
                updates.add(info);
            }
            listAdapter.notifyDataSetChanged();
            // A good reply with an empty array, {"status":"OK","updates":[]}, ends here with the
            // no-updates message.
            if (updates.size() == 0) {
                message.setText("There are no service updates.");
                message.setVisibility(View.VISIBLE);
            } else {
                message.setVisibility(View.GONE);
            }
        } else if (updates.size() == 0) {
            message.setText("Service updates are not available right now. Please try again later.");
            message.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the screen with the same slide-out transition as the back key.
     */
    public void backbutton(View view) {
        finish();
        animationOut();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        animationOut();
    }

    private void animationOut() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    private void slideAnimation() {
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
