/*
 * Lists the standard colour schemes and lets the user pick one. onCreate turns each raw entry from
 * getStandardColors, a Gson LinkedTreeMap, into a ColourScheme holding a background and a text
 * colour for each direction plus an id and a name. showColours then binds these to a
 * SchemeAdapter. Tapping a row stores that scheme's id as the COLOUR_KEY preference, applies it,
 * and refreshes the list so the adapter outlines the new choice.
 */
package com.velvetor.busbuddy.Screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.velvetor.busbuddy.Constants;
import com.velvetor.busbuddy.DataModel;
import com.velvetor.busbuddy.MainMenu;
import com.velvetor.busbuddy.R;
import com.velvetor.busbuddy.model.ColourScheme;

import java.util.ArrayList;
import java.util.HashMap;

public class ColourSchemeChooser extends Activity {

    ListView lv;
    ArrayList<ColourScheme> colourList = new ArrayList<ColourScheme>();
    SchemeAdapter listAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an initialised model it returns to MainMenu, clearing the activities above it,
        // and returns before setContentView, so lv is never set on this path.
        if (!DataModel.getInstance().modelInitialized()) {
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        setContentView(R.layout.colour_scheme_view);

        lv = findViewById(R.id.list);

        TextView titleText = this.findViewById(R.id.title);
        titleText.setText(getResources().getString(R.string.colour_chooser_title));


        ImageView menu = (ImageView)this.findViewById(R.id.dotmenu);
        menu.setVisibility(View.GONE);

        HashMap<String, Object> schemes = DataModel.getInstance().getStandardColors();
        // Rows follow HashMap key order, which is not sorted and not fixed.
        for (String id : schemes.keySet()) {
            Object schemeObject = schemes.get(id);
            ColourScheme scheme = new ColourScheme();
            String[] directionList = { "N", "E", "W", "S", "L" };
            for (String direction : directionList) {
                // Each direction maps to a list of background then text colour; a scheme missing a
                // direction gives null here, and colors.get then throws.
                ArrayList colors = (ArrayList) ((LinkedTreeMap)schemeObject).get(direction);
                scheme.setBackgroundColour(direction,(String)colors.get(0));
                scheme.setTextColour(direction, (String)colors.get(1));
            }
            scheme.setID(id);
            scheme.setName((String)((LinkedTreeMap)schemeObject).get("name"));
            colourList.add(scheme);
        }
        showColours();

    }

    private void showColours() {

        lv.setScrollingCacheEnabled(false);

        listAdapter = new SchemeAdapter(this, colourList);

        lv.setAdapter(listAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View cell,
                                    int position, long id) {

                // Position indexes colourList, the same list the adapter shows, so the row and the
                // scheme agree.
                String schemeID =  colourList.get(position).getID();
                DataModel.getInstance().setPreference(Constants.COLOUR_KEY, schemeID);
                DataModel.getInstance().setCurrentColourScheme();

                // Forces rebinding so SchemeAdapter re-reads COLOUR_KEY and moves the outline to
                // the tapped row.
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Back button, go back to prev screen
     * @param view
     */
    public void backbutton(View view) {
        finish();
    }
}
