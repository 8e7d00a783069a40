/*
 * Finds coupon or promo codes in a message body. parseCoupon tries eight regex stages in a fixed
 * order, each only while nothing has been accepted yet, and each stage keeps every match.
 * Candidates from all but the last stage must pass validateCoupon. That check rejects bank names
 * followed by a banking word, text that is not a whole token of the message, and candidates that
 * are only stop words. The message is logged at debug level before parsing.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CouponParser {
    /**
     * The leading (?i) makes matches() accept these four names in any case, but only when the
     * whole candidate is one of them.
     */
    private static final String BANKS = "(?i)HDFC|ICICI|SBI|OYO";
    private static final String BANKS_NEXT = "(?i)Credits?|Debit|Money|Card|Bank|Postpaid|Prepaid";

    private static final String PATTERN_DELIMITER = "\\s*((us(e|ing)\\s+coupon\\s*(code)?)|(us(e|ing)\\s+(code|coupon))|(promo\\s*(code)?|coupon\\s*(code)?|voucher\\s*(code)?|GV|code|cpn|Apply|((\\s|^)Use)))\\s*(?:details\\sare\\s*)?(:|-|')+\\s*('|\")?([A-Z0-9\\-]+)";
    /**
     * Group 16 is the code after the keyword and a run of ':', '-' or apostrophes. Under
     * CASE_INSENSITIVE its [A-Z0-9-] class also takes lower-case letters.
     */
    private static final int PATTERN_DELIMITER_GROUP = 16;

    private static final String PATTERN_NO_DELIMITER = "\\s*((us(e|ing)\\s+coupon\\s*(code)?)|(us(e|ing)\\s+(code|coupon))|(promo\\s*(\\-)?\\s*(code)?|coupon\\s*(code)?|(?<!\\+\\sunconditional\\s)voucher\\s*(code)?|GV|code|cpn))\\s*('|\")?([A-Z0-9\\-]+)";
    /**
     * Group 14 is the code directly after the keyword with no separator. The lookbehind skips
     * "voucher" when it directly follows "+ unconditional ".
     */
    private static final int PATTERN_NO_DELIMITER_GROUP = 14;
    /**
     * Only "use" is case-insensitive. The code itself must be upper-case letters or digits,
     * preceded by the start of the text, whitespace or an opening bracket.
     */
    private static final String PATTERN_USE_NO_DELIMITER = "(^|\\s+|\\()(?i:(use))\\s*('|\")?([A-Z0-9]+)";
    private static final int PATTERN_USE_NO_DELIMITER_GROUP = 4;
    /**
     * Takes a code in round brackets after app, App orders, OFF or off. It must be at least two
     * characters and start with an upper-case letter or digit.
     */
    private static final String PATTERN_NO_KEYWORD = "(app|OFF|off|App(\\sorders?)?)[\\s]*(\\()([A-Z0-9][a-zA-Z0-9]+)(\\))";
    private static final int PATTERN_NO_KEYWORD_GROUP = 4;
    /**
     * Matches three or four hyphen-joined blocks of three or more upper-case letters or digits
     * after a keyword, e.g. "code is AB1-CD2-EF3".
     */
    private static final String PATTERN_HYPHEN = "(code|coupon|voucher|CODE|Code|Coupon|COUPON|VOUCHER|Voucher|cpn|CPN|Cpn|is|GV)[\\s]*(\\:|\\s|\\w)+[\\s]*([A-Z0-9]{3,}-[A-Z0-9]{3,}-[A-Z0-9]{3,}(-[A-Z0-9]{3,})?)";
    private static final int PATTERN_HYPHEN_GROUP = 3;

    /**
     * Example: "code for Rs. 1,500 is SAVE15" gives group 10 = "SAVE15". The amount may carry
     * thousands commas and a decimal part.
     */
    private static final String PATTERN_FOR_RS = "(?i:(code|coupon|voucher|cpn|gv))[\\s]*(for)[\\s]*(Rs(\\.)?)[\\s]*[\\d]{1,5}((\\,)[\\d]{1,3})*[\\s]*((\\.)[\\s]*[\\d]{1,3})?[\\s]*(is)[\\s]*([A-Z0-9][A-Za-z0-9]+)";
    private static final int PATTERN_FOR_RS_GROUP = 10;

    /**
     * Opening and closing brackets are matched separately, so any of (, <, { may be closed by any
     * of ), >, }.
     */
    private static final String PATTERN_BRACES = "(?i:(code|coupon|voucher|cpn|gv))[\\s]*(\\(|\\<|\\{)[\\s]*([A-Z0-9][a-zA-Z0-9]+)[\\s]*(\\)|\\>|\\})";
    private static final int PATTERN_BRACES_GROUP = 3;

    private static final String PATTERN_CONTACT = "(<contactnum>)\\s*is\\syour\\scoupon\\scode";
    private static final int PATTERN_ALL_GROUP = 1;

    /**
     * Lists stop words and multipliers such as "10X", removed as whole words in any case. What
     * remains after removal decides validity.
     */
    private static final String PATTERN_NEGATE = "\\b(?i)(needed|NO|required|now|coupon|code|FLAT|HDFC|vouchers?|SBI|OYO|QR|WWW|FREE|TOMORROW|\\b\\d+X\\b)\\b";

    private static final String TAG = "CouponParser";

    /**
     * Returns true for an empty sequence because the loop never runs. Character.isDigit also
     * accepts non-ASCII digits.
     */
    private static boolean isNumeric(final CharSequence cs) {
        final int sz = cs.length();
        for (int i = 0; i < sz; i++) {
            if (!Character.isDigit(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static List<String> parseCoupon(String msgBody) {
        List<String> coupons = new ArrayList<>();
        LogEngine.d(TAG, " Printing Msgbody for coupon extractor " + msgBody + " ");
        
        if (coupons.isEmpty()) {
            Matcher m = Pattern.compile(PATTERN_DELIMITER, Pattern.CASE_INSENSITIVE).matcher(msgBody);
            while (m.find()) {
                // Example: "Use code: SAVE50 now" hits the "use code" branch with ':' as
                // separator. Group 16 is "SAVE50", which then passes validateCoupon.
                String coupon = m.group(PATTERN_DELIMITER_GROUP).trim();
                if (validateCoupon(coupon, msgBody)) {
                    coupons.add(coupon);
                }
            }
        }

        if (coupons.isEmpty()) {
            Matcher m = Pattern.compile(PATTERN_NO_DELIMITER, Pattern.CASE_INSENSITIVE).matcher(msgBody);
            while (m.find()) {
                String coupon = m.group(PATTERN_NO_DELIMITER_GROUP).trim();
                // matches() is case-sensitive here, so a candidate with lower-case letters also
                // needs a digit. "applied" is dropped, while "save10" and "WELCOME" go on to
                // validation.
                if (coupon.matches(".*[a-z].*")) { // Contains alphabet
                    if (coupon.matches(".*\\d.*")) {  // Contains digit
                        if (validateCoupon(coupon, msgBody)) {
                            coupons.add(coupon);
                        }
                    } // Else alphabets only
                } else {
                    if (validateCoupon(coupon, msgBody)) {
                        coupons.add(coupon);
                    }
                }
            }
        }

        if (coupons.isEmpty()) {
            Matcher m = Pattern.compile(PATTERN_USE_NO_DELIMITER).matcher(msgBody);
            while (m.find()) {
                String coupon = m.group(PATTERN_USE_NO_DELIMITER_GROUP).trim();
                // Digit-only candidates, such as the one from "use 500", are skipped.
                if (isNumeric(coupon)) {
                    continue;
                }
                if (validateCoupon(coupon, msgBody)) {
                    coupons.add(coupon);
                }
            }
        }

        if (coupons.isEmpty()) {
            Matcher m = Pattern.compile(PATTERN_NO_KEYWORD).matcher(msgBody);
            while (m.find()) {
                String coupon = m.group(PATTERN_NO_KEYWORD_GROUP);
                if (validateCoupon(coupon, msgBody)) {
                    coupons.add(coupon);
                }
            }
        }

        if (coupons.isEmpty()) {
            Matcher m = Pattern.compile(PATTERN_HYPHEN).matcher(msgBody);
            while (m.find()) {
                String coupon = m.group(PATTERN_HYPHEN_GROUP);
                if (validateCoupon(coupon, msgBody)) {
                    coupons.add(coupon);
                }
            }
        }

        if (coupons.isEmpty()) {
            Matcher m = Pattern.compile(PATTERN_FOR_RS).matcher(msgBody);
            while (m.find()) {
                String coupon = m.group(PATTERN_FOR_RS_GROUP);
                if (validateCoupon(coupon, msgBody)) {
                    coupons.add(coupon);
                }
            }
        }

        if (coupons.isEmpty()) {
            Matcher m = Pattern.compile(PATTERN_BRACES).matcher(msgBody);
            while (m.find()) {
                String coupon = m.group(PATTERN_BRACES_GROUP);
                if (validateCoupon(coupon, msgBody)) {
                    coupons.add(coupon);
                }
            }
        }

        if (coupons.isEmpty()) {
            Matcher m = Pattern.compile(PATTERN_CONTACT, Pattern.CASE_INSENSITIVE).matcher(msgBody);
            while (m.find()) {
                // Adds the matched "<contactnum>" text itself as the code, without calling
                // validateCoupon.
                coupons.add(m.group(PATTERN_ALL_GROUP));
            }
        }

        LogEngine.i(TAG, "found values of CouponParser ");
        LogEngine.d(TAG, "Values found : " + String.join(",", coupons));
        return coupons;
    }

    private static boolean validateCoupon(String coupon, String msg) {
        if (coupon == null) {
            return false;
        }

        if (coupon.matches(BANKS)) {
            // The next word is read after the first occurrence of the candidate: skip one
            // character, then any spaces, then collect up to the next space. Attached punctuation
            // stays in the word, so "Card," does not match BANKS_NEXT.
            int index = msg.indexOf(coupon) + coupon.length() + 1;
            while (index < msg.length() && msg.charAt(index) == ' ') {
                index++;
            }
            String nextWord = "";
            while (index < msg.length() && msg.charAt(index) != ' ') {
                nextWord += msg.charAt(index);
                index++;
            }
            // For example, "ICICI Debit card" gives candidate "ICICI" and next word "Debit", so
            // the candidate is rejected.
            if (nextWord.matches(BANKS_NEXT)) {
                return false;
            }
        }

        String[] updatedMsgBody;
        // Hyphen is a split character only for codes without one, so a hyphenated code like
        // "AB1-CD2-EF3" stays a single token.
        if (!coupon.contains("-")) {
            updatedMsgBody = msg.split("\\s|\\.|\\,|\\;|\\-|\\:|\\!|\\'|\\\"|\\(|\\)|\\||<|>|\\{|\\}");
        } else {
            updatedMsgBody = msg.split("\\s|\\.|\\;|\\,|\\:|\\!|\\'|\\\"|\\(|\\)|\\||<|>|\\{|\\}");
        }

        boolean isCouponInMsg = false;

        // The candidate must equal a whole token, compared case-sensitively. For example, from
        // "code: AB_12" the delimiter stage captures "AB", but the token is "AB_12", so it is
        // rejected.
        for (String word: updatedMsgBody) {
            if (word.equals(coupon)) {
                isCouponInMsg = true;
                break;
            }
        }

        if (!isCouponInMsg) {
            return false;
        }

        // "FREE" leaves "" and is rejected. "FREE50" has no word boundary after FREE, so it stays
        // and passes. Any single-character remainder fails the two-character minimum.
        String filteredCoupon = coupon.replaceAll(PATTERN_NEGATE, "");
        if (filteredCoupon.trim().length() >= 2) {
            return true;
        }

        return false;
    }
}
