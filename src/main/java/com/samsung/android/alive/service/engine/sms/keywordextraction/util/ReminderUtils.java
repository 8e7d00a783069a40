/*
 * Fills the caller's entities map with fields from hotel, delivery, movie, bill and appointment
 * reminder SMS, using one public static method for each kind. Each method reads values from the
 * raw SMS with the matching parsers and stores the first match under a fixed key. Every method
 * except the hotel one also returns the caller's semanticized text with the values it found
 * replaced by tags such as <pername> or <contactnum>. Status, currency and service-type values are
 * stored but never masked. The hotel method keeps its own masked copy only to hide earlier results
 * from later parsers, and it returns nothing.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.util;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.AddressParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.AppointmentIdParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.AppointmentNameParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.BookingIdParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.ContactNumParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.DeliveryItemParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.DeliveryPinParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.DeliveryStatusParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.EntityStatusParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.HospitalNameParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.HotelNameParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.MovieNameParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.MovieScreenParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.OnlineCancellationPolicy;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.SeatParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.ServiceTypeParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.TheatreNameParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.TravelerNameParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.common.CurrencyParser;

import java.util.HashMap;
import java.util.List;

public class ReminderUtils {

    private static final String TAG = "ReminderUtils";

    /**
     * Steps run in order so that later parsers read a masked copy. The booking id becomes <id>
     * before names are parsed, and both the id and the name are hidden before the hotel name and
     * address are parsed. The booking id, traveler name, hotel name, address and policy results
     * are used without a null check, so each of those parsers must return a list, possibly empty.
     */
    public static void extractHotelDetails(String sms, HashMap<String, String> entities) {
        LogEngine.d(TAG, "In hotel details extraction : ");
        String maskedMessage = sms;
        List<String> bookingIds = BookingIdParser.parseBookingId(sms);
        if (!bookingIds.isEmpty()) {
            entities.put("id", bookingIds.get(0));
            LogEngine.d(TAG, "Booking id: " + bookingIds.get(0));
            maskedMessage = sms.replace(bookingIds.get(0).trim(), "<id>");
        }

        List<String> personName = TravelerNameParser.parseTravelerName(maskedMessage, "reminder_hotel");
        if (!personName.isEmpty()) {
            entities.put("personname", personName.get(0));
            // Replacing the name with <pername> keeps it out of the text that the hotel name and
            // address parsers read below.
            maskedMessage = maskedMessage.replace(personName.get(0).trim(),"<pername>");
            LogEngine.d(TAG, " Person name : " + personName.get(0));
        }

        // Unlike the other methods, this one stores the contact number untrimmed and does not mask
        // it.
        String contactNumber = CommonUtils.getContactNumber(sms);
        if (contactNumber != null) {
            entities.put("contactnumber", contactNumber);
        }

        HotelNameParser hotelNameParser = new HotelNameParser();
        List<String> hotelName = hotelNameParser.parse(maskedMessage);
        if (!hotelName.isEmpty()) {
            entities.put("hotelname", hotelName.get(0));
            LogEngine.d(TAG, "Hotel name : " + hotelName.get(0));
        }

        AddressParser addressParser = new AddressParser();
        List<String> address = addressParser.parse(maskedMessage);
        if (!address.isEmpty()) {
            entities.put("address", address.get(0));
            LogEngine.d(TAG, "Address : " + address.get(0));
        }

        // Cancellation policy and status read the original sms, so the <id> and <pername> tags do
        // not affect them.
        OnlineCancellationPolicy policy = new OnlineCancellationPolicy();
        List<String> cancellationPolicy = policy.parse(sms);
        if (!cancellationPolicy.isEmpty()) {
            entities.put("cancelpolicy", cancellationPolicy.get(0));
        }

        List<String> status = EntityStatusParser.parseTicketStatus(sms);
        if (status != null && !status.isEmpty()) {
            entities.put("hotelstatus", status.get(0).trim());
        }
    }

    /**
     * All four parsers read the original sms, and each match is trimmed before it is masked and
     * stored. The delivery status stays in the text. The contact number comes straight from
     * ContactNumParser rather than CommonUtils.getContactNumber.
     */
    public static String extractReminderDeliveryDetails(String sms, HashMap<String, String> entities, String semanticizedSMS) {
        List<String> delItem = DeliveryItemParser.parseDeliveryItem(sms);
        if (delItem != null && !delItem.isEmpty()) {
            semanticizedSMS = semanticizedSMS.replace(delItem.get(0).trim(), "<delitem>");
            entities.put("delitem", delItem.get(0).trim());
        }

        List<String> pin = DeliveryPinParser.parsePin(sms);
        if (pin != null && !pin.isEmpty()) {
            semanticizedSMS = semanticizedSMS.replace(pin.get(0).trim(), "<pin>");
            entities.put("pin", pin.get(0).trim());
        }

        List<String> status = DeliveryStatusParser.parseDeliveryStatus(sms, "reminder_delivery");
        if (status != null && !status.isEmpty()) {
            entities.put("deliverystatus", status.get(0).trim());
        }

        List<String> contactNumber = ContactNumParser.parseContactNum(sms);
        if (contactNumber != null && !contactNumber.isEmpty()) {
            semanticizedSMS = semanticizedSMS.replace(contactNumber.get(0).trim(), "<contactnum>");
            entities.put("contactnumber", contactNumber.get(0).trim());
        }

        return semanticizedSMS;
    }

    /**
     * Every value found here is masked in semanticizedSMS with its own tag. This includes seats,
     * which ReminderTravelUtils stores without masking.
     */
    public static String extractMovieDetails(String sms, HashMap<String, String> entities, String semanticizedSMS) {
        List<String> movieName = MovieNameParser.parseMovieName(sms);
        if (movieName != null && !movieName.isEmpty()) {
            semanticizedSMS = semanticizedSMS.replace(movieName.get(0).trim(), "<moviename>");
            entities.put("moviename", movieName.get(0).trim());
        }

        List<String> screenNum = MovieScreenParser.parseScreenNum(sms);
        if (screenNum != null && !screenNum.isEmpty()) {
            semanticizedSMS = semanticizedSMS.replace(screenNum.get(0).trim(), "<screenname>");
            entities.put("screen", screenNum.get(0).trim());
        }

        List<String> theatreName = TheatreNameParser.parseTheatreName(sms);
        if (theatreName != null && !theatreName.isEmpty()) {
            semanticizedSMS = semanticizedSMS.replace(theatreName.get(0).trim(), "<theatre>");
            entities.put("theatrename", theatreName.get(0).trim());
        }

        List<String> seats = SeatParser.parseSeatNumber(sms);
        if (seats != null && !seats.isEmpty()) {
            semanticizedSMS = semanticizedSMS.replace(seats.get(0).trim(), "<seat>");
            entities.put("seats", seats.get(0).trim());
        }

        List<String> bookingid = BookingIdParser.parseBookingId(sms);
        if (bookingid != null && !bookingid.isEmpty()) {
            semanticizedSMS = semanticizedSMS.replace(bookingid.get(0).trim(), "<bookingid>");
            entities.put("bookingids", bookingid.get(0).trim());
        }

        // The appointment id is a fallback: it is looked up only when no booking id was found, so
        // this method never stores both bookingids and appointmentid.
        if (bookingid == null || bookingid.isEmpty()) {
            List<String> appointmentId = AppointmentIdParser.parseAppointmentId(sms);
            if (appointmentId != null && !appointmentId.isEmpty()) {
                semanticizedSMS = semanticizedSMS.replace(appointmentId.get(0).trim(), "<appointmentid>");
                entities.put("appointmentid", appointmentId.get(0).trim());
            }
        }
        return semanticizedSMS;
    }

    /**
     * The card or due number and the contact number are masked as <card_details> and <contactnum>,
     * while currency and status are only stored. Status reuses the delivery status parser with the
     * 'reminder_bill' type, is stored untrimmed, and is read without a null check.
     */
    public static String extractReminderBillDetails(String sms, HashMap<String, String> entities,
                                                   String semanticizedSMS) {

        String currency = getCurrencyDetails(sms);
        if (currency != null) {
            entities.put("currency", currency.trim());
        }

        String dueNum = CommonUtils.getCardDueDetails(sms, "reminder_bill");
        if (dueNum != null) {
            semanticizedSMS = semanticizedSMS.replace(dueNum.trim(), "<card_details>");
            entities.put("dueitemnum", dueNum.trim());
        }

        String contactNumber = CommonUtils.getContactNumber(sms);
        if (contactNumber != null) {
            semanticizedSMS = semanticizedSMS.replace(contactNumber.trim(), "<contactnum>");
            entities.put("contactnumber", contactNumber.trim());
        }
        List<String> billStatus = DeliveryStatusParser.parseDeliveryStatus(sms, "reminder_bill");
        if (!billStatus.isEmpty()) {
            entities.put("status", billStatus.get(0));
        }
        return semanticizedSMS;
    }

    /**
     * Service type is read from the original text first. Then the person name is replaced with
     * <pername> in sms itself, so the id, hospital, status and contact parsers below read text
     * without the name.
     */
    public static String extractReminderAppointmentDetails(String sms, HashMap<String, String> entities,
                                                           String semanticizedSMS) {

        String serviceType = getServiceType(sms);
        if (serviceType != null) {
            entities.put("servicetype", serviceType.trim());
        }

        List<String> appointmentName = AppointmentNameParser.parseAppointmentName(sms);
        if (appointmentName != null && !appointmentName.isEmpty()) {
            semanticizedSMS = semanticizedSMS.replace(appointmentName.get(0).trim(), "<pername>");
            sms = sms.replace(appointmentName.get(0).trim(), "<pername>");
            entities.put("pername", appointmentName.get(0).trim());
        }

        // Here the appointment id is always looked up, unlike in extractMovieDetails, where it
        // only stands in for a missing booking id.
        List<String> appointmentId = AppointmentIdParser.parseAppointmentId(sms);
        if (appointmentId != null && !appointmentId.isEmpty()) {
            semanticizedSMS = semanticizedSMS.replace(appointmentId.get(0).trim(), "<appointmentid>");
            entities.put("appointmentid", appointmentId.get(0).trim());
        }
        List<String> hospitalName = HospitalNameParser.parseHospitalName(sms);
        if (hospitalName != null && !hospitalName.isEmpty()) {
            semanticizedSMS = semanticizedSMS.replace(hospitalName.get(0).trim(), "<hospitalname>");
            entities.put("hospitalname", hospitalName.get(0).trim());
        }

        List<String> status = EntityStatusParser.parseTicketStatus(sms);
        if (status != null && !status.isEmpty()) {
            entities.put("status", status.get(0).trim());
        }
        String contactNumber = CommonUtils.getContactNumber(sms);
        if (contactNumber != null) {
            semanticizedSMS = semanticizedSMS.replace(contactNumber.trim(), "<contactnum>");
            entities.put("contactnumber", contactNumber.trim());
        }
        return semanticizedSMS;
    }

    /**
     * Both helpers return the parser's first match, or null when the list is null or empty;
     * callers trim the value.
     */
    private static String getServiceType(String sms) {
        List<String> serviceType = ServiceTypeParser.parseServiceTypeParser(sms);
        if (serviceType != null && !serviceType.isEmpty()) {
            return serviceType.get(0);
        }
        return null;
    }

    private static String getCurrencyDetails(String sms) {
        List<String> currency = CurrencyParser.parseCurrency(sms);
        if (currency != null && !currency.isEmpty()) {
            return currency.get(0);
        }
        return null;
    }
}
