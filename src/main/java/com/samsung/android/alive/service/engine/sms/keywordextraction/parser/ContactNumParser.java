/*
 * Extracts phone numbers from a message body through a chain of keyword-anchored regexes that all
 * end in the shared NUMBER_FORMAT shape. Stages run in a fixed order, and each later one runs only
 * while the list is still empty. Some stages take every match, others only the first. Every
 * candidate goes through validateAndAddContact, which trims and normalises it and drops short or
 * split values.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactNumParser {
    /**
     * Accepts either 10 to 12 digits ending at a word boundary, or two or more runs of three or
     * more digits separated by optional spaces and one optional hyphen, with an optional leading
     * plus. The trailing spaces or hyphen of the last run are captured too, which is why
     * candidates are trimmed later.
     */
    private static final String NUMBER_FORMAT = "((\\+)?(\\d{10,12}\\b|((\\d{2,4})?\\d{3,}\\s*(\\-)?\\s*){2,}))";
    private static final String CON_KEYWORD = "contact|call|dial|AmzAgent|Delivery agent";
    private static final String OPERATORS = "airtel|bsnl|jio|vodafone|idea|docomo";
    private static final String PATTERN_NUMBER = "(" + CON_KEYWORD + ")[\\s]*(on|to|us)?[\\s]*(\\:\\-?|\\-|\\(|\\<)?[\\s]*" + NUMBER_FORMAT;
    /**
     * Group 4 is the outer NUMBER_FORMAT group, counted after the keyword, the on/to/us word and
     * the separator groups. Adding a capturing group before the number shifts this index.
     */
    private static final int PATTERN_NUMBER_GROUP = 4;

    private static final String PATTERN_PHONE = "(\\()?(phone|phn|ph|mobile|contact|cont)[\\s]*(number|num|no)?\\.?[\\s]*(\\:|\\-)?[\\s]*" + NUMBER_FORMAT;
    private static final int PATTERN_PHONE_GROUP = 5;

    private static final String PATTERN_OPERATOR = "(" + OPERATORS + ")\\s*(number|num|no)\\.?[\\s]*(\\:|\\-)?[\\s]*" + NUMBER_FORMAT;
    private static final int PATTERN_OPERATOR_GROUP = 4;
    private static final String PATTERN_HOTEL = "(?:Hotel\\sReception|Contact\\sHotel\\son|Hotel\\sNumber)\\s*(?::)?\\s*" + NUMBER_FORMAT;

    private static final String PATTERN_AT = "(at)[\\s]*" + NUMBER_FORMAT;
    /**
     * This is the length of the literal "at" cut off the front of the whole match. The whitespace
     * left behind is trimmed in validateAndAddContact.
     */
    private static final int SUBSTRING_AT_POS = 2;

    private static final String PATTERN_BRACES_TENDIGIT = "(\\()[\\s]*([\\d]{10})[\\s]*(?=\\))";
    /**
     * Drops the opening bracket. The closing one is only a lookahead, so it is never part of the
     * match.
     */
    private static final int SUBSTRING_BRACES_POS = 1;

    private static final String PATTERN_T = "\\b(\\()?(T)[\\s]*(number|num|no)?\\.?[\\s](\\:|\\-)[\\s]*" + NUMBER_FORMAT;
    private static final int PATTERN_T_GROUP = 5;

    private static final String PATTERN_TOLLFREE = "(?:(?:toll\\s*)(?:free\\s*)?(?:number|num|no\\.?)|(?:Customer\\sCare)\\s*(?:number|num|no)\\.?)\\s*(?::)?\\s*" + NUMBER_FORMAT;
    private static final int PATTERN_TOLLFREE_GROUP = 1;

    private static final int CONTACT_NUM_LEN = 10;

    private static final String TAG = "ContactNumParser";

    public static List<String> parseContactNum(String body) {
        List<String> contactNum = new ArrayList<>();

        // Only this first keyword stage collects every match; the phone, T and operator stages
        // below take just their first match. The number group is mandatory in every pattern, so
        // group() never returns null after a successful find.
        Matcher m = Pattern.compile(PATTERN_NUMBER, Pattern.CASE_INSENSITIVE).matcher(body);
        while (m.find()) {
            validateAndAddContact(m.group(PATTERN_NUMBER_GROUP), contactNum);
        }

        if (contactNum.isEmpty()) {
            m = Pattern.compile(PATTERN_PHONE, Pattern.CASE_INSENSITIVE).matcher(body);
            if (m.find()) {
                validateAndAddContact(m.group(PATTERN_PHONE_GROUP), contactNum);
            }
        }

        if (contactNum.isEmpty()) {
            m = Pattern.compile(PATTERN_T, Pattern.CASE_INSENSITIVE).matcher(body);
            if (m.find()) {
                validateAndAddContact(m.group(PATTERN_T_GROUP), contactNum);
            }
        }

        if (contactNum.isEmpty()) {
            m = Pattern.compile(PATTERN_OPERATOR, Pattern.CASE_INSENSITIVE).matcher(body);
            if (m.find()) {
                validateAndAddContact(m.group(PATTERN_OPERATOR_GROUP), contactNum);
            }
        }

        if (contactNum.isEmpty()) {
            m = Pattern.compile(PATTERN_AT, Pattern.CASE_INSENSITIVE).matcher(body);
            while (m.find()) {
                validateAndAddContact(m.group().substring(SUBSTRING_AT_POS), contactNum);
            }
        }

        if (contactNum.isEmpty()) {
            m = Pattern.compile(PATTERN_BRACES_TENDIGIT, Pattern.CASE_INSENSITIVE).matcher(body);
            while (m.find()) {
                validateAndAddContact(m.group().substring(SUBSTRING_BRACES_POS), contactNum);
            }
        }

        if (contactNum.isEmpty()) {
            m = Pattern.compile(PATTERN_HOTEL, Pattern.CASE_INSENSITIVE).matcher(body);
            while (m.find()) {
                // Group 1 is the number in both PATTERN_HOTEL and PATTERN_TOLLFREE, because all
                // their keyword groups are non-capturing.
                validateAndAddContact(m.group(PATTERN_TOLLFREE_GROUP), contactNum);
            }
        }

        if (contactNum.isEmpty()) {
            m = Pattern.compile(PATTERN_TOLLFREE, Pattern.CASE_INSENSITIVE).matcher(body);
            while (m.find()) {
                validateAndAddContact(m.group(PATTERN_TOLLFREE_GROUP), contactNum);
            }
        }

        LogEngine.i(TAG, "found values of ContactNumParser ");
        LogEngine.d(TAG, "Values found : " + String.join(",", contactNum));

        return contactNum;
    }

    private static void validateAndAddContact(String contact, List<String> allContact) {
        if (contact.trim().matches("\\d{4}\\s*\\d{4}")) { // Two four-digit groups are not taken as a number
            return;
        }

        // The hyphen test runs before trimming and, when it hits, removes every hyphen, not only
        // the end one: "98765-43210-" becomes "9876543210".
        if (contact.endsWith("-") || contact.startsWith("-")) {
            contact = contact.replace("-", "");
        }

        contact = contact.trim();

        // A ten-digit number followed by a space and more digits keeps only the first part, e.g.
        // "9876543210 1234" becomes "9876543210". A space at any other position is left as is.
        if (contact.contains(" ") && contact.indexOf(" ") == CONTACT_NUM_LEN) {
            contact = contact.split(" ")[0];
        }

        // Candidates of four characters or fewer are dropped.
        if (contact.length() > 4) {
            allContact.add(contact.trim());
        }
    }
}
