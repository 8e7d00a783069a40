/*
 * Fills the caller's entities map with fields from a bank or wallet transaction SMS: account type,
 * currency, amount, account number, sender short name and description. Every parser reads the raw
 * SMS except description parsing, which reads a copy with the amount swapped for <amount>. The
 * returned masked text changes only where the account number becomes <accnum>.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.util;

import android.content.Context;

import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.AccountType;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.CurrencySymbolParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.MappedSenderParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.OfferDetailsParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.TransactionDescriptionParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.TransactionDetailsNewParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.TransactionDetailsParser;

import java.util.HashMap;
import java.util.List;

public class TransactionUtils {

    public static String extractTransactionDetails(String sms, HashMap<String, String> entities,
                                                 String type, String maskedSms,
                                                 String senderId, Context context) {
        // accounttype always gets a value, 'Account' when the parser finds none, and the
        // description falls back to it later.
        String accountType = AccountType.parse(sms);
        if (!accountType.isEmpty()) {
            entities.put("accounttype", accountType);
        } else {
            entities.put("accounttype", "Account");
        }

        String preliminarySms = sms;

        List<String> currencySymbolInSMS = new CurrencySymbolParser().parse(preliminarySms);
        if (!currencySymbolInSMS.isEmpty()) {
            entities.put("currency", currencySymbolInSMS.get(0));
        }

        // The amount comes from TransactionDetailsParser first, then TransactionDetailsNewParser;
        // if both find nothing, it stays empty and is not stored.
        List<String> amountList = new TransactionDetailsParser().parse(preliminarySms);
        String amount;
        if (!amountList.isEmpty()) {
            amount = amountList.get(0);
        } else {
            List<String> amountListNew = TransactionDetailsNewParser.parse(preliminarySms);
            amount = (amountListNew != null && !amountListNew.isEmpty()) ? amountListNew.get(0) : "";
        }

        if (!amount.equals("")) {
            entities.put("amount", amount);
            // Every occurrence of the amount, with any '-' removed, becomes <amount>. If the tag
            // then sits inside a run of digits, or right after six or more digits and before
            // whitespace, the amount matched part of a longer number, so the copy is reset to sms.
            // Example: amount '500' in 'A/c 1500123 debited 500' gives '1<amount>123', which
            // matches.
            preliminarySms = sms.replace(amount.replace("-", ""), "<amount>");

            boolean isNumericRegexMatch = preliminarySms.matches("(?s)(.*[0-9]+<amount>[0-9]+.*|.*[0-9]{6,}<amount>\\s.*)");
            if (isNumericRegexMatch) {
                preliminarySms = sms;
            }
        }

        String dueNum = CommonUtils.getCardDueDetails(sms, type);
        if (dueNum != null) {
            entities.put("accnum", dueNum);
            maskedSms = maskedSms.replace(dueNum, "<accnum>");
        }

        List<String> description = new TransactionDescriptionParser().parse(preProcessForDescription(preliminarySms));

        // The wallet check runs before the description fallback, so for a wallet sender accnum
        // becomes the sender name and accounttype 'Wallet', which is then used as the description
        // when none is parsed. matches is called on the sender name, so it must not be null.
        String mappedSenderName = MappedSenderParser.parseSenderShortName(senderId, context);
        entities.put("mapped_sender_short_name", mappedSenderName);
        if (mappedSenderName.matches("(?i:Paytm|OLA\\sMoney|Freecharge|Airtel\\sMoney|PHONEPE|Mobiqwik|PayZapp)")) {
            entities.put("accnum", mappedSenderName);
            entities.put("accounttype", "Wallet");
        }
        if (!description.isEmpty()) {
            entities.put("description", description.get(0));
        } else {
            entities.put("description", entities.get("accounttype"));
        }
        return maskedSms;
    }

    /**
     * Deletes every occurrence of the first offer-detail match, so offer text is not read as part
     * of the description.
     */
    private static String preProcessForDescription(String sms) {
        List<String> offerDetails = OfferDetailsParser.parseOfferDetail(sms);
        if (!offerDetails.isEmpty()) {
            sms = sms.replace(offerDetails.get(0), "");
        }
        return sms;
    }
}
