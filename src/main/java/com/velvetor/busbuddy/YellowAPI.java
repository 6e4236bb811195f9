package com.velvetor.busbuddy;

import org.json.JSONObject;

/**
 * Methods available from the YellowPages API that can be used for searching businesses
 **/
public interface YellowAPI {
    /**
     * TYPE_, CONDITION_ and ORDER_ values repeat across groups (100 and 200 appear twice). They
     * mean something only with the matching parameter.
     */
    int TYPE_OFFER = 100;
    int TYPE_SEARCH = 200;
    int CONDITION_NEW = 100;
    int CONDITION_USED = 200;
    int ORDER_DISTANCE = 1;
    int ORDER_DATE = 2;
    int ORDER_PRICE_ASC = 3;
    int ORDER_PRICE_DESC = 4;
    /**
     * The non-zero filters use separate 4-bit groups (15 = 0xF, 240 = 0xF0, 3840 = 0xF00), so they
     * don't overlap as bits. 0 applies no filter.
     */
    long FILTER_ALL = 0;
    long FILTER_PHOTO = 240;
    long FILTER_VIDEO = 3840;
    long FILTER_BUS_NAME = 15;

    /**
     * @param business  search keywords
     * @param location  postal code or location
     * @param page      number of page
     * @param pageSize  amount of output results per page
     * @param mediaType type of the media FILTER_* constants
     * @return JSON object either with data or with errors
     */
    JSONObject findBusiness(
        String business,
        String location,
        int page,
        int pageSize,
        long mediaType) throws YellowException;

    JSONObject findBusinessByPhone(String phone) throws YellowException;

    /**
     * @param business  search keywords
     * @param latitude  location coordinate
     * @param longitude location coordinate
     * @param page      number of page
     * @param pageSize  amount of output results per page
     * @param mediaType type of the media FILTER_* constants
     */
    JSONObject findBusinessNear(
        String business,
        double latitude,
        double longitude,
        int page,
        int pageSize,
        long mediaType) throws YellowException;

    /**
     * @param category key for the dealer list
     * @param page     number of page
     * @param pageSize amount of output results per page
     * @return JSON object either with data or with errors
     */
    JSONObject findDealers(
        String category,
        int page,
        int pageSize) throws YellowException;

    /**
     * Looks up one business by its id. The state and city narrow the lookup, and errors surface as
     * YellowException.
     */
    JSONObject getBusinessDetails(
        String state,
        String city,
        String businessName,
        String businessID) throws YellowException;
}
