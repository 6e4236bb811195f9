package com.velvetor.busbuddy;

/**
 * Preference keys, intent extra keys and fixed names shared by the screens.
 */
public class Constants {
    // preference keys
    public static final String COLOUR_KEY = "colour scheme";
    public static final String USE_PERSONAL_COLORS = "use personal colours";
    public static final String PERSONAL_COLORS = "personal colours";
    public static final String PREFERENCE_MAX_FONT_SIZE = "max font size";
    public static final String PREFERENCE_NO_MAP = "no map";
    public static final String RT_FIRST_TIME = "rt first time";
    public static final String NO_FAVOURITES = "no favourites";
    public static final String NEW_BUSDATA_AVAILABLE = "new busdata available";
    public static final String NEW_BUSDATA_SIZE = "new busdata size";

    // intent extra keys
    public static final String TRANSITWAY_CODE = "transitway code";
    public static final String TRANSITWAY_NAME = "transitway name";

    // schedule database: its file under databases/, and where storage keeps it (<bucket folder>/busDataRT)
    public static final String FIXED_DB_NAME = "busSchedule";
    public static final String FCM_ProjectURL = "gs://busbuddy-schedules";
    public static final String RT_FCM_BUCKET_NAME = "schedules";

    // ItemChoice.choiceType
    public static final int ITEM_CHOICE_LOCATION = 1;
    public static final int ITEM_CHOICE_LOCATION_TYPE = 2;
}
