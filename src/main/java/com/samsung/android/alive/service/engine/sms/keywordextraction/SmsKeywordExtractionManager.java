/*
 * Turns one SMS body and its predicted category into a map of extracted keywords.
 * extractMessageKeywords unwraps an optional "<sender><body>" envelope, normalises whitespace and
 * pulls out a URL, then stops early if discardMessage rejects the text. Otherwise the text goes to
 * the service-provider parser, one category-specific extractor and finally DateTimeUtils. Two
 * copies of the text travel through: actString, which the parsers read, and modString, where found
 * values are replaced by placeholders such as "<otp>" and which alone reaches date extraction. The
 * only state is the optional Context, which is passed on only to the transaction extractor.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction;

import android.content.Context;
import android.util.Patterns;

import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.OtpParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.ServiceProviderParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.common.CurrencyParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.util.DateTimeUtils;
import com.samsung.android.alive.service.engine.sms.keywordextraction.util.OfferUtils;
import com.samsung.android.alive.service.engine.sms.keywordextraction.util.ReminderTravelUtils;
import com.samsung.android.alive.service.engine.sms.keywordextraction.util.ReminderUtils;
import com.samsung.android.alive.service.engine.sms.keywordextraction.util.TransactionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsKeywordExtractionManager {
    private static final String TAG = "SmsKeywordExtractionManager";

    /**
     * Null when the no-argument constructor is used; TransactionUtils then receives null.
     */
    private Context mContext;

    public SmsKeywordExtractionManager() {}

    public SmsKeywordExtractionManager(Context context) {
        this.mContext = context;
    }

    /**
     * Replaces each platform line separator with " . ", then collapses any run of two or more
     * whitespace characters into one space; with a "\n" separator, "Pay\n\nnow" becomes "Pay .  .
     * now" and then "Pay . . now".
     */
    private String modifyText(String smsBody) {
        String newSmsBody = smsBody;

        newSmsBody = newSmsBody.replace(System.getProperty("line.separator"), " . ");
        newSmsBody = newSmsBody.replaceAll("\\s{2,}", " ");

        return newSmsBody;
    }

    /**
     * Returns true for reminder_delivery texts that report a finished delivery or pickup, such as
     * "Your order 123 has been delivered", and for offer categories whose text contains the
     * case-sensitive "statement alert". Every other category returns false.
     */
    private boolean discardMessage(String message, String category) {
        if (category.startsWith("reminder")) {
            if ("reminder_delivery".equals(category)) {
                String DelDis = "((^|your\\s+(\\w+\\s*){1,6}(is|was|has\\s+been)\\s+(successfully\\s+)?)delivered)|((return|has\\s+been)\\s+picked\\s+up)";
                Matcher DelDisM = Pattern.compile(DelDis, Pattern.CASE_INSENSITIVE).matcher(message);
                if (DelDisM.find()) {
                    return true;
                }
            }
        } else if (category.startsWith("offer")) {
            String DiscardPat = "(E?\\-?)statement alert";

            Pattern Pat = Pattern.compile(DiscardPat);
            Matcher Mat = Pat.matcher(message);
            if (Mat.find()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Expects a non-empty message, because charAt(0) is read first, and a non-null category. For a
     * discarded message the map holds at most the URL.
     */
    public HashMap extractMessageKeywords(String message, Long receivedDate, String category) {
        String senderId = "XXX";
        String actString = message;
        HashMap<String, String> keywords;

        if (actString.charAt(0) == '<' &&
                actString.charAt(actString.length() - 1) == '>') {
            // The envelope applies only when the first '<' after index 0 comes right after the
            // first '>'. For example, "<AB-SHOP><Your code 12>" gives sender "AB-SHOP" and body
            // "Your code 12".
            if (actString.indexOf('>') + 1 == actString.indexOf('<', 1)) {
                int firstGTpos = actString.indexOf(">");
                senderId = actString.substring(1, firstGTpos);
                // firstGTpos + 2 skips the closing '>' and the '<' after it; the end index drops
                // the final '>'.
                actString = actString.substring(firstGTpos + 2, actString.length() - 1);
            }
        }

        keywords = new HashMap<>();
        actString = modifyText(actString);

        //url setting
        String url = getUrl(actString);

        if (url.length() > 0) {
            keywords.put("url", url.trim());
            // Transaction texts keep the URL in the text the parsers read; for other categories
            // every occurrence of it is removed before parsing.
            if (!category.startsWith("transaction")) {
                actString = actString.replace(url, "");
            }
        }

        if (discardMessage(actString, category)) {
            return keywords;
        }

        // Extracted values are masked in a separate copy, the parsers still read the unmasked text
        String modString = actString;
        // Every provider name found is masked in modString, but only the first is stored, under a
        // key that depends on the category; for example, reminder_bill stores it under
        // "serviceproviderbill".
        List<String> SP = ServiceProviderParser.parseServiceProvider(actString, category);
        if (SP != null && !SP.isEmpty()) {
            for (String sp : SP) {
                modString = modString.replace(sp.trim(), "<service_provider>");
            }

            if ("reminder_bill".equals(category)) {
                keywords.put("serviceproviderbill", SP.get(0).trim());
            } else if ("reminder_appointment".equals(category)) {
                keywords.put("pername", SP.get(0).trim());
            } else {
                keywords.put("serviceprovider", SP.get(0).trim());
            }
        }

        // At most one extractor runs, chosen by exact category or by prefix. Each extractor fills
        // the map and returns the updated masked text. The hotel extractor's result is not kept,
        // so modString stays unchanged for that category.
        if ("otp".equals(category)) {
            List<String> OTP = OtpParser.parseOtp(actString);
            if (OTP != null && !OTP.isEmpty()) {
                modString = modString.replace(OTP.get(0).trim(), "<otp>");
                keywords.put("otp", OTP.get(0).trim());
            }
        } else if ("reminder_bill".equals(category)) {
            modString = ReminderUtils.extractReminderBillDetails(actString, keywords, modString);
        } else if ("reminder_flight".equals(category) || "reminder_train".equals(category) || "reminder_bus".equals(category)) {
            modString = ReminderTravelUtils.extractTravelDetails(actString, category, keywords, modString);
        } else if ("reminder_appointment".equals(category)) {
            modString = ReminderUtils.extractReminderAppointmentDetails(actString, keywords, modString);
        } else if ("reminder_delivery".equals(category)) {
            modString = ReminderUtils.extractReminderDeliveryDetails(actString, keywords, modString);
        } else if ("reminder_movie".equals(category)) {
            modString = ReminderUtils.extractMovieDetails(actString, keywords, modString);
        } else if ("reminder_hotel".equals(category)) {
            ReminderUtils.extractHotelDetails(actString, keywords);
        } else if (category.startsWith("offer")) {
            modString = OfferUtils.extractOfferDetails(actString, keywords, modString);
        } else if (category.startsWith("transaction")) {
            modString = TransactionUtils.extractTransactionDetails(actString, keywords, category, modString, senderId, mContext);
        }

        // Dates are read from the masked text after CurrencyParser.modifyMsg has processed it, not
        // from actString.
        DateTimeUtils.extractDate(removeCurrency(modString), category, receivedDate, keywords);

        return keywords;
    }

    /**
     * Scans with the platform's Patterns.WEB_URL; the listed suffixes decide whether matches that
     * contain no '/' are accepted.
     */
    private String getUrl(String smsBody) {
        String[] domainNames = {"com", "in", "co", "org", "net", "us"};
        Pattern pattern = Patterns.WEB_URL;
        Matcher matcher = pattern.matcher(smsBody);

        // Verify that url is valid
        return checkUrlValidity(matcher, domainNames);
    }

    /**
     * Counts the occurrences of ch: "a.b.c" with '.' gives 2, and an empty sequence gives 0.
     */
    public static int countMatches(CharSequence str, char ch) {
        if (str.length() == 0) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (ch == str.charAt(i)) {
                count++;
            }
        }

        return count;
    }

    private String checkUrlValidity(Matcher matcher, String[] domainNames) {
        if (matcher == null) {
            return "";
        }
        String url = "";
        String str = "";
        List<String> urlList = new ArrayList<>();
        List<String> plainUrlList = new ArrayList<>();
        /*
        while matcher found, the matcher.find()추출.
        url = 중에서 domainName이 있는것 추출.
        마찬가지로 domainName에 있는것만 추출
         */
        while (matcher.find()) {
            url = matcher.group();
            boolean isUrl = false;
            int count1 = countMatches(url, '.');
            int count2 = countMatches(url, '/');
            if (count1 >= 1 && count2 >= 1) {
                //.과 /가 1개 이상 존재하는 경우.
                isUrl = true;
            } else if (count1 >= 2) {
                String[] subSplit = matcher.group().split("\\.");

                for (String domainName : domainNames) {
                    if (subSplit[subSplit.length - 1].equals(domainName)) {
                        isUrl = true;
                        break;
                    }
                    if (subSplit[subSplit.length - 2].equals(domainName)) {
                        str = matcher.group();
                        int lastOfStr;

                        for (lastOfStr = str.length() - 1; str.charAt(lastOfStr) != '.'; lastOfStr--) {
                        }
                        str = str.substring(0, lastOfStr);
                        break;
                    }
                }
            } else if (count1 == 1 && count2 == 0) {
                String[] subSplit = matcher.group().split("\\.");

                for (String domainName : domainNames) {
                    if (subSplit[subSplit.length - 1].equals(domainName)) {
                        isUrl = false;
                        plainUrlList.add(url);
                        break;
                    }
                }
            }
            // str keeps the last detected pattern across matches
            if (isUrl) {
                str = url;
            }
            // A ')' without a '(' cuts the value at the first ')', so "abc.com/x)" gives
            // "abc.com/x".
            if (str != null && str.contains(")") && !str.contains("(")) {

                String[] strArray = str.split("\\)");
                str = strArray[0];
            }

            // Because str is not reset, a later match that is not accepted adds the previous value
            // again; such repeats still pass the all-equal check below.
            if (str != null && !str.equals("")) {

                urlList.add(str);
            }
        }

        //If urlList is empty and plainUrlList has only one element
        if (urlList.isEmpty() && plainUrlList.size() == 1) {

            return plainUrlList.get(0);
        }

        // Several collected values yield a URL only when all of them are identical, so "a.com/x"
        // and "b.com/y" together give "".
        if (urlList.size() > 1) {

            String firstUrl = urlList.get(0);
            for (String s : urlList) {
                if (!firstUrl.equals(s)) {
                    return "";
                }
            }
            url = firstUrl;
        } else if (urlList.size() == 1) {

            return str;
        } else {
            return "";
        }
        return url;
    }

    /**
     * Creates a fresh CurrencyParser on each call and returns its modifyMsg result.
     */
    private String removeCurrency(String body) {
        CurrencyParser currencyParser = new CurrencyParser();

        return currencyParser.modifyMsg(body);
    }
}
