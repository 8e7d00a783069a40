/*
 * Defines string constants used as lowercase keys for extracted values such as amounts, dates,
 * booking references, names and addresses. The class holds no state and no methods, so every value
 * is a compile-time constant that is inlined wherever it is read.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.util.constants;

public class Constants {

    /**
     * Sender Name
     */
    public static final String SHORT_NAME = "mapped_sender_short_name";

    /**
     * Ticket Keywords
     */
    public static final String AMOUNT = "amount";
    /**
     * Key values are compact lowercase strings with no separators, so a constant's name does not
     * predict its key; for example CANCELLATION_POLICY maps to cancelpolicy.
     */
    public static final String CANCELLATION_POLICY = "cancelpolicy";
    public static final String PNR = "pnr";
    public static final String DATE = "date";
    /**
     * Return-leg keys in this group put the return prefix first, as in returndate and returntime.
     */
    public static final String RETURN_DATE = "returndate";
    public static final String TIME = "time";
    public static final String RETURN_TIME = "returntime";

    /**
     * Ticket Types
     */
    public static final String BUS_NAME = "busname";
    public static final String MOVIE_NAME = "moviename";
    public static final String THEATRE_NAME = "theatrename";

    /**
     * Flight Keywords
     */
    public static final String FLIGHT_NAME = "flightname";

    /**
     * Delivery Keywords
     */
    public static final String DELIVERY_ITEM = "delitem";

    /**
     * Account Keywords
     */
    public static final String ACCOUNT_NUMBER = "accnum";
    public static final String ACCOUNT_TYPE = "accounttype";
    public static final String ARRIVAL_TIME = "arrivaltime";
    public static final String RETURN_ARRIVAL_TIME = "returnarrivaltime";

    public static final String CURRENCY_SYMBOL = "currency";

    public static final String URL = "url";
    public static final String PIN = "pin";

    public static final String COUPON_CODE = "coupon";

    public static final String SCREEN_NAME = "screen";

    public static final String ADDRESS = "address";

    public static final String CONTACT_NUMBER = "contactnumber";

    public static final String HOTEL_NAME = "hotelname";
    /**
     * The checkout keys are outtime and outdate, without a checkout prefix.
     */
    public static final String CHECKOUT_TIME = "outtime";
    public static final String CHECKOUT_DATE = "outdate";
    /**
     * The key is the plural bookingids, not bookingid.
     */
    public static final String BOOKING_ID = "bookingids";
    public static final String HOTEL_STATUS = "hotelstatus";


    public static final String DESTINATION_CITY = "destcity";
    public static final String ORIGIN_CITY = "origcity";

    public static final String RETURN_PNR = "returnpnr";

    /**
     * Unlike RETURN_DATE or RETURN_PNR, the return marker comes after the base key here, giving
     * destcityreturn; RETURN_ORIGIN_CITY uses the same suffix form.
     */
    public static final String RETURN_DESTINATION_CITY = "destcityreturn";

    public static final String RETURN_ORIGIN_CITY = "origcityreturn";

    public static final String SERVICE_PROVIDER_BILL = "serviceproviderbill";

    public static final String HOSPITAL_NAME = "hospitalname";
    public static final String APPOINTMENT_ID = "appointmentid";

    public static final String ENTITY_NUMBER = "entitynum";
    public static final String RETURN_ENTITY_NUMBER = "returnentitynum";

    public static final String TRAVELLER_NAME = "travelername";

    /**
     * The key string is dueitemnum, which does not follow the constant name.
     */
    public static final String CARD_DUE_AMOUNT = "dueitemnum";
    public static final String STATUS = "status";
    public static final String ID = "id";

    /**
     * Holds the same string as CURRENCY_SYMBOL, so both constants name one key and can't be told
     * apart once stored.
     */
    public static final String CURRENCY_VALUE = "currency";

    public static final String DESCRIPTION = "description";
    public static final String PHONE = "phone";

    public static final String SEAT_CONFIRMATION = "seatconfirmation";

    public static final String PERSON_NAME = "personname";
    /**
     * PER_NAME and PERSON_NAME are distinct keys, pername and personname.
     */
    public static final String PER_NAME = "pername";
    public static final String BOARDING_ADDRESS = "boardingpoint";

    public static final String SEAT_NUMBER = "seats";
    public static final String SEAT_COACH = "coachseat";

    public static final String DELIVERY_ITEM_STATUS = "deliverystatus";

    public static final String OTP = "otp";

    public static final String SERVICE_TYPE = "servicetype";
    public static final String SERVICE_PROVIDER = "serviceprovider";
}
