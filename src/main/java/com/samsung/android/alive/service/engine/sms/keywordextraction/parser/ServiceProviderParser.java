/*
 * Finds names of banks, payment services, telecoms, airlines and other providers in a message,
 * choosing the search by the message type. Transaction types search only the bank list and flight
 * reminders only the airline list, each returning at once. Any other type first strips phrases
 * where a bank name is followed by "Cashback" or "Payment(s)", then searches the stripped text
 * with the combined list and, case-sensitively, for the words ACT and LIC; only if both come up
 * empty is the unstripped message searched again.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServiceProviderParser {

    private static final String TAG = "ServiceProviderParser";

    /**
     * The same names are written out again at the start of PATTERN_EXCLUSIONS and PATTERN_SP, so a
     * name added here alone is found only for transaction types.
     */
    private static final String BANKS = "(DCB|HDFC|ICICI|IDBI|Barclays|CITI|Allahabad|UCO|Axis|Canara|RBL|IDFC|Deustche)\\s*(Bank)?|Bank\\sof\\s(Baroda|Maharashtra|America)|" +
            "Kotak(\\sMahindra)?|(Indian(\\sOverseas)?|Punjab\\sNational|Indus(Ind)?|DBS|Federal|Corporation|Punjab\\s*\\&\\s*Sind|Karur\\sVyasa|Yes|Standard\\sChartered|Dena|Vijaya|Andhra|Syndicate)\\sBank|" +
            "UBI|SBI|BOI|AMEX|State\\sBank\\sof\\sIndia|Citibank|American\\s*Express|((Union|United(\\sOverseas)?)\\s)?Bank\\sof\\sIndia|Oriental\\sBank\\sof\\sCommerce|" +
            "BOBCARDS|HSBC|Stan\\s*Chart|Paytm|TATA\\s*Card|Simpl|Samsung\\sSure|NIA|Royal\\sBank\\sof\\sScotland";

    /**
     * Compiled without CASE_INSENSITIVE, so only the uppercase words count, and \b keeps them from
     * matching inside words such as "ACTIVE".
     */
    private static final String PATTERN_CASE_SENSITIVE = "\\b(ACT|LIC)\\b";

    private static final String TELECOMS = "(My)?Vodafone|BSNL|Airtel|Jio|Idea|MTNL|TataDocomo";
    private static final String TRAINS_BUS = "IRCTC|RailYatri|Red\\sBus|Abhi\\sBus|Travel\\sYaari|Orange\\sTravels|KRSTRC|SRS\\sTravels";
    private static final String AIRLINES = "Indigo|SpiceJet|GoAir|Air India|Vistara|AirAsia|MakemyTrip|Yatra|Yatra.com|EasemyTrip|Goibibo|Expedia|Cleartrip|Happyeasygo|via.com|Ixigo|HDFC\\sSmartbuy";
    private static final String PHARMA = "netmeds.com|Pharmeasy|Apollo|Columbia\\sAsia|Medlife";
    private static final String ONLINE = "Flipkart|Amazon|Myntra|Snapdeal|Jabong|ShopClues|LazyPay|BookmyShow|PVR\\s*Cinemas|Ticketnew.com|Insider.in|Eventshigh.com|ASGCinemas|Insider|BigBasket|Grofers|INOX|Practo|UrbanClap";
    private static final String SERVICES = "Kent|caratlane.com|CaratLane|Lybrate|docprime|CrediHealth|HomeTriangle|Bro4U|1mg|House\\sJoy|Manipal\\s*Hospital|ACT\\s*Fibernet|Dish\\s*TV|Sun\\sDirect\\sTV|Tata\\s*Sky|Airtel\\s*DTH";
    private static final String INSURANCE = "LIC\\sIndia|Bajaj\\s(Allianz|Finance)|Max\\sLife|Reliance|(Tata\\s)?AIG|ICICI\\s*Pru(dential)?|SBI\\sLife\\sInsurance|United\\sIndia\\sInsurance|UIIC|Aditya\\sBirla";
    private static final String BROADBAND = "Airtel\\sBroadband|Connect\\sBoradband|Hathway\\sBroadband|Nextra\\sBroadband|Spectranet\\sBroadband|TTN|Tikona\\sNetworks|Asianet\\sBroadband|Den\\sBroadband";
    private static final String CABS = "ola|uber";

    /**
     * A hit is a bank name, optional whitespace and "Cashback", "Payment" or "Payments", for
     * example "Paytm Cashback".
     */
    private static final String PATTERN_EXCLUSIONS = "((DCB|HDFC|ICICI|IDBI|Barclays|CITI|Allahabad|UCO|Axis|Canara|RBL|IDFC|Deustche)\\s*(Bank)?|Bank\\sof\\s(Baroda|Maharashtra|America)|" +
            "Kotak(\\sMahindra)?|(Indian(\\sOverseas)?|Punjab\\sNational|Indus(Ind)?|DBS|Federal|Corporation|Punjab\\s*\\&\\s*Sind|Karur\\sVyasa|Yes|Standard\\sChartered|Dena|Vijaya|Andhra|Syndicate)\\sBank|" +
            "UBI|SBI|BOI|AMEX|State\\sBank\\sof\\sIndia|Citibank|American\\s*Express|((Union|United(\\sOverseas)?)\\s)?Bank\\sof\\sIndia|Oriental\\sBank\\sof\\sCommerce|" +
            "BOBCARDS|HSBC|Stan\\s*Chart|Paytm|TATA\\s*Card|Simpl|Samsung\\sSure|NIA|Royal\\sBank\\sof\\sScotland)[\\s]*(Cashback|Payment|Payments)";

    /**
     * Alternatives are tried left to right at each position, and \b at both ends makes a hit start
     * and end on a word boundary, so "ola" is not found inside "Motorola".
     */
    private static final String PATTERN_SP =
            "\\b((DCB|HDFC|ICICI|IDBI|Barclays|CITI|Allahabad|UCO|Axis|Canara|RBL|IDFC|Deustche)\\s*(Bank)?|Bank\\sof\\s(Baroda|Maharashtra|America)|" +
                    "Kotak(\\sMahindra)?|(Indian(\\sOverseas)?|Punjab\\sNational|Indus(Ind)?|DBS|Federal|Corporation|Punjab\\s*\\&\\s*Sind|Karur\\sVyasa|Yes|Standard\\sChartered|Dena|Vijaya|Andhra|Syndicate)\\sBank|" +
                    "UBI|SBI|BOI|AMEX|State\\sBank\\sof\\sIndia|Citibank|American\\s*Express|((Union|United(\\sOverseas)?)\\s)?Bank\\sof\\sIndia|Oriental\\sBank\\sof\\sCommerce|" +
                    "BOBCARDS|HSBC|Stan\\s*Chart|Paytm|TATA\\s*Card|Simpl|Samsung\\sSure|NIA|Royal\\sBank\\sof\\sScotland|ola|uber|" +
                    TELECOMS + "|" + AIRLINES + "|" + TRAINS_BUS + "|" + INSURANCE + "|" + ONLINE + "|" + BROADBAND + "|" + PHARMA + "|" + SERVICES + ")\\b";

    public static List<String> parseServiceProvider(String sms, String type) {

        List<String> values = new ArrayList<>();
        // type must not be null, since startsWith is called on it; both early branches skip the
        // logging at the end.
        if(type.startsWith("transaction")) {
            Pattern patternSP = Pattern.compile("\\b(" + BANKS + ")\\b", Pattern.CASE_INSENSITIVE);
            Matcher matcherSP = patternSP.matcher(sms);
            while (matcherSP.find()) {
                values.add(matcherSP.group().trim());
            }
            return values;
        }
        else if("reminder_flight".equals(type)) {
            Pattern patternSP = Pattern.compile(AIRLINES, Pattern.CASE_INSENSITIVE);
            Matcher matcherSP = patternSP.matcher(sms);
            while (matcherSP.find()) {
                values.add(matcherSP.group().trim());
            }
            return values;
        }

        //PATTERN1: Remove all excluded patterns from sms, that generally have form like: bank_name + (cashback, payment)
        Pattern patternEx = Pattern.compile(PATTERN_EXCLUSIONS, Pattern.CASE_INSENSITIVE);
        Matcher matcherEx = patternEx.matcher(sms);
        String smsAfterEx = sms;
        // Hits come from the original sms, and replace removes every occurrence of each hit from
        // the copy: "Paytm Cashback credited, paid via Amazon" becomes " credited, paid via
        // Amazon".
        while (matcherEx.find()) {
            smsAfterEx = smsAfterEx.replace(matcherEx.group(), "");
        }

        //PATTERN2: Parse all service provider pattern from sms
        Pattern patternSP = Pattern.compile(PATTERN_SP, Pattern.CASE_INSENSITIVE);
        Matcher matcherSP = patternSP.matcher(smsAfterEx);
        while (matcherSP.find()) {
            // A text with "ACT Fibernet" yields "ACT Fibernet" here and "ACT" again from the
            // case-sensitive pass below, so the list can hold overlapping names.
            values.add(matcherSP.group());
        }
        Pattern patternAct = Pattern.compile(PATTERN_CASE_SENSITIVE);
        Matcher matcherAct = patternAct.matcher(smsAfterEx);
        while(matcherAct.find()) {
            values.add(matcherAct.group());
        }

        //PATTERN3: If not found after removing pattern in PATTERN1, note that here we parse service providers from total sms, not from it's modified version.
        if(values.isEmpty()) {
            // Reuses the compiled combined pattern on the unstripped text, so a provider named
            // only in an excluded phrase still comes back: "Paytm Payment successful" strips to "
            // successful", finds nothing, and this pass returns "Paytm". The ACT and LIC pass is
            // not repeated here.
            Matcher matcher = patternSP.matcher(sms);
            while (matcher.find()) {
                values.add(matcher.group());
            }
        }
        LogEngine.i(TAG, "found values of "+TAG);
        LogEngine.d(TAG, "Values found : " + String.join(",",values));
        return values;
    }
}
