/*
 * Checks Utility's date and clock-time helpers, prettyTime's 24- and 12-hour output with a weekday
 * suffix for times past midnight, and that locations added to the favourites database read back
 * with their fields. Expected dates and times are built at run time with java.time and the default
 * locale, so the tests hold on any day. Only the last test prepares app data through the harness.
 */
package com.velvetor.busbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.velvetor.busbuddy.standin.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rules the schedule screens rest on: Utility's dates ("yyyyMMdd", as DaySchedule.Date and the
 * expiry comparison need) and clock times ("HH:mm", hours past 24 for trips after midnight), and
 * the trip ends saved in the favourites database.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void datesAreYyyyMMddCountedFromToday() {
        // BASIC_ISO_DATE formats a LocalDate as yyyyMMdd, the form Utility must return.
        DateTimeFormatter yyyyMMdd = DateTimeFormatter.BASIC_ISO_DATE;
        LocalDate today = LocalDate.now();
        assertEquals(today.format(yyyyMMdd), Utility.today());
        assertEquals(today.plusDays(1).format(yyyyMMdd), Utility.dateFromToday(1));
        // the expiry check compares these strings: a later date must sort after an earlier one
        assertTrue(Utility.dateFromToday(40).compareTo(Utility.today()) > 0);
        assertTrue(Utility.dateFromToday(-7).compareTo(Utility.today()) < 0);
    }

    @Test
    public void clockTimesAddAndCountMinutesAcrossMidnight() {
        // Reading the clock just before and just after lets the check pass when a minute turns
        // during the call.
        String before = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        String now = Utility.nowTime();
        String after = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        assertTrue(now, now.equals(before) || now.equals(after));

        assertEquals("08:25", Utility.addMinutesToTime("08:00", 25));
        // 23:50 plus 80 minutes gives 25:10 rather than wrapping to 01:10, keeping after-midnight
        // trips on the service day.
        assertEquals("25:10", Utility.addMinutesToTime("23:50", 80));   // a trip after midnight
        assertEquals(25, Utility.minutesUntil("08:00", "08:25"));
        assertEquals(-5, Utility.minutesUntil("08:30", "08:25"));       // past: negative
        // Hours past 24 still count: 24:00 to 25:10 is 70 minutes.
        assertEquals(70, Utility.minutesUntil("24:00", "25:10"));
        // GetURL turns "arrives in n minutes" into a clock time, the menus count it back
        for (String clock : new String[]{"00:00", "08:59", "23:55"}) {
            for (int n : new int[]{0, 7, 65}) {
                // Adding n minutes and counting back must return n, including 23:55 plus 65, which
                // passes 24:00.
                assertEquals(clock + " + " + n, n, Utility.minutesUntil(clock, Utility.addMinutesToTime(clock, n)));
            }
        }
    }

    @Test
    public void prettyTimeShows24HourOr12HourTimesAndTheDayOfLaterTrips() {
        DataModel model = DataModel.getInstance();
        // The suffix is a space and tomorrow's abbreviated weekday in the default locale.
        String tomorrow = " " + new SimpleDateFormat("EEE", Locale.getDefault()).format(tomorrow());
        assertEquals("08:05", Utility.prettyTime("08:05", 0));
        assertEquals("13:30", Utility.prettyTime("13:30", 0));
        // An hour past 24 with offset 0 and "01:10" with day offset 1 both show 01:10 and
        // tomorrow's weekday.
        assertEquals("01:10" + tomorrow, Utility.prettyTime("25:10", 0));
        assertEquals("01:10" + tomorrow, Utility.prettyTime("01:10", 1));
        assertEquals("", Utility.prettyTime("", 0));

        // From here on the hour12 preference on the shared model switches prettyTime to 12-hour
        // output; 12:00 shows as PM and 24:10 as 12:10 AM tomorrow.
        model.setPreference("hour12", true);
        assertEquals("8:05 AM", Utility.prettyTime("08:05", 0));
        assertEquals("1:30 PM", Utility.prettyTime("13:30", 0));
        assertEquals("12:00 PM", Utility.prettyTime("12:00", 0));
        assertEquals("12:10 AM" + tomorrow, Utility.prettyTime("24:10", 0));
    }

    /**
     * Adding a day of the year through Calendar also moves past a month's or year's end.
     */
    private static java.util.Date tomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    @Test
    public void savedTripEndsKeepTheirCoordinatesAndTexts() throws Exception {
        Harness.prepareAppData();
        FavouriteDatabaseHelper favourites = new FavouriteDatabaseHelper(RuntimeEnvironment.getApplication());
        favourites.createDataBase();

        AddressType point = new AddressType();
        point.setType(LocationType.GPSCOORD);
        point.setGPScoord(new LatLng(45.421532, -75.697189));
        point.setItemID("point-F");
        AddressType landmark = new AddressType();
        landmark.setType(LocationType.LANDMARK);
        landmark.setLandMark("Oak Park");
        landmark.setGPScoord(new LatLng(45.43, -75.68));
        landmark.setItemID("park-F");
        AddressType address = new AddressType();
        address.setType(LocationType.ADDRESS);
        address.setAddress("12 Elm St");
        address.setPlace_id("place-12");
        address.addressFromPlaces = "12 Elm St, Ottawa";
        address.setItemID("elm-F");
        // The trip end's type is CURRENT and its ID ends in "-O", unlike the three saved
        // locations.
        AddressType tripEnd = new AddressType();   // a trip's own end, not a saved location
        tripEnd.setType(LocationType.CURRENT);
        tripEnd.setItemID("trip1-O");
        for (AddressType a : new AddressType[]{point, landmark, address, tripEnd}) {
            favourites.addLocation(a);
        }

        List<AddressType> saved = favourites.getSavedLocations();
        Map<String, AddressType> byId = new HashMap<>();
        for (AddressType a : saved) byId.put(a.getItemID(), a);
        // Only the three saved locations come back, not the trip end; the IDs read are shown if
        // the count fails.
        assertEquals(byId.keySet().toString(), 3, saved.size());

        AddressType p = byId.get("point-F");
        assertEquals(LocationType.GPSCOORD, p.getType());
        assertEquals(45.421532, p.getGPScoord().latitude, 1e-6);
        assertEquals(-75.697189, p.getGPScoord().longitude, 1e-6);
        // The coordinate point must read back within 1e-6 degrees and give the same location text
        // as the object that was saved.
        assertEquals(Utility.getLocationString(point), Utility.getLocationString(p));
        assertEquals("Oak Park", Utility.getLocationString(byId.get("park-F")));
        AddressType a = byId.get("elm-F");
        assertEquals("12 Elm St", Utility.getLocationString(a));
        assertEquals("place-12", a.getPlace_id());
        assertEquals("12 Elm St, Ottawa", a.addressFromPlaces);
    }
}
