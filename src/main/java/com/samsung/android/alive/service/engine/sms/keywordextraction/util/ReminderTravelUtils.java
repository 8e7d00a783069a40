/*
 * Pulls travel booking fields out of a flight, train or bus reminder SMS into the caller's
 * entities map. It returns the caller's masked text with each value it found replaced by a tag
 * such as <entitynum>, <pnr> or <city>. extractTravelDetails is the only public entry point; it
 * runs the private helpers in a fixed order, and each helper takes the current masked text and
 * returns the updated one. Parsers read the raw SMS, which is itself rewritten along the way:
 * entity numbers get a leading space, and PNRs are deleted from the copy used for city parsing.
 * The type strings 'reminder_flight', 'reminder_train' and 'reminder_bus' select the type-specific
 * branches.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.util;

import android.text.TextUtils;
import android.util.Pair;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.BookingIdParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.BusBoardingPointParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.BusNameParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.EntityNameNumberParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.EntityStatusParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.PnrParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.SeatParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.ServiceProviderParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.TicketCityParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.TrainCoachSeatParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.TravelerNameParser;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

public class ReminderTravelUtils {

    private static final String TAG = "ReminderTravelUtils";

    /**
     * Only the first two PNRs are used: the first is stored as pnr and the second as returnpnr,
     * and both are masked. With a single PNR but more than one entity number, that same PNR is
     * also stored as returnpnr, so a two-journey message with one PNR still gets a return value.
     * It is not masked again because replace has already swapped every occurrence.
     */
    private static String getPnrForExtractTravelDetails(String sms,
                                                 HashMap<String, String> entities, List<String> pnrEntityNumbers,
                                                 String maskedSms) {
        List<String> pnrList = PnrParser.parsePnr(sms);
        if (pnrList == null || pnrList.isEmpty()) {
            return maskedSms;
        }

        String pnr = pnrList.get(0).trim();
        maskedSms = maskedSms.replace(pnr, "<pnr>");
        entities.put("pnr", pnr);

        if (pnrList.size() > 1) {
            pnr = pnrList.get(1).trim();
            maskedSms = maskedSms.replace(pnr, "<pnr>");
            entities.put("returnpnr", pnr);
        } else if (pnrEntityNumbers.size() > 1) {
            entities.put("returnpnr", pnrList.get(0).trim());
        }

        return maskedSms;
    }

    /**
     * Maps the parsed city pairs to origcity/destcity and origcityreturn/destcityreturn. For train
     * and bus, only pair 0 is stored. For other types with one or two pairs, pair 0 is the
     * outbound trip and pair 1 the return. With three or more pairs, pair 0 is skipped, pair 1 is
     * the outbound trip and pair 2 the return. Example: with four pairs, pairs 1 and 2 are stored
     * and the loop exits at index 2 before masking, so only the cities of pairs 0 and 1 become
     * <city>.
     */
    private static String getCitiesForExtractTravelDetails(String sms,
                                                    String type,
                                                    HashMap<String, String> entities,
                                                    String maskedSms) {
        List<String> cityList = TicketCityParser.parseTicketCity(sms, type);
        if (cityList == null || cityList.isEmpty()) {
            return maskedSms;
        }

        final int listSize = cityList.size();
        LogEngine.d(TAG, "Train city ListSize ==>" + listSize);

        for (int i = 0; i < listSize; ++i) {
            Pair<String, String> cityPair = getCityNames(i, cityList);
            String fromCity = cityPair.first.trim();
            String toCity = cityPair.second.trim();

            // Later train and bus pairs fall through to masking without being stored.
            if ("reminder_train".equals(type) || "reminder_bus".equals(type)) {
                if (i == 0) {
                    entities.put("origcity", fromCity);
                    entities.put("destcity", toCity);
                }
            } else if (i == 0 && listSize <= 2) {
                entities.put("origcity", fromCity);
                entities.put("destcity", toCity);
            } else if (i == 1) {
                if (listSize > 2) {
                    entities.put("origcity", fromCity);
                    entities.put("destcity", toCity);
                } else {
                    entities.put("origcityreturn", fromCity);
                    entities.put("destcityreturn", toCity);
                }
            } else if (i == 2) {
                entities.put("origcityreturn", fromCity);
                entities.put("destcityreturn", toCity);
                return maskedSms;  // No need to process further if we have i == 2
            }

            //mask extracted cities with <city>
            if (!fromCity.isEmpty()) {
                // Masking runs even for pairs that were not stored. The empty check matters
                // because String.replace with an empty target inserts the tag between every
                // character.
                maskedSms = maskedSms.replace(fromCity, "<city>");
            }
            if (!toCity.isEmpty()) {
                maskedSms = maskedSms.replace(toCity, "<city>");
            }
        }

        return maskedSms;
    }

    /**
     * Train messages use the coach/seat parser: index 0 is stored as coachseat and masked as
     * <seatcoach>, and index 1 is stored as seatconfirmation and masked as <seatconfirmation>. The
     * list is read at both indexes, so it must hold at least two elements. Every other type stores
     * the first generic seat match under seats without masking it.
     */
    private static String getSeatForExtractTravelDetails(String sms,
                                                  String type, HashMap<String, String> entities,
                                                  String maskedSms) {
        if ("reminder_train".equals(type)) {
            List<String> coachSeatNumber = getSeatCoachDetails(sms);
            if (coachSeatNumber != null) {

                if (!TextUtils.isEmpty(coachSeatNumber.get(0))) {
                    maskedSms = maskedSms.replace(coachSeatNumber.get(0).trim(), "<seatcoach>");
                    entities.put("coachseat", coachSeatNumber.get(0).trim());
                }
                if (!TextUtils.isEmpty(coachSeatNumber.get(1))) {
                    maskedSms = maskedSms.replace(coachSeatNumber.get(1).trim(), "<seatconfirmation>");
                    entities.put("seatconfirmation", coachSeatNumber.get(1).trim());
                }
            }
        }

        if (!"reminder_train".equals(type)) {
            String seatNumber = getSeatDetails(sms);
            if (seatNumber != null) {
                entities.put("seats", seatNumber.trim());
            }
        }

        return maskedSms;
    }

    /**
     * Order matters. Entity numbers come first and are spaced out in sms before the PNR and later
     * parsers read it. PNRs run before cities so they can be removed from the city input. The
     * bus-only fields come last. Status, seats and traveler names are stored without being masked.
     */
    public static String extractTravelDetails(String sms, String type,
                                            HashMap<String, String> entities,
                                            String maskedSms) {
        List<String> pnrEntityNumbers = EntityNameNumberParser.parseEntityNumber(sms, type);
        // For flights, the parser's own list is rewritten in place to drop duplicates while
        // keeping first-seen order. More than two distinct numbers ends extraction early:
        // maskedSms comes back unchanged and only the entity numbers have been looked up.
        if ("reminder_flight".equals(type)) {
            LinkedHashSet<String> pnrEntityNumbersSet = new LinkedHashSet<>(pnrEntityNumbers);
            pnrEntityNumbers.clear();
            pnrEntityNumbers.addAll(pnrEntityNumbersSet);
            if (pnrEntityNumbers.size() > 2) {
                return maskedSms;
            }

            List<String> serviceProvider = ServiceProviderParser.parseServiceProvider(sms, type);
            if (serviceProvider != null && !serviceProvider.isEmpty()) {
                entities.put("flightname", serviceProvider.get(0));
            }
        }

        // Index 0 is the outbound number. Each later index overwrites returnentitynum, so with
        // three numbers for a train or bus the third one wins.
        for (int i = 0; i < pnrEntityNumbers.size(); i++) {
            String flightTrainBusNumber = pnrEntityNumbers.get(i).trim();
            if (i == 0) {
                entities.put("entitynum", flightTrainBusNumber);
            } else {
                entities.put("returnentitynum", flightTrainBusNumber);
            }

            maskedSms = maskedSms.replace(flightTrainBusNumber, "<entitynum>");

            // When a masked number is directly followed by a slash and 3 to 5 digits, and there
            // are several numbers, that suffix is tagged as a second number. Example:
            // '<entitynum>/202' becomes '<entitynum>/<entitynum>'.
            String regex = "(?i:.*(<entitynum>\\/\\d{3,5}).*)";
            if (maskedSms.matches(regex) && pnrEntityNumbers.size() > 1) {
                maskedSms = maskedSms.replaceAll("(?i:(<entitynum>\\/\\d{3,5}))",
                        "<entitynum>/<entitynum>");
            }

            // Each occurrence of the trimmed number in sms gets a leading space, with the
            // untrimmed value put back. This sets the number apart from any text glued to it
            // before later parsers read sms.
            sms = sms.replace(flightTrainBusNumber, " " + pnrEntityNumbers.get(i));
        }

        maskedSms = getPnrForExtractTravelDetails(sms, entities, pnrEntityNumbers, maskedSms);
        String pnrStatus = getStatusDetails(sms);
        if (pnrStatus != null) {
            entities.put("status", pnrStatus.trim());
        }

        // Only city parsing gets the copy with the PNR texts deleted; status, seat, name, booking
        // id, contact and bus parsing still read sms with the PNRs intact.
        String preliminaryPrecheckSms = sms;

        if (entities.get("pnr") != null) {
            preliminaryPrecheckSms = sms.replace(entities.get("pnr"), "");
        }
        if (entities.get("returnpnr") != null) {
            preliminaryPrecheckSms = preliminaryPrecheckSms.replace(entities.get("returnpnr"), "");
        }

        maskedSms = getCitiesForExtractTravelDetails(preliminaryPrecheckSms, type, entities, maskedSms);

        maskedSms = getSeatForExtractTravelDetails(sms, type, entities, maskedSms);

        // All traveler names are joined with commas, and any 'TripCode' text is stripped before
        // storing.
        String travelerName = getTravellerName(sms, type);
        if (travelerName != null) {
            if (travelerName.contains("TripCode")) {
                travelerName = travelerName.replaceAll("TripCode", "");
            }
            entities.put("travelername", travelerName.trim());
        }

        // Only the first booking id match is used; it and the contact number are both stored
        // trimmed and masked.
        String bookingId = getBookingId(sms);
        if (bookingId != null) {
            maskedSms = maskedSms.replace(bookingId.trim(), "<bookingid>");
            entities.put("bookingids", bookingId.trim());
        }

        String contactNumber = CommonUtils.getContactNumber(sms);
        if (contactNumber != null) {
            maskedSms = maskedSms.replace(contactNumber.trim(), "<contactnum>");
            entities.put("phone", contactNumber.trim());
        }

        // Boarding point and bus name are looked up only for bus reminders.
        if (Objects.equals(type, "reminder_bus")) {
            String busBoardingPointLoc = getBoardingAddress(sms);
            if (busBoardingPointLoc != null) {
                maskedSms = maskedSms.replace(busBoardingPointLoc.trim(), "<boardingpoint>");
                entities.put("boardingpoint", busBoardingPointLoc.trim());
            }
            String busName = getBusName(sms);
            if (busName != null) {
                maskedSms = maskedSms.replace(busName.trim(), "<busname>");
                entities.put("busname", busName.trim());
            }
        }

        return maskedSms;
    }

    /**
     * This helper and the single-value helpers below return the parser's first match, or null when
     * the parser returns null or an empty list. getSeatCoachDetails returns the whole list, and
     * getTravellerName returns all matches joined.
     */
    private static String getStatusDetails(String sms) {
        List<String> entityStatus = EntityStatusParser.parseTicketStatus(sms);
        if (entityStatus == null || entityStatus.isEmpty()) {
            return null;
        }
        return entityStatus.get(0);
    }

    private static String getBusName(String sms) {
        List<String> busNameList = BusNameParser.parseBusName(sms);
        if (busNameList == null || busNameList.isEmpty()) {
            return null;
        }
        return busNameList.get(0);
    }

    private static String getSeatDetails(String sms) {
        List<String> seatNumber = SeatParser.parseSeatNumber(sms);
        if (seatNumber == null || seatNumber.isEmpty()) {
            return null;
        }
        return seatNumber.get(0);
    }

    private static List<String> getSeatCoachDetails(String sms) {
        List<String> coachSeatNumber = TrainCoachSeatParser.parseCoachSeatNumber(sms);
        if (coachSeatNumber == null || coachSeatNumber.isEmpty()) {
            return null;
        }
        return coachSeatNumber;
    }

    private static String getTravellerName(String sms, String type) {
        List<String> travelerNames = TravelerNameParser.parseTravelerName(sms, type);
        if (travelerNames == null || travelerNames.isEmpty()) {
            return null;
        }
        return String.join(",", travelerNames);
    }

    private static String getBookingId(String sms) {
        List<String> bookingId = BookingIdParser.parseBookingId(sms);
        if (bookingId == null || bookingId.isEmpty()) {
            return null;
        }
        return bookingId.get(0);
    }

    private static String getBoardingAddress(String sms) {
        List<String> busBoardingPointLoc = BusBoardingPointParser.parseBusBoardingPoint(sms);
        if (busBoardingPointLoc == null || busBoardingPointLoc.isEmpty()) {
            return null;
        }
        return busBoardingPointLoc.get(0);
    }

    /**
     * Splits one city entry into a from city and a to city. First, 'to' as a whole word in any
     * case, or '->', is turned into '-'. Example: 'Delhi to Mumbai' becomes 'Delhi - Mumbai'.
     */
    private static Pair<String, String> getCityNames(int i,
                                                     List<String> cityList) {
        String city = cityList.get(i);

        StringBuilder fromCity = new StringBuilder();
        String toCity = "";
        int it;
        // Case for regex matching - XYZA to XYZB
        city = city.replaceAll("(?i)((\\b(to)\\b)|->)", "-");
        // Case for symbol matching - XYZ-ABC
        if (city.contains("-")) {
            // Splits at the first '-' only and trims both sides, so 'Delhi - Mumbai' gives 'Delhi'
            // and 'Mumbai'.
            it = city.indexOf('-');
            fromCity.append(city.substring(0, it).trim());
            toCity = city.substring(it + 1).trim();
        } else {
            // Without a '-', the to city is the run of ASCII letters and parentheses at the end,
            // and the from city is the same kind of run at the start after leading spaces. 'DEL
            // BOM' gives 'DEL' and 'BOM', and a single word 'DEL' gives 'DEL' for both. A trailing
            // space stops the backward scan at once and leaves the to city empty.
            it = city.length() - 1;
            while (it >= 0 && ((city.charAt(it) >= 'A' && city.charAt(it) <= 'Z') ||
                    (city.charAt(it) >= 'a' && city.charAt(it) <= 'z') ||
                    (city.charAt(it) == '(') || (city.charAt(it) == ')'))) {
                toCity = city.charAt(it) + toCity;
                --it;
            }
            it = 0;
            final int length = city.length();
            while (it < length && city.charAt(it) == ' ') {
                ++it;
            }

            while (it < length && ((city.charAt(it) >= 'A' && city.charAt(it) <= 'Z') ||
                    (city.charAt(it) >= 'a' && city.charAt(it) <= 'z') ||
                    (city.charAt(it) == '(') || (city.charAt(it) == ')'))) {
                fromCity.append(city.charAt(it));
                ++it;
            }
        }
        return new Pair<>(fromCity.toString(), toCity);
    }
}
