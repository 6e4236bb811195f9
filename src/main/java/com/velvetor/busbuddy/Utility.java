package com.velvetor.busbuddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.velvetor.busbuddy.model.ColourScheme;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens: dates and clock times, distances, route images, colours and a few
 * view and file chores.
 *
 * Dates are "yyyyMMdd" (as DaySchedule.Date). Clock times are "HH:mm" on a 24-hour clock; schedule
 * times of trips after midnight go past 24, e.g. "25:10" is 01:10 the next morning.
 */
public class Utility {

    private static final int BADGE_TEXT_DP = 16;        // text size of the route badges
    private static final int BADGE_PAD_X_DP = 5;
    private static final int BADGE_PAD_Y_DP = 3;
    private static final int BADGE_GAP_DP = 3;          // space between the badges of a stop

    public static String today() {
        return dateFromToday(0);
    }

    public static String dateFromToday(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(calendar.getTime());
    }

    public static String nowTime() {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
    }

    public static int minutesSinceMidnight() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }

    // "H:mm" or "HH:mm" (hours may pass 24) to minutes after midnight
    private static int toMinutes(String time) {
        String[] parts = time.trim().split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }

    /**
     * e.g. "23:50" plus 80 gives "25:10": the hours are not wrapped, as in the schedule (a time
     * before midnight comes out as "-1:57", which reads back as 3 minutes before).
     */
    public static String addMinutesToTime(String time, int minutes) {
        int total = toMinutes(time) + minutes;
        return String.format(Locale.US, "%02d:%02d", Math.floorDiv(total, 60), Math.floorMod(total, 60));
    }

    /**
     * The time plus minutes, in minutes after midnight (a sort key).
     */
    public static int addMinutesToTimeString(String time, int minutes) {
        return toMinutes(time) + minutes;
    }

    /**
     * Minutes from now until t, negative once t has passed: 25 for "08:25" at "08:00", 70 for
     * "25:10" at "24:00".
     */
    public static int minutesUntil(String now, String t) {
        return toMinutes(t) - toMinutes(now);
    }

    /**
     * Minutes from now until t, taken as they are written.
     */
    public static int minutesUntilWithoutAdjustingTime(String now, String t) {
        return toMinutes(t) - toMinutes(now);
    }

    /**
     * Signed minutes from first to second, the shorter way round the clock, so "24:30" and "0:32"
     * are 2 apart.
     */
    public static int minutesApart(String first, String second) {
        int difference = (toMinutes(second) - toMinutes(first)) % 1440;
        if (difference >= 720) difference -= 1440;
        if (difference < -720) difference += 1440;
        return difference;
    }

    /**
     * True when t lies from first less before minutes to last plus after minutes.
     */
    public static boolean timeOccursInRangeWithPadding(String t, String first, String last, int before, int after) {
        int minutes = toMinutes(t);
        return minutes >= toMinutes(first) - before && minutes <= toMinutes(last) + after;
    }

    /**
     * A time for display, 24-hour "01:10" or, with the "hour12" setting, "1:10 AM". A time on a
     * later day (dayNum, or hours past 24) is followed by that day's short name; "" stays "".
     */
    public static String prettyTime(String t, int dayNum) {
        if (t.length() == 0) {
            return "";
        }
        int minutes = toMinutes(t);
        int days = dayNum + Math.floorDiv(minutes, 1440);
        int hour = Math.floorMod(minutes, 1440) / 60;
        int minute = Math.floorMod(minutes, 60);
        String text;
        if (DataModel.getInstance().getPreferenceBool("hour12")) {
            int hour12 = hour % 12 == 0 ? 12 : hour % 12;
            text = String.format(Locale.US, "%d:%02d %s", hour12, minute, hour < 12 ? "AM" : "PM");
        } else {
            text = String.format(Locale.US, "%02d:%02d", hour, minute);
        }
        if (days > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, days);
            text += " " + new SimpleDateFormat("EEE", Locale.getDefault()).format(calendar.getTime());
        }
        return text;
    }

    // "7 min" up to 119 minutes, then hours and minutes: "2 h 05"
    private static String arrivalText(int minutes) {
        if (minutes < 120) {
            return String.format(Locale.US, "%d min", minutes);
        }
        return String.format(Locale.US, "%d h %02d", minutes / 60, minutes % 60);
    }

    /**
     * Minutes until an arrival for the stop times list, green when the time comes from GPS and
     * white from the schedule. The colour travels with the text, as the list rows are recycled.
     */
    public static CharSequence formatTimeArrivalNew(int minutes, boolean gps) {
        SpannableString text = new SpannableString(arrivalText(minutes));
        int colour = gps ? Color.parseColor("#76FF03") : Color.WHITE;
        text.setSpan(new ForegroundColorSpan(colour), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Minutes until an arrival for a main menu cell; the cell shows GPS with its own badge.
     */
    public static String formatTimeArrivalForMainMenu(int minutes, boolean gps) {
        return arrivalText(minutes);
    }

    /**
     * Kilometres from the current location (DataModel's, which MainMenu sets before any fix).
     */
    public static double distanceFromStopToMe(Stops stop) {
        Location me = DataModel.getInstance().getCurrentLocation();
        float[] result = new float[1];
        Location.distanceBetween(me.getLatitude(), me.getLongitude(), stop.getLatitude(), stop.getLongitude(), result);
        return result[0] / 1000.0;
    }

    /**
     * Kilometres from the current location, on a flat-earth approximation (close enough across a city).
     */
    public static double distanceFromStopToMeQuick(Stops stop) {
        Location me = DataModel.getInstance().getCurrentLocation();
        double northSouth = (stop.getLatitude() - me.getLatitude()) * 111.2;
        double eastWest = (stop.getLongitude() - me.getLongitude()) * 111.2 * Math.cos(Math.toRadians(me.getLatitude()));
        return Math.sqrt(northSouth * northSouth + eastWest * eastWest);
    }

    /**
     * Kilometres from the current location to here.
     */
    public static double distanceFromMeToHere(Location here) {
        return DataModel.getInstance().getCurrentLocation().distanceTo(here) / 1000.0;
    }

    /**
     * Metres between two stops.
     */
    public static double distanceBetweenStops(Stops first, Stops second) {
        float[] result = new float[1];
        Location.distanceBetween(first.getLatitude(), first.getLongitude(), second.getLatitude(), second.getLongitude(), result);
        return result[0];
    }

    /**
     * Metres between two stops east-west (x) and north-south (y).
     */
    public static PointF distanceBetweenGPS(Stops first, Stops second) {
        float[] eastWest = new float[1];
        float[] northSouth = new float[1];
        Location.distanceBetween(first.getLatitude(), first.getLongitude(), first.getLatitude(), second.getLongitude(), eastWest);
        Location.distanceBetween(first.getLatitude(), first.getLongitude(), second.getLatitude(), first.getLongitude(), northSouth);
        return new PointF(eastWest[0], northSouth[0]);
    }

    /**
     * Metres between two points.
     */
    public static double distanceBetweenLatLng(LatLng first, LatLng second) {
        float[] result = new float[1];
        Location.distanceBetween(first.latitude, first.longitude, second.latitude, second.longitude, result);
        return result[0];
    }

    /**
     * The point moved shift steps of about 3 m north-east, so lines drawn over each other both show.
     */
    public static LatLng adjustCoord(LatLng point, int shift) {
        return new LatLng(point.latitude + shift * 0.00003, point.longitude + shift * 0.00003);
    }

    public static LatLng getCenter(LatLngBounds bounds) {
        return new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
    }

    private static Paint badgeTextPaint(String textColour, Context context) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(convertToPx(BADGE_TEXT_DP, context));
        paint.setColor(Color.parseColor(textColour));
        return paint;
    }

    private static int badgeWidth(String text, Paint textPaint, Context context) {
        return (int) Math.ceil(textPaint.measureText(text)) + 2 * convertToPx(BADGE_PAD_X_DP, context);
    }

    private static int badgeHeight(Paint textPaint, Context context) {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        return (int) Math.ceil(metrics.descent - metrics.ascent) + 2 * convertToPx(BADGE_PAD_Y_DP, context);
    }

    // the text centred on a rounded rectangle of the background colour
    private static Bitmap drawBadge(String text, String background, Paint textPaint, int width, int height, Context context) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.parseColor(background));
        float radius = convertToPx(4, context);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, fill);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float baseline = height / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, width / 2f, baseline, textPaint);
        return bitmap;
    }

    // the route number badge, at least minWidth wide, through DataModel's image cache
    private static Bitmap routeBadge(BusRoutes b, int minWidth, Context context) {
        Paint textPaint = badgeTextPaint(b.getTextColour(), context);
        int width = Math.max(badgeWidth(b.getRouteNumber(), textPaint, context), minWidth);
        int height = badgeHeight(textPaint, context);
        Bitmap cached = DataModel.getInstance().getRouteImage(b, width, height);
        if (cached != null) {
            return cached;
        }
        Bitmap bitmap = drawBadge(b.getRouteNumber(), b.getBackgroundColour(), textPaint, width, height, context);
        DataModel.getInstance().saveRouteImage(b, width, height, bitmap);
        return bitmap;
    }

    /**
     * The route number on the route's colours, as wide as the number needs.
     */
    public static Bitmap busNumImage(BusRoutes b, Context context) {
        return routeBadge(b, 0, context);
    }

    /**
     * The route number badge for route lists: at least as wide as a four-digit number, so the
     * badges of a list line up.
     */
    public static Bitmap busRouteImage(BusRoutes b, Context context) {
        Paint textPaint = badgeTextPaint(b.getTextColour(), context);
        return routeBadge(b, badgeWidth("9999", textPaint, context), context);
    }

    /**
     * A badge showing label in the colours of entry dirKey of a scheme (not necessarily the current
     * one), at least minPx wide and tall.
     */
    public static Bitmap busNumImageForColourChooser(ColourScheme scheme, Context context, int minPx, String label, String dirKey) {
        Paint textPaint = badgeTextPaint(scheme.getTextColour(dirKey), context);
        int width = Math.max(badgeWidth(label, textPaint, context), minPx);
        int height = Math.max(badgeHeight(textPaint, context), minPx);
        return drawBadge(label, scheme.getBackgroundColour(dirKey), textPaint, width, height, context);
    }

    public static Bitmap busStopDetail(List<BusRoutes> buses, float widthOfScreen, Context context) {
        return busStopDetail(buses, null, widthOfScreen, context);
    }

    /**
     * The badges of all the routes in one image, left to right, starting a new line where a badge
     * would pass widthOfScreen times the screen width (0: one line). With no routes, a transparent
     * pixel. A reuse bitmap (the caller's previous image) may be drawn over instead of a new one.
     */
    public static Bitmap busStopDetail(List<BusRoutes> buses, Bitmap reuse, float widthOfScreen, Context context) {
        if (buses.size() == 0) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        int gap = convertToPx(BADGE_GAP_DP, context);
        int maxWidth = (int) (DataModel.getInstance().screenPixels * widthOfScreen);
        List<Bitmap> badges = new ArrayList<>();
        List<Point> places = new ArrayList<>();
        int x = 0;
        int y = 0;
        int width = 0;
        int badgeHeight = 0;
        for (BusRoutes b : buses) {
            Bitmap badge = busNumImage(b, context);
            badgeHeight = badge.getHeight();
            if (x > 0 && maxWidth > 0 && x + badge.getWidth() > maxWidth) {
                x = 0;
                y += badgeHeight + gap;
            }
            badges.add(badge);
            places.add(new Point(x, y));
            x += badge.getWidth();
            width = Math.max(width, x);
            x += gap;
        }
        Bitmap bitmap = bitmapToDrawOn(reuse, width, y + badgeHeight);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < badges.size(); i++) {
            canvas.drawBitmap(badges.get(i), places.get(i).x, places.get(i).y, null);
        }
        return bitmap;
    }

    /**
     * The reuse bitmap goes back into DataModel's pool, which hands out one of the same height
     * (often the same bitmap); it is drawn over when it has the size needed. Otherwise a new bitmap
     * (an ImageView given back the same bitmap resized would keep drawing it at its old size).
     */
    private static Bitmap bitmapToDrawOn(Bitmap reuse, int width, int height) {
        // the pool keys bitmaps by height, heights 0..998
        if (reuse != null && height < 999) {
            DataModel model = DataModel.getInstance();
            model.saveBitmap(reuse, false);
            Bitmap pooled = model.getReuseBitmap(height, false);
            if (pooled != null && pooled.isMutable() && pooled.getWidth() == width) {
                pooled.eraseColor(Color.TRANSPARENT);
                return pooled;
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * A vehicle marker: the route badge above a dot in the route's colour whose centre, three
     * quarters down the icon, marks the vehicle (the callers anchor the marker at 0.5, 0.75).
     */
    public static Bitmap createBusIcon(BusRoutes b, Context context) {
        Bitmap badge = busNumImage(b, context);
        int width = badge.getWidth();
        int height = badge.getHeight();
        Bitmap icon = Bitmap.createBitmap(width, 2 * height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        canvas.drawBitmap(badge, 0, 0, null);

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.parseColor(b.getBackgroundColour()));
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(convertToPx(1, context));
        outline.setColor(Color.parseColor(b.getTextColour()));
        float radius = Math.min(height / 3f, width / 2f - 1);
        float stem = convertToPx(2, context);
        canvas.drawRect(width / 2f - stem / 2, height, width / 2f + stem / 2, 1.5f * height, fill);
        canvas.drawCircle(width / 2f, 1.5f * height, radius, fill);
        canvas.drawCircle(width / 2f, 1.5f * height, radius - outline.getStrokeWidth() / 2, outline);
        return icon;
    }

    /**
     * A drawable (e.g. an XML shape) drawn into a bitmap at its own size (16dp when it has none).
     */
    public static Bitmap getBitmapFromXML(int drawableId, Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : convertToPx(16, context);
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : convertToPx(16, context);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The route's colours from the current scheme by direction: Northbound N, Southbound S,
     * Eastbound E, Westbound W, Loop L. "" or another name gives the default colours. The route's
     * direction name is left as it is (callers set it themselves).
     */
    public static void setBusColors(BusRoutes b, String directionName) {
        String key;
        switch (directionName) {
            case "Northbound":
                key = "N";
                break;
            case "Southbound":
                key = "S";
                break;
            case "Eastbound":
                key = "E";
                break;
            case "Westbound":
                key = "W";
                break;
            case "Loop":
                key = "L";
                break;
            default:
                key = null;
                break;
        }
        b.setColourKey(key);
    }

    /**
     * The route number with its leading digits zero-padded to four, so text order is number order:
     * "7" gives "0007", "95A" gives "0095A"; a number without digits (e.g. "SNOW") stays as it is.
     */
    public static String getRouteNumberForSort(BusRoutes b) {
        String number = b.getRouteNumber();
        int digits = 0;
        while (digits < number.length() && Character.isDigit(number.charAt(digits))) {
            digits++;
        }
        if (digits == 0) {
            return number;
        }
        StringBuilder padded = new StringBuilder();
        for (int i = digits; i < 4; i++) {
            padded.append('0');
        }
        return padded.append(number).toString();
    }

    /**
     * The text shown for one end of a trip (and stored with a saved location).
     */
    public static String getLocationString(AddressType address) {
        switch (address.getType()) {
            case ADDRESS:
                return address.getAddress();
            case LANDMARK:
                return address.getLandMark();
            case STOP:
                Stops stop = DataModel.getInstance().getStopFromID(address.getStopNumber());
                // a stop missing from the current schedule shows its number
                return stop == null ? address.getStopNumber() : stop.getName();
            case GPSCOORD:
                return String.format(Locale.US, "%.5f, %.5f", address.getGPScoord().latitude, address.getGPScoord().longitude);
            case CURRENT:
                return "Current location";
            default:
                return "";
        }
    }

    /**
     * A scheduled (not added) arrival of the same route and direction as the GPS item, or null.
     */
    public static StopTimeInfo getPrototype(GPSArrivalItem gpsItem, List<StopTimeInfo> arrivals) {
        for (StopTimeInfo arrival : arrivals) {
            BusRoutes b = arrival.getBus();
            if (!arrival.tripAdded && b.getRouteNumber().equals(gpsItem.getBus().getRouteNumber())
                    && b.getDirection() == gpsItem.getDirectionID()) {
                return arrival;
            }
        }
        return null;
    }

    /**
     * The routes at the stop (worked out by DataModel the first time).
     */
    public static List<BusRoutes> getBusList(Stops stop) {
        return stop.getBusAtStop();
    }

    public static int convertToPx(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dpFromPx(int px, Context context) {
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * Dims the screen behind a popup; call it once the popup is showing.
     */
    public static void dimBehind(PopupWindow popupWindow) {
        if (!popupWindow.isShowing()) {
            return;
        }
        View container = popupWindow.getContentView().getRootView();
        WindowManager windowManager = (WindowManager) popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.4f;
        windowManager.updateViewLayout(container, params);
    }

    /**
     * Where the view is on the screen.
     */
    public static Rect locateView(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * A short pulse: the view grows from startScale to endScale about its centre and back.
     */
    public static void scaleView(View view, float startScale, float endScale) {
        Animation animation = new ScaleAnimation(startScale, endScale, startScale, endScale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    /**
     * The ad request for the banners. With the real ad SDK, testDevices would mark this device as
     * a test device; no ad is served here, so the request carries nothing.
     */
    public static AdRequest addTestDevices(boolean testDevices) {
        return new AdRequest.Builder().build();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Moves srcDir + "/" + srcName to dstDir + dstName (dstDir ends with "/"; it is made if missing).
     * When a rename cannot do it (another file system), the file is copied and the source deleted.
     */
    public static void moveFile(String srcDir, String srcName, String dstDir, String dstName) {
        File source = new File(srcDir + "/" + srcName);
        File destination = new File(dstDir + dstName);
        new File(dstDir).mkdirs();
        if (source.renameTo(destination)) {
            return;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            System.out.println("moveFile failed: " + e.toString());
            return;
        }
        source.delete();
    }

    /**
     * The favourites as JSON: {"stops": [{"stopID", "code", "description", "routes": [bus keys]}],
     * "routes": [bus keys]}.
     */
    public static String favToJson() {
        DataModel model = DataModel.getInstance();
        JSONObject favourites = new JSONObject();
        try {
            JSONArray stops = new JSONArray();
            for (Stops stop : model.getFavStops()) {
                JSONObject favStop = new JSONObject();
                favStop.put("stopID", stop.getId());
                favStop.put("code", stop.getCode());
                favStop.put("description", stop.getFavDescription() == null ? "" : stop.getFavDescription());
                JSONArray routes = new JSONArray();
                for (BusRoutes b : stop.getSortedFavBusList()) {
                    routes.put(b.getBusKey());
                }
                favStop.put("routes", routes);
                stops.put(favStop);
            }
            JSONArray routes = new JSONArray();
            for (BusRoutes b : model.getRoutes()) {
                if (b.isFavorite()) {
                    routes.put(b.getBusKey());
                }
            }
            favourites.put("stops", stops);
            favourites.put("routes", routes);
        } catch (JSONException e) {
            System.out.println("favToJson: " + e.toString());
        }
        return favourites.toString();
    }
}
