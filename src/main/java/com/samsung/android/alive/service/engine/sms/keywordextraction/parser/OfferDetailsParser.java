/*
 * Pulls one kind of offer phrase out of a message body by trying a fixed list of case-insensitive
 * regexes in priority order. A message that already reports an offer, coupon or voucher as used or
 * applied yields an empty list at once. Otherwise each pattern goes to updateGroup with the shared
 * result list, which acts only while that list is still empty. So the first pattern producing a
 * valid match supplies every result, and the remaining patterns are skipped. Each candidate must
 * pass validateOffer before it is kept.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfferDetailsParser {
    private static final String TAG = "OfferDetailsParser";
    /**
     * Buy or shop N, then get or @ M. For example, "Buy 2 get 1 free" matches in full and, being
     * tried first, wins over all later patterns.
     */
    private static final String PATTERN_BUYGET = "(buy|shop)[\\s]*(for)?[\\s]*[\\d]{1,4}[\\s]*(&|,|and)?"
            + "[\\s]*(get|@)[\\s]*[\\d]{1,4}[\\s]*[%]?[\\s]*((free|off|cashback)\\b)?";

    /**
     * PATTERN used by BUYGET --->
     */
    private static final String PATTERN_BUYGET2 = "(buy|shop|pay)[\\s]*(for)?[\\s]*[\\d]{1,4}[\\s]*((\\w){1,}[\\s]*){0,4}[\\s]*"
            + "(,)?[\\s]*(get)[\\s]*([\\d]{1,4}[\\s]*([A-Z]{1,}[\\s]*){1,4}[\\s]*|(Rs\\.?|INR)[\\d]{1,5})(free|off)\\b";

    /**
     * Number words only, e.g. "buy one get one free"; case-insensitive compilation lets "Buy One
     * Get One Free" match too.
     */
    private static final String PATTERN_BUYGET3 = "\\b(buy)\\s*(one|two|three|four|five)(&|,|and)?\\s*(get)\\s"
            + "*(one|two|three|four|five)\\s*(free|off)";

    /**
     * PATTERN used by PATTERN CODE_CB --->
     */
    private static final String PATTERN_CODE_CB = "\\b((flat|redeem|up\\s*to)?[\\s]*(((\\b)(RS\\.?|INR)[\\s]*[0-9]{1,5}((\\,)[\\d]{1,3})*(\\.[\\d]*)?"
            + "(k|\\/\\-)?)|(\\d{1,4}(\\/\\-))|[\\d]{1,3}[\\s]*%)"
            + "[\\s]*(\\*)?[\\s]*(welcome|instant|flat|assured)?[\\s]*(OFF|CB|less|discount|e?voucher|sale|extra(\\s(cashback|off|discount))?|rewards|bonuspoints|bonus|cash\\s*back|of\\s*mrp\\s*value"
            + "|X?\\s*reward\\s*points))\\b";

    /**
     * Price ceilings such as "under Rs 999" or "under INR 1,499".
     */
    private static final String PATTERN_PRICE = "((under))[\\s]+(Rs|Rs.|INR)[\\s]*[\\d]{1,5}((\\,)[\\d]{1,3}){0,}[\\s]*((\\.)[\\s]"
            + "*[\\d]{1,3})?(\\;)?[\\s]*[\\*]?\\b";

    /**
     * Phrases in either order, e.g. "coupon successfully applied" or "applied your offer"; a hit
     * here makes parseOfferDetail return an empty list.
     */
    private static final String PATTERN_USED = "((offer|coupon|voucher)\\s*(successfully)?\\s*(used|applied)|(used|applied)" +
            "\\s*(your)\\s*(successfully)?\\s*(offer|coupon|voucher))";

    /**
     * PATTERN used by PATTERN HYPHEN --->
     */

    private static final String PATTERN_HYPHEN = "(?:Flat)?\\s*[\\d]{1,3}[\\s]*(-)[\\s]*[\\d]{1,3}" +
            "[\\s]*(%)[\\s]*[\\*]?[\\s]*(welcome[\\s]*)?(Off|CB|less|(paytm[\\s]*)?discount|e?voucher" +
            "|sale|extra|rewards|bonus|cash\\s?back|Coupons|SHIPPING)?\\b";

    /**
     *  PATTERN used by PATTERN PLUS ---->
     */

    private static final String PATTERN_PLUS = "(win|Up\\s*to|cashback|cb|discount)?[\\s]*(of)?[\\s]*(just|Flat)?" +
            "[\\s]*((\\d{1,2}\\s*-\\s*)?\\d{1,3}(%)|(Rs\\.?|INR)[\\d]{1,5}((\\,)[\\d]{1,3})?)(\\*)?[\\s]*" +
            "(welcome[\\s]*)?(OFF|CB|less|discount|e?voucher|extra|rewards|bonus|(paytm[\\s]*)?cash\\s?back" +
            "|Coupons|SHIPPING)(\\*|\\.)?[\\s]*(on[\\s]*select(ed)?[\\s]*products|on[\\s]*entire[\\s]*furniture)?" +
            "[\\s]*(\\+|plus|\\-)[\\s]*(Extra|Adnl|Additional|flat|xtra)?[\\s]*(win|Up\\s*to|(paytm[\\s]*)?cash\\s?back|cb|discount)" +
            "?[\\s]*(of)?[\\s]*(just|Flat)?[\\s]*(\\d{1,3}(%)" +
            "|(Rs\\.?|INR)[\\d]{1,5}((\\,)[\\d]{1,3})?)(\\*)?[\\s]*(OFF|CB|less|discount|e?voucher|sale|extra|rewards|bonus|(paytm[\\s]*)?cash\\s?back" +
            "|Coupons|SHIPPING)\\b";

    private static final String PATTERN_CODE_PERCENT = "(cb|GV|win|offers?|less|discounts?|e?voucher|sale|extra|rewards?|bonus|cash\\s?back)" +
            "[\\s]*(of|worth|up\\s*to)[\\s]+((rs\\.?|INR)[\\s]*[\\d]{1,}((\\,)[\\d]{1,3})*[\\s]*|\\d{1,3}(%))";

    /**
     * PATTERN used by FLAt
     */
    private static final String PATTERN_FLAT = "(flat)[\\s]*((rs\\.?|INR)[\\s]*[\\d]{1,}((\\,)[\\d]{1,3})*[\\s]*"
            + "|\\d{1,3}(%))[\\s]*[\\*]?[\\s]*(?:(?:welcome|assured)[\\s]+)?((OFF|CB|less|Cashback|discount|e?voucher|sale|extra|rewards)\\b)?";

    /**
     * Point counts, e.g. "500 bonus points" or "1,000 reward points".
     */
    private static final String PATTERN_BONUS_REWARDS = "([\\d]{1,5})(,\\d{1,3})?[\\s]*(bonus[\\s]*(points|pts)|X?[\\s]*rewards?[\\s]*points)(\\*)?\\b";

    /**
     * Twelve digits after "use", followed by whitespace; the trimmed whole match becomes the
     * result, so "use 123456789012 " gives "use 123456789012".
     */
    private static final String PATTERN_BIGBAZAAR = "(use)[\\s]*([0-9]{12})[\\s]";

    /**
     * Method to parse function.
     *
     * @param body is input text
     * @return offerDetail list of parsed offer details
     */
    public static List<String> parseOfferDetail(final String body) {
        LogEngine.d(TAG, "Message for offer extraction: " + body);
        List<String> offerDetail = new ArrayList<>();

        Pattern pattern2 = Pattern.compile(PATTERN_USED, Pattern.CASE_INSENSITIVE);
        Matcher matcher2 = pattern2.matcher(body);

        // Checked before any extraction, so a used-offer message never yields offers even if it
        // also names an amount.
        if (matcher2.find()) {
            return offerDetail;
        }

        updateGroup(body, PATTERN_BUYGET, offerDetail);
        updateGroup(body, PATTERN_BUYGET2, offerDetail);
        updateGroup(body, PATTERN_BUYGET3, offerDetail);
        updateGroup(body, PATTERN_PLUS, offerDetail);
        updateGroup(body, PATTERN_HYPHEN, offerDetail);
        // Runs after the buy-get, plus and hyphen forms. A combined offer like "10% off + 5%
        // cashback" is therefore reported once, by PATTERN_PLUS.
        updateGroup(body, PATTERN_CODE_CB, offerDetail);
        updateGroup(body, PATTERN_CODE_PERCENT, offerDetail);
        updateGroup(body, PATTERN_FLAT, offerDetail);
        updateGroup(body, PATTERN_PRICE, offerDetail);
        updateGroup(body, PATTERN_BONUS_REWARDS, offerDetail);
        updateGroup(body, PATTERN_BIGBAZAAR, offerDetail);
        LogEngine.d(TAG, "Extracted offer:" + offerDetail.size());
        LogEngine.i(TAG, "found values of OfferDetailsParser");
        LogEngine.d(TAG, "Values found : " + String.join(",", offerDetail));
        return offerDetail;
    }

    private static void updateGroup(final String body, final String regex, final List<String> offersList) {
        // Once an earlier pattern has added anything, later calls return without compiling their
        // regex.
        if (offersList.isEmpty()) {
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(body);

            while (matcher.find()) {
                String match;
                // The regex text is compared with PATTERN_CODE_CB's content. For that pattern,
                // capture group 1 is kept exactly as matched, with no trimming and no '@' removal.
                if (regex.equals ("\\b((flat|redeem|up\\s*to)?[\\s]*(((\\b)(RS\\.?|INR)[\\s]*[0-9]{1,5}((\\,)[\\d]{1,3})*(\\.[\\d]*)?"
                        + "(k|\\/\\-)?)|(\\d{1,4}(\\/\\-))|[\\d]{1,3}[\\s]*%)"
                        + "[\\s]*(\\*)?[\\s]*(welcome|instant|flat|assured)?[\\s]*(OFF|CB|less|discount|e?voucher|sale|extra(\\s(cashback|off|discount))?|rewards|bonuspoints|bonus|cash\\s*back|of\\s*mrp\\s*value"
                        + "|X?\\s*reward\\s*points))\\b")) {
                    String offerDetailNew = matcher.group(1);
                    if(validateOffer(offerDetailNew)) {
                        offersList.add(offerDetailNew);
                    }
                }else {
                    // Other patterns keep the whole match, trimmed of surrounding whitespace, and
                    // then drop a leading '@' before validation.
                    match = matcher.group().trim();
                    if (match.charAt(0) == '@') {
                        match = match.substring(1);
                    }
                    if(validateOffer(match)) {
                        offersList.add(match);
                    }
                }
            }
        }
    }

    private static boolean validateOffer(String offer) {

        // Rejects any candidate containing a digit, a period and then whitespace. For example, "Rs
        // 500. Shop" fails, while "Flat 20% off" and "Rs 99.50 off" pass.
        if (offer.matches("(.)*\\d\\.\\s(.)*")) {
            return false;
        }

        return true;
    }
}
