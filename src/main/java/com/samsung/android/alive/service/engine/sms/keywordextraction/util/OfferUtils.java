/*
 * Records the contact number, the first coupon and the first offer detail found in msgText into
 * values. Returns updatedText with each found value replaced by its placeholder: <contactnum>,
 * <coupon> or <offer>.
 */
package com.samsung.android.alive.service.engine.sms.keywordextraction.util;

import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.CouponParser;
import com.samsung.android.alive.service.engine.sms.keywordextraction.parser.OfferDetailsParser;

import java.util.HashMap;
import java.util.List;

public class OfferUtils {

    public static String extractOfferDetails(String msgText,
            final HashMap<String, String> values, String updatedText) {

        // The number is also replaced in msgText, so the coupon and offer parsers below see the
        // placeholder instead of its digits.
        String contactNumber = CommonUtils.getContactNumber(msgText);

        if (contactNumber != null) {

            values.put("contactnumber", contactNumber.trim());

            updatedText = updatedText.replace(contactNumber.trim(),
                    "<contactnum>");

            msgText = msgText.replace(contactNumber.trim(), "<contactnum>");

        }

        List<String> coupons = CouponParser.parseCoupon(msgText);

        if (coupons != null && !coupons.isEmpty()) {

            String coupon = coupons.get(0);

            // If the coupon parser returns the placeholder itself, the contact number is stored as
            // the coupon and updatedText is left unchanged.
            if (coupon.matches("<contactnum>")
                    && values.containsKey("contactnumber")) {

                values.put("coupon", values.get("contactnumber"));

            } else {

                updatedText = updatedText.replace(coupon, "<coupon>");

                values.put("coupon", coupon);
            }
        }

        List<String> offer = OfferDetailsParser.parseOfferDetail(msgText);

        if (offer != null && !offer.isEmpty()) {

            updatedText =
                    updatedText.replace(offer.get(0).trim(), "<offer>");


            values.put("offer", offer.get(0).trim());
        }

        return updatedText;
    }
}
