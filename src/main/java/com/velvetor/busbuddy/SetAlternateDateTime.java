/*
 * Lets the user choose another date and time for schedule lookups, or go back to "Now". The date
 * and time pickers update selectedDate, selectedTime and the display text. saveDateTime then
 * stores one of two results. While the display still reads "Now", it stores an empty userDate and
 * sets use_gps_data_app to true. Otherwise it stores the chosen "yyyy/MM/dd HH:mm" string and sets
 * use_gps_data_app to false. The date picker only allows dates from now up to the schedule expiry
 * day. If the shared model is not initialized, onCreate sends the user to MainMenu and builds none
 * of the UI.
 */
package com.velvetor.busbuddy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

public class SetAlternateDateTime extends Activity {

    DatePicker datePicker;
    TimePicker timePicker;
    TextView display;
    boolean dateShowing = true;
    Button swap;
    String selectedDate;
    String selectedTime;
    private int mYear;
    private int mMonth;
    private int mDay;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an initialized model, MainMenu is restarted with the stack above it cleared, and
        // the fields here stay unset.
        if (!DataModel.getInstance().modelInitialized()) {
            Intent intent = new Intent(this, MainMenu.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
        } else {

            setContentView(R.layout.setdatetimelayout);

            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis()+1000);
            mYear = c.get(Calendar.YEAR);
            // Calendar months are zero-based, so 1 is added to get a month from 1 to 12.
            mMonth = c.get(Calendar.MONTH) +1;
            mDay = c.get(Calendar.DAY_OF_MONTH);
            int hours = c.get(Calendar.HOUR_OF_DAY);
            int minutes = c.get(Calendar.MINUTE) ;
            // The starting selection is the current moment, so changing only the time still pairs
            // it with today's date.
            selectedDate = String.format(Locale.US, "%04d/%02d/%02d", mYear, mMonth, mDay);
            selectedTime = String.format(Locale.US, "%02d:%02d", hours, minutes);
            datePicker = (DatePicker) findViewById(R.id.datepicker);
            initDatePicker();
            timePicker = (TimePicker) findViewById(R.id.timepicker);
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    selectedTime = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
                    display.setText(selectedDate + " " + selectedTime);
                }
            });

            // The expiry string is read as yyyyMMdd in its first eight characters. Any failure,
            // such as a short, non-numeric or null value, is caught, and the picker then has no
            // maximum date.
            String date = DataModel.getInstance().scheduleExpiryDate("");
            try {
                int year = Integer.parseInt(date.substring(0, 4));
                int month = Integer.parseInt(date.substring(4, 6));
                int day = Integer.parseInt(date.substring(6, 8));

                Calendar calendar = Calendar.getInstance();
                // Subtracting 1 converts to Calendar's zero-based month, and 23:59:59 keeps the
                // whole expiry day selectable.
                calendar.set(year, month - 1, day, 23, 59, 59);
                long ms = calendar.getTimeInMillis();
                datePicker.setMaxDate(ms);
            } catch (Exception e) {
            }


            System.out.println("EXPIRE: " + DataModel.getInstance().scheduleExpiryDate("L"));
            System.out.println("EXPIRE: " + DataModel.getInstance().scheduleExpiryDate(""));

            // The minimum is set one second before now, so today remains selectable while past
            // days are blocked.
            datePicker.setMinDate(System.currentTimeMillis() - 1000);

            swap = (Button) findViewById(R.id.swap);

            display = (TextView) findViewById(R.id.display);

            // "Now" is the exact text saveDateTime checks to choose live data over a stored date.
            display.setText("Now");


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setdatetimemenu, menu);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the screen without saving, while the save item stores the choice
        // first.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            animationOut();
        } else if (id == R.id.savedatetime) {
            saveDateTime();
            finish();
            animationOut();
        }
        else
            return super.onOptionsItemSelected(item);
        return(true);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Only one picker is visible at a time, and dateShowing records which one.
     */
    public void swapDateTime(View view) {
        if (dateShowing) {
            datePicker.setVisibility(View.GONE);
            timePicker.setVisibility(View.VISIBLE);
            dateShowing = false;
        } else {
            timePicker.setVisibility(View.GONE);
            datePicker.setVisibility(View.VISIBLE);
            dateShowing = true;
        }
    }
    /**
     * Putting "Now" back makes saveDateTime clear userDate and set use_gps_data_app to true before
     * the screen closes.
     */
    public void reset(View view) {
        display.setText("Now");
        saveDateTime();
        this.finish();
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
    private void saveDateTime() {
        // Any picker change replaces this text, so "Now" here means the user made no choice or
        // pressed reset.
        if(display.getText().equals("Now")) {
            DataModel.getInstance().setPreference("userDate", "");
            DataModel.getInstance().setPreference("use_gps_data_app", true);
        }
        else {
            DataModel.getInstance().setPreference("userDate", selectedDate+" "+ selectedTime);
            DataModel.getInstance().setPreference("use_gps_data_app", false);
        }
    }
    /**
     * The picker starts on today's date, and Calendar's zero-based month goes in unchanged because
     * DatePicker also counts months from zero.
     */
    private void initDatePicker() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // The picker reports zero-based months, so 0 becomes 1 for the stored string.
                int month_adj = month+1;
                Log.d("Date", "Year=" + year + " Month=" + month_adj + " day=" + dayOfMonth);
                selectedDate = String.format(Locale.US, "%4d/%02d/%02d", year, month_adj, dayOfMonth);
                // As with the time, the display no longer reads "Now", so saving stores the date.
                display.setText(selectedDate + " " + selectedTime);
            }
        });
    }

}
