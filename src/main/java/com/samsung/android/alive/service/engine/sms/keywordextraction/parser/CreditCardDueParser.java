/*
 * Pulls card, account, consumer or wallet identifiers out of an SMS body by running regular
 * expressions in a fixed priority order. parseCreditCardNumber is the entry point: transaction
 * subtypes first go through parseCreditCardNumberForTransaction, then the masked credit card
 * pattern runs, and each later pattern runs only while the shared result list is still empty.
 * Every candidate passes through validateAndAdd, which trims masked numbers to their visible
 * digits for transaction subtypes and drops hits whose captured prefix is an order, transaction or
 * reference keyword.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.parser;

import com.samsung.android.alive.service.engine.sms.keywordextraction.log.LogEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreditCardDueParser {
    private static final String TAG = "CreditCardDueParser";
    /**
     * Captured as group 1 in front of the account patterns so validateAndAdd can reject ids that
     * follow Order, Txn, Transaction, ATM or Ref.
     */
    private static final String NEGATE_ID = "(\\b(?i:Order|Txn|Transaction|ATM|Ref(?:erence)?)\\b)";

    private static final String PATTERN_WALLETS = "(Paytm|Ola\\s*Money|Free\\s?Charge|Airtel\\s?Money|PhonePe|PayZapp|Mobiqwik)";


    private static final int PATTERN_ID_GROUP = 2;
    private static final int PATTERN_HYPHEN_GROUP = 5;
    private static final int PATTERN_CONSUMER_NUMBER_GROUP = 4;
    private static final int PATTERN_ALL_GROUP = 1;
    /**
     * Groups are 1 the optional Order/Txn prefix, 2 leading digits or hyphens, 3 the X or * mask,
     * 4 an optional hyphen and 5 the trailing digits, so "A/c no 12-XX-3456" gives group 5 "3456".
     */
    private static final String PATTERN_HYPHEN = "(Order|Txn)?\\s*\\b(?:account|A\\/c|id|acc.)[\\s]*(?:number|no.|no|num)?[\\s]*(?:\\-|\\:)?[\\s]*([0-9|-]+)([X|*]+)(\\-)?([0-9]+)";
    //Pattern: consumer number 40155277xx_B50
    private static final String PATTERN_CONSUMER_NUMBER = "\\b(consumer|policy|membership|bp|CA|pol\\.?)[\\s]*(number|no\\.?|num)?[\\s]*(\\'|\\:|\\-)?\\s*(?=([0-9]+[A-Z0-9*]*))";
    /**
     * Group 2 accepts any run of digits, X, * or |, so even one digit after "a/c" or "id" is
     * taken.
     */
    private static final String PATTERN_SERVICE_ONEDIGIT = NEGATE_ID + "?\\s*\\b(?:account|A/c|id|acct?\\.?)[\\s]*(?:number|no.|no|num|#)?[\\s]*(?:ending\\swith|ending)?\\s*(?:\\-|\\:)?[\\s]*([X|*|0-9]+)";
    //Patterns with alphabets in it
    private static final String PATTERN_SERVICES_NOX = NEGATE_ID + "?\\s*\\b(?:account|A/c\\.? |id|acc\\.|loan)[\\s]*(?:number|no.|no|num|#)?[\\s]*(?:\\-|\\:)?[\\s]*([0-9A-Z]{3,}[0-9][0-9A-Z]{2,})(?:\\s|\\,|\\-|\\)|\\.)";
    /**
     * Group 1 is two or more digits, each optionally preceded by X, * or dots, e.g. "card ending
     * with XX12" captures "XX12".
     */
    private static final String PATTERN_CCNOX = "(?:Credit)?\\s*(?:card)[\\s]*(?:number|no\\.?|num\\.?)?\\s*(?:ending\\swith|ending)?[\\s]+(([X|*|\\.]*[0-9]){2,})";
    /**
     * Group 1 needs an X or * mask followed by at least four digits, e.g. "Credit card XX1234"
     * captures "XX1234".
     */
    private static final String PATTERN_CODE_CC = "(?:Credit\\s*card)[\\s]*(?:no\\.|no|num|number)?[\\s]*([0-9]*[X|*]+[0-9]{4,})";
    private static final String PATTERN_CARD = "(?:card\\s*)(?:no\\.|no|num|number)?[\\s]*\\(?([X|*]*(?:\\d+X+\\d+X+)?[0-9]{4,}[X|*]*\\d*)";
    private static final String PATTERN_TRANSACTION = "(?:debited\\sfrom|credit(?:ed)?\\sin)\\s([X]*\\d+)\\b";
    private static final String PATTERN_SERVICES = NEGATE_ID + "?\\s*\\b(?:account|A/c\\.?|id|acct?\\.?|ac|SB)[\\s]*(?:number|no.|no|num)?[\\s]*(?:\\-|\\:|\\s)\\s*([X|\\.]*[0-9]{4,}[X|*]*)";
    private static final String PATTERN_CARD_SPACED = "(?:card\\s*)(?:no\\.|no|num|number)?[\\s]*\\(?(?:X+\\s)([0-9]{4,})";

    /**
     * Returns the hits of the earliest pattern in the cascade that yields anything, or an empty
     * list. subType must be non-null because startsWith is called on it.
     */
    public static List<String> parseCreditCardNumber(String messageBody, String subType) {
        List<String> extractedNumbers = new ArrayList<>();


        LogEngine.d(TAG," Printing MSgbody for " + TAG + " extracter " + messageBody + " ");

        if (subType.startsWith("transaction")) {
            extractedNumbers=parseCreditCardNumberForTransaction(messageBody, subType, extractedNumbers);
        }

        // Runs whatever the transaction helper found; every block after it is skipped once the
        // list holds a value.
        Matcher matchCreditCardGeneric = Pattern.compile(PATTERN_CODE_CC, Pattern.CASE_INSENSITIVE).matcher(messageBody);
        while (matchCreditCardGeneric.find()) {
            String ccNo = matchCreditCardGeneric.group(1).trim();
            validateAndAdd(ccNo, subType, extractedNumbers, "");
        }

        if (extractedNumbers.isEmpty()) {
            Matcher accWithX = Pattern.compile(PATTERN_SERVICES_NOX, Pattern.CASE_INSENSITIVE).matcher(messageBody);
            while (accWithX.find()) {
                String ccNo = accWithX.group(2).trim();
                // group(1) is the optional negating keyword and is null when it did not match,
                // which validateAndAdd allows.
                validateAndAdd(ccNo, subType, extractedNumbers, accWithX.group(1));
            }
        }

        if (extractedNumbers.isEmpty()) {
            Matcher acc = Pattern.compile(PATTERN_SERVICES, Pattern.CASE_INSENSITIVE).matcher(messageBody);
            while (acc.find()) {
                String ccNo = acc.group(2).trim();
                validateAndAdd(ccNo, subType, extractedNumbers, acc.group(1));
            }
        }


        if (extractedNumbers.isEmpty()) {
            Matcher matAcc = Pattern.compile(PATTERN_HYPHEN, Pattern.CASE_INSENSITIVE).matcher(messageBody);
            while (matAcc.find()) {
                // Only the digits after the mask are kept; group 1 still carries any Order or Txn
                // prefix for the negate check.
                String ccNo = matAcc.group(PATTERN_HYPHEN_GROUP).trim();
                validateAndAdd(ccNo, subType, extractedNumbers, matAcc.group(1));

            }

        }

        if (extractedNumbers.isEmpty()) {
            Matcher accWithoutX = Pattern.compile(PATTERN_SERVICE_ONEDIGIT, Pattern.CASE_INSENSITIVE).matcher(messageBody);
            while (accWithoutX.find()) {
                String ccNo = accWithoutX.group(2).trim();
                validateAndAdd(ccNo, subType, extractedNumbers, accWithoutX.group(1));
            }
        }

        // Tried only for bill reminders. The number group sits inside a lookahead, so group 4 is
        // filled while the match itself ends before the number.
        if (extractedNumbers.isEmpty() && "reminder_bill".equals(subType)) {
            Matcher matConsumerNumber = Pattern.compile(PATTERN_CONSUMER_NUMBER, Pattern.CASE_INSENSITIVE).matcher(messageBody);
            while (matConsumerNumber.find()) {
                String ccNo = matConsumerNumber.group(PATTERN_CONSUMER_NUMBER_GROUP).trim();
                validateAndAdd(ccNo, subType, extractedNumbers, "");
            }
        }

        if (extractedNumbers.isEmpty()) {
            Matcher ccNoXOnly = Pattern.compile(PATTERN_CCNOX, Pattern.CASE_INSENSITIVE).matcher(messageBody);
            while (ccNoXOnly.find()) {
                String xCCNo = ccNoXOnly.group(PATTERN_ALL_GROUP).trim();
                validateAndAdd(xCCNo, subType, extractedNumbers, "");
            }
        }

        if (extractedNumbers.isEmpty()) {
            matchCreditCardGeneric = Pattern.compile(PATTERN_CARD, Pattern.CASE_INSENSITIVE).matcher(messageBody);
            while (matchCreditCardGeneric.find()) {
                String ccno = matchCreditCardGeneric.group(PATTERN_ALL_GROUP).trim();
                validateAndAdd(ccno, subType, extractedNumbers, "");
            }
        }
        if (extractedNumbers.isEmpty()) {
            matchCreditCardGeneric = Pattern.compile(PATTERN_CARD_SPACED, Pattern.CASE_INSENSITIVE).matcher(messageBody);
            while (matchCreditCardGeneric.find()) {
                String ccno = matchCreditCardGeneric.group(PATTERN_ALL_GROUP).trim();
                validateAndAdd(ccno, subType, extractedNumbers, "");
            }
        }

        LogEngine.i(TAG, "found values of " + TAG + " ");

        LogEngine.d(TAG, "Values found : " + String.join(",", extractedNumbers));
        return extractedNumbers;
    }


    /**
     * Fills and returns the caller's list. Wallet messages collect wallet names and return at
     * once, even with no hit. Card messages try four card patterns in order, stopping after the
     * first that yields anything, and use the debited-from/credited-in pattern only if all four
     * fail; other transaction subtypes go straight to that pattern.
     */
    private static List<String> parseCreditCardNumberForTransaction(String messageBody, String subType, List<String> extractedNumbers) {
        if ("transaction_wallet".equals(subType)) {
            Matcher walletPat = Pattern.compile(PATTERN_WALLETS, Pattern.CASE_INSENSITIVE).matcher(messageBody);
            while (walletPat.find()) {
                String walletName = walletPat.group().trim();
                validateAndAdd(walletName, subType, extractedNumbers, "");
            }
            return extractedNumbers;
        } else if ("transaction_debit_card".equals(subType) || "transaction_credit_card".equals(subType)) {
            String[] regex = {PATTERN_CODE_CC, PATTERN_CCNOX, PATTERN_CARD, PATTERN_CARD_SPACED};
            for (int i = 0; i < regex.length && extractedNumbers.isEmpty(); i++) {
                Matcher creditCard = Pattern.compile(regex[i], Pattern.CASE_INSENSITIVE).matcher(messageBody);
                while (creditCard.find()) {
                    String ccNo = creditCard.group(PATTERN_ALL_GROUP).trim();
                    validateAndAdd(ccNo, subType, extractedNumbers, "");
                }
            }
            if (!extractedNumbers.isEmpty()) {
                return extractedNumbers;
            }
        }
        if (extractedNumbers.isEmpty()) {
            Matcher transact = Pattern.compile(PATTERN_TRANSACTION, Pattern.CASE_INSENSITIVE).matcher(messageBody);
            while (transact.find()) {
                String ccNo = transact.group(PATTERN_ALL_GROUP).trim();
                validateAndAdd(ccNo, subType, extractedNumbers, "");
            }
        }
        return extractedNumbers;
    }

    private static void validateAndAdd(String ccNo, String subType, List<String> extractedNumbers, String preKeyword) {
        if (subType.startsWith("transaction")) {
            // For transaction subtypes, a value made only of mask characters (X in either case, *,
            // dot or |) adds nothing.
            if (ccNo.matches("(?i:[X|*|\\.]+)")) {
                return;
            } else if (ccNo.matches("(?i:.*[X|*|\\.]+.*)")) {
                // Mask runs are split out and the last piece is kept, e.g. "XX1234" splits into ""
                // and "1234", so "1234" is added; this return skips the negate check.
                String[] split = ccNo.split("(?i:[X|\\.|*]+)");
                extractedNumbers.add(split[split.length-1]);
                return;
            }
        }
        // matches() needs the whole prefix to be one NEGATE_ID word; null or empty prefixes pass
        // and the value is added.
        if (preKeyword != null && !preKeyword.equals("") && preKeyword.matches(NEGATE_ID) ) {
            return;
        }
        extractedNumbers.add(ccNo);
    }
}
