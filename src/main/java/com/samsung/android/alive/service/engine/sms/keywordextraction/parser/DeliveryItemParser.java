/*
 * Extracts an order id or item name from a delivery SMS by trying regular expressions and
 * returning the hits of the first one that matches. Uppercase order ids are tried first; then each
 * updateGroup call runs its pattern only while the shared list is still empty. The call order in
 * parseDeliveryItem therefore sets priority, not the order of the constants.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeliveryItemParser {
    private static final String TAG = "DeliveryItemParser";
    /**
     * The keyword part is case-insensitive, but (?-i) switches that off and no flag is passed, so
     * ids must be six or more uppercase letters or digits; e.g. "CODE:ATLC351359MCRM" gives
     * "ATLC351359MCRM".
     */
    private static final String PATTERN_ID = "(?i)(?:ID|NO.?|ORDER|CODE|AWB)[\\s]*(?:DISPATCHED|VERIFIED)?(?-i)[\\s]*(?:is)?(?:\\:)?(?:\\-)?[\\s]*(((#\\s*)?[A-Z0-9]{6,}(\\-)?)+)";
    /**
     * Brackets like [(\\w)+\\s*] form a character set: word characters, whitespace and the literal
     * characters ( ) + *.
     */
    private static final String PATTERN_DISPATCH = "(?:dispatched)[\\s]*(?:\\:|\\:-)[\\s]*([(\\w)+\\s*]+)[\\s]*(?:will)";
    /**
     * Called last. Its set also admits \\W, so the greedy item text can span punctuation up to the
     * last closing phrase in the message.
     */
    private static final String PATTERN_WILL_BE = "(?:order\\sfor)\\s([(\\w|\\W)+\\s*]+)(?:is\\sout\\sfor\\sdelivery|(will\\s*be\\s*(?:delivered|shipped|dispatched|out))|will\\sreach\\syou\\sby\\stoday)";
    private static final String PATTERN_DELIVERY = "(?:Out\\s*for\\s*delivery|Out\\s*for\\s*exchange|Out\\s*for\\s*pickup)(?:\\:|\\:-)[\\s]*([(\\w\\.\\&)+\\s*]+)[\\s]*(?:will\\s*be|is\\s*expected)";
    //On the way:- NOTIFY RED is
    private static final String PATTERN_ONWAY = "(?:On\\s*the\\s*way)[\\s]*(?:\\:|\\:-)[\\s]*([(\\w)+\\s*]+)[\\s]*(?:is\\s*on)";
    //return request for Noise Brand has been accepted.
    private static final String PATTERN_RETURN = "(?:return\\s*request\\s*for)[\\s]*([(\\w)+\\s*]+)[\\s]*(?:has)";
    //undelivered:ULT HD EVENTS is undelivered with you
    private static final String PATTERN_UNDELIVERY = "(?:undelivered)[\\s]*(?:\\:)[\\s]*([(\\w)+\\s*]+)[\\s]*(?:with)";
    //1285968223-09 Hi, your order for BSC 12H has been successfully placed. Delivery is expected by 9 Jan,19.
    private static final String PATTERN_CONFJABONG = "(?:your\\s*order\\s*for)[\\s]*([(\\w)+\\s*]+)[\\s]*(?:has\\s*been\\s*successfully\\s*placed)";
    // confirmed:-Honor 8 pro is order for
    private static final String PATTERN_CONFIRM = "(?:confirmed)[\\s]*(?:\\:|\\:-)[\\s]*([(\\w)+\\s*]+)[\\s]*(?:is)";
    //shipment delay :- vivoV9 Youth has been
    private static final String PATTERN_SHIPMENT = "(?:shipment\\s*delay)[\\s]*(?:\\:|\\:-)[\\s]*([(\\w)+\\s*]+)[\\s]*(?:has\\s*been)";
    private static final String PATTERN_PICKUP = "(?:pick\\s?up\\s*)(?:for|your)[\\s]*([(\\w\\.)+\\s*]+)(?:is|by)";
    /**
     * \\w\\W in the set matches any character, so the item runs greedily to the last "is out for
     * delivery" or "will be".
     */
    private static final String PATTERN_ARRIVING = "(?:Arriving|dispatched)\\s*(?:today|early)(?:\\:-?)(?:\\s*Your\\sOrder\\sfor)?[\\s]*([(\\w\\W)+\\s*]+)(?:is\\s*out\\s*for\\s*delivery|will\\s*be)";
    /**
     * This broad pattern matches nearly any "your ... is" or "your ... will be" phrase, so
     * whenever it hits, every pattern called after it is skipped.
     */
    private static final String PATTERN_ORDER_IS = "(?:your)[\\s]*(?:order|item|package)?[\\s]*(?:with|from)?[\\s]*([(\\w)+\\s*(\\.|\\-|\\/)*]+)[\\s]*(?:is|will\\s*be)";
    //Your Order From digitaljaggery for 2 Red Roses And 1 Chocolate Truffle Cake is
    private static final String PATTERN_ZOMATO = "(?:Your\\s*Order\\s*From)[\\s]*([(\\w)+\\s*]+)(?:is)";
    private static final String PATTERN_MYNTRA = "(?:bag\\s*of\\s*joy\\s*with\\s*)([\\s]*[(\\w|\\&)+\\s*]+)(?:today)";
    /**
     * Group 1 is one to six words, each optionally followed by - or /, plus up to five dots,
     * between "Your" and "with".
     */
    private static final String PATTERN_FLIPKART = "(?:Your)[\\s]*((((\\w)(\\-)?(\\/)?)+[\\s]*){1,6}(\\.){0,5})(?:with)";

    /**
     * Group 1 keeps the leading # and four hyphen-separated blocks; under the case-insensitive
     * flag from updateGroup the letters may be lower case.
     */
    private static final String PATTERN_BB = "((#)[\\s]*[A-Z0-9]{2,}-[A-Z0-9]{3,}-[A-Z0-9]{3,}-[A-Z0-9]{3,})";
    private static final int PATTERN_ALL_GROUP = 1;

    public static List<String> parseDeliveryItem(String messageBody) {
        LogEngine.d(TAG, "Message for Delivery Item extraction: " + messageBody);
        List<String> extractedValue = new ArrayList<>();


        //Pattern : ORDER HAS BEEN DISPATCHED. CODE:ATLC351359MCRM
        Matcher matchPatternId = Pattern.compile(PATTERN_ID).matcher(messageBody);
        // Every id occurrence is kept, and any hit here makes all later updateGroup calls no-ops.
        while (matchPatternId.find()) {
            String orderId = matchPatternId.group(PATTERN_ALL_GROUP).trim();
            extractedValue.add(orderId);
        }
        updateGroup(messageBody, PATTERN_DISPATCH, extractedValue);

        updateGroup(messageBody, PATTERN_DELIVERY, extractedValue);

        updateGroup(messageBody, PATTERN_ONWAY, extractedValue);

        updateGroup(messageBody, PATTERN_RETURN, extractedValue);

        updateGroup(messageBody, PATTERN_UNDELIVERY, extractedValue);
        updateGroup(messageBody, PATTERN_CONFJABONG, extractedValue);
        updateGroup(messageBody, PATTERN_CONFIRM, extractedValue);
        updateGroup(messageBody, PATTERN_SHIPMENT, extractedValue);
        updateGroup(messageBody, PATTERN_PICKUP, extractedValue);
        updateGroup(messageBody, PATTERN_ARRIVING, extractedValue);
        updateGroup(messageBody, PATTERN_ORDER_IS, extractedValue);
        updateGroup(messageBody, PATTERN_ZOMATO, extractedValue);
        updateGroup(messageBody, PATTERN_MYNTRA, extractedValue);
        updateGroup(messageBody, PATTERN_FLIPKART, extractedValue);
        updateGroup(messageBody, PATTERN_BB, extractedValue);
        updateGroup(messageBody, PATTERN_WILL_BE, extractedValue);

        LogEngine.i(TAG, "found values of " + TAG + " ");

        LogEngine.d(TAG, "Values found : " + String.join(",", extractedValue));
        return extractedValue;
    }

    /**
     * Does nothing once the list holds a value; otherwise compiles the pattern case-insensitively
     * and adds group 1 of every match, trimmed.
     */
    private static void updateGroup(String messageBody, String pattern, List<String> extractedValue) {
        if (!extractedValue.isEmpty()) {
            return;
        }
        Matcher matchPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(messageBody);
        while (matchPattern.find()) {
            String value = matchPattern.group(PATTERN_ALL_GROUP).trim();
            extractedValue.add(value);
        }
    }




}
